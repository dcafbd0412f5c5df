package io.garsalix.sparkcollector

import java.io.File
import java.nio.file.Files

import io.garsalix.dam.model.BatchEntityReport
import io.garsalix.sparkcollector.ingestion.offlinefile.OfflineIngestionFile
import io.garsalix.sparkcollector.system.SparkCollectorActorSystem
import io.garsalix.sparkcollector.utils.experimental.BatchFileNormalizer._
import io.garsalix.standin.ServerStandin
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.garsalix.GarsalixSparkHacks

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

/** Test support: a local Spark job tracked by the collector against the server stand-in, and what reached the server. */
object TrackedSpark {
  val Token = "test-token"

  class Server(settingsJson: String) {
    val dir: File = Files.createTempDirectory("garsalix").toFile
    val store = new File(dir, "store.jsonl")
    private val settings = new File(dir, "settings.json")
    answer(settingsJson)
    private val server = ServerStandin.start(0, Token, store, settings)
    val url = s"http://localhost:${server.getAddress.getPort}"

    /** Waits for Spark's listeners and the collector's pending reports, then merges every batch the server stored. */
    def reported(): BatchEntityReport = {
      awaitReports()
      if (!store.exists()) BatchEntityReport()
      else OfflineIngestionFile.readFileOfBatches(store.getPath, normalize = false, zeroTimestamp = false).reduce(_ combineWith _)
    }

    /** Replaces the settings the stand-in answers remote metrics configuration and breakers from. */
    def answer(settingsJson: String): Unit = Files.write(settings.toPath, settingsJson.getBytes("UTF-8"))

    /** A new session (tracking is once per session), made the active one, tracked against this server with `settings`. */
    def tracked(settings: (String, Any)*): SparkSession = {
      import GarsalixSparkCollector._
      val spark = session().newSession()
      SparkSession.setActiveSession(spark)
      SparkSession.setDefaultSession(spark)
      spark.track(Some(url), Some(Token))(settings: _*)
    }

    def stop(): Unit = server.stop(0)
  }

  /** Waits for Spark's listeners and the collector's pending reports. */
  def awaitReports(): Unit = {
    GarsalixSparkHacks.drainListenerBus()
    SparkCollectorActorSystem.awaitCollectorReportingToFinish(60.seconds)(ExecutionContext.global)
  }

  def session(conf: (String, String)*): SparkSession = SparkSession.builder().master("local[2]").appName("tracked-test")
    .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2").config(conf.toMap).getOrCreate()

  /** Runs `job` on a session tracked against a fresh server stand-in with `settings` (key -> value) and gives what it stored. */
  def run(settings: (String, Any)*)(job: (SparkSession, File) => Unit, serverSettings: String = "{}"): BatchEntityReport = {
    val server = new Server(serverSettings)
    try {
      job(server.tracked(settings: _*), server.dir)
      server.reported()
    } finally server.stop()
  }

  /** The DataStats reported against the schemas of the datasources whose location ends with `suffix`. */
  def statsOf(reported: BatchEntityReport, suffix: String): Seq[Map[String, Double]] = {
    val dataSources = reported.dataSources.toSeq.flatten.map(_.entity.pk).filter(_.location.endsWith(suffix)).map(_.guid).toSet
    val schemas = reported.schemas.toSeq.flatten.map(_.entity.pk).filter(_.dataSourceRef.compact.byGUID.exists(dataSources)).map(_.guid).toSet
    reported.dataStats.toSeq.flatten.map(_.entity).filter(_.pk.schemaRef.compact.byGUID.exists(schemas)).map(_.stats)
  }
}
