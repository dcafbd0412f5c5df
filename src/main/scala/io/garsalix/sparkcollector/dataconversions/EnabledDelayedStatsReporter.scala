/*
 * Turns a future batch of harvested entities into DataStats keyed by schema GUID, and uses that
 * batch in two ways. reportStatsWhenReady returns at once and registers a callback on the global
 * execution context. Once the future succeeds, the callback stamps the matching schema's stats
 * with a lineage run id and sends them through the same batch wrapper. getStats instead blocks up
 * to timeout on its first call and returns each schema's stats as a Java map.
 */
package io.garsalix.sparkcollector.dataconversions

import java.util.concurrent.TimeoutException

import io.garsalix.dam.model.DataStats
import io.garsalix.sparkcollector.ingestion.BatchGarsalixEntitiesApiWrapper
import io.garsalix.sparkcollector.lineage.SeqHelpers
import io.garsalix.sparkcollector.logging.GarsalixLogging

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}

import DataStatsReportingHelpers._ // DataStats.withLineageRunId

case class EnabledDelayedStatsReporter(
                                        datastatsFuture: Future[BatchGarsalixEntitiesApiWrapper],
                                        timeout: Duration,
                                      ) extends DelayedStatsReporter with GarsalixLogging {

  type StatsT = java.util.Map[String, Double]
  def emptyStatsMap: Map[String, StatsT] = Map.empty
  private def executionContext: ExecutionContext = scala.concurrent.ExecutionContext.global

  /**
   * Built lazily on the first report. If batchItems is empty or a schema reference has no GUID,
   * the .get calls throw and this future fails.
   */
  private lazy val statsBySchemaIdFuture: Future[(BatchGarsalixEntitiesApiWrapper, Map[String, DataStats])] = {
    datastatsFuture.map { batchWrapper =>
      val batch = batchWrapper.batchItems.get.batch

      batchWrapper -> SeqHelpers.KeyBy(batch.dataStats.getOrElse(List()).map(_.entity))
        .keyBy(_.pk.schemaRef.compact.byGUID.get)
    }(executionContext)
  }

  /* Report to garsalix when our stats are ready */
  override def reportStatsWhenReady(schemaId: String, lineageRunId: String): Unit = {
    // foreach runs only when the future succeeds, so a failed stats future produces neither a
    // report nor a log line.
    statsBySchemaIdFuture.foreach {
      case (ksuApiWrapper: BatchGarsalixEntitiesApiWrapper, statsBySchemaId) =>
        statsBySchemaId.get(schemaId) match {
          case Some(dataStats) =>
            logWarn(s"DataStats retrieved from Spark and will be reported to Garsalix for schema=${schemaId} linRun=${lineageRunId}", logStdout = true)
            dataStats
              .withLineageRunId(lineageRunId)
              .reportViaApiWrapper(ksuApiWrapper)
          case None =>
            logWarn(s"DataStats retrieved from Spark, but missing for schema=${schemaId} and will NOT be reported to Garsalix for linRun=${lineageRunId}", logStdout = true)
        }
    }(executionContext)
  }

  /* Deprecated blocking way to extract DataStats */
  @deprecated
  private lazy val extractedStats: Map[String, StatsT] = awaitOrElse[Map[String, StatsT]](
    fut = datastatsFuture.map { batchWrapper =>
        val batch = batchWrapper.batchItems.get.batch

        SeqHelpers.KeyBy(batch.dataStats.getOrElse(List()).map(_.entity))
          .keyBy(_.pk.schemaRef.compact.byGUID.get)
          .mapValues(_.stats.asJava)
      }(executionContext),
    default = emptyStatsMap,
  )

  /**
   * Only TimeoutException is caught and turned into the default. A failed future makes
   * Await.result rethrow that failure to the caller.
   */
  private def awaitOrElse[T](fut: Future[T], default: T): T = {
    try {
      Await.result(fut, timeout)
    } catch {
      case te: TimeoutException =>
        logWarn(s".toPandas() stats timed out at ${timeout}")
        default
    }
  }

  /**
   * extractedStats is a lazy val, so a timeout caches the empty default, and later calls never see
   * stats that arrive afterwards. An unknown schema id yields a new empty HashMap.
   */
  def getStats(schemaId: String): java.util.Map[String, Double] = {
    extractedStats.getOrElse(schemaId,new java.util.HashMap[String,Double]())
  }

}
