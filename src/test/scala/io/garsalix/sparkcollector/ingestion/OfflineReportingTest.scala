/*
 * Reports a sample batch twice through an ingestion client set to write to a file, then reads the
 * file back as batches.
 */
package io.garsalix.sparkcollector.ingestion

import java.nio.file.Files

import io.garsalix.dam.model.SampleBatch
import io.garsalix.sparkcollector.config.ConfKeys
import io.garsalix.sparkcollector.ingestion.offlinefile.OfflineIngestionFile
import io.garsalix.sparkcollector.system.SparkCollectorActorSystem
import caldezo.garsalix.org.apache.commons.configuration.BaseConfiguration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}

class OfflineReportingTest {

  @Test
  def reportedBatchIsAppendedToTheFileAndReadBack(): Unit = {
    val dir = Files.createTempDirectory("offline")
    val conf = new BaseConfiguration()
    // With report-to-file on and a directory and file name set, the client writes to that file
    // instead of a server.
    conf.setProperty(ConfKeys.ReportToFile, "true")
    conf.setProperty(ConfKeys.OfflineLogsDirPath, dir.toString)
    conf.setProperty(ConfKeys.OfflineFileName, "reports.log")
    val (_, client) = SparkCollectorIngestionClient.create(conf)

    (1 to 2).foreach(_ => Await.result(client.toBatchContainer.fromBatchProxy(SampleBatch()).reportToGarsalixAndLogErrorNonBlocking(suppressExceptions = false), 30.seconds))
    // Waits for the collector's reporting to finish before the file is read.
    SparkCollectorActorSystem.awaitCollectorReportingToFinish(30.seconds)(ExecutionContext.global)

    val read = OfflineIngestionFile.readFileOfBatches(dir.resolve("reports.log").toString, normalize = false, zeroTimestamp = false)
    // The file holds the compacted sample batch twice, in order.
    assertEquals(Seq.fill(2)(SampleBatch().batch.compact), read)
  }
}
