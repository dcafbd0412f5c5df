/*
 * Tracks streaming query executions and describes where they write. isAlreadyProcessed builds a
 * "queryId-runId" key from an IncrementalExecution and records it in the collector's shared skip
 * collection, so the first call for a run returns false and later calls return true. Non-streaming
 * executions always return false. getSinkInfo finds the live micro-batch query behind an execution
 * and reports its output path, plus a format for one sink class.
 */
package io.garsalix.sparkcollector.spark.streaming

import io.garsalix.sparkcollector.GarsalixSparkCollector
import io.garsalix.sparkcollector.datasources.OverridenDatasourceInfo
import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.streaming.{IncrementalExecution, MicroBatchExecution, StreamExecution, StreamingQueryWrapper}

abstract class StreamingUtilsProxy extends GarsalixLogging {
  // FOR STREAMING
  def isAlreadyProcessed(qe: QueryExecution): Boolean = {
    maybeQeStreamId(qe).map { streamId =>
      // The lock makes the check and the add one step, so two threads cannot both treat the same
      // run as new.
      GarsalixSparkCollector.synchronized {
        if (GarsalixSparkCollector.streamQueryIdsToSkip.contains(streamId)) {
          true
        } else {
          GarsalixSparkCollector.streamQueryIdsToSkip.add(streamId)
          false
        }
      }
    }.getOrElse(false)
  }

  // Streaming stuff
  def maybeQeStreamId(qe: QueryExecution): Option[String] = {
    qe match {
      case x: IncrementalExecution => Some(getStreamId(x))
      case _ => None
    }
  }

  def getStreamId(x: IncrementalExecution): String = {
    // For example, queryId "q" and runId "r" give the key "q-r".
    getStreamId(x.queryId.toString, x.runId.toString).toString()
  }
  def getStreamId(queryId: String, runId: String): KsuStreamIdentifier = KsuStreamIdentifier(queryId, runId)

  def getSinkInfo(sparkSession: SparkSession, qe: IncrementalExecution): Option[OverridenDatasourceInfo] = {
    // A match needs both run id and query id. Continuous (non-micro-batch) queries are dropped
    // here, so they give no stream.
    val maybeStream = sparkSession.streams.active
      .collect{ case sq: StreamingQueryWrapper => sq.streamingQuery }
      .find(s => s.runId == qe.runId && s.id == qe.queryId)
      .collect{ case sMicroB: MicroBatchExecution => sMicroB}
    val maybeSink = maybeStream.map(_.sink.getClass.getName)
    val maybeFormat = maybeSink match {
      // Only this exact sink class name maps to a format; every other sink gets None.
      case Some("com.databricks.sql.transaction.tahoe.sources.DeltaSink") => Some("Delta")
      case _ => None
    }
    // Falls back to the placeholder when there is no stream, no extraOptions field or no "path"
    // option.
    val streamOutputPath = maybeStream.flatMap{sMicroB =>
      // extraOptions is read reflectively from the stream execution
      val maybeExtraOptions = ReflectionHelpers.reflectGetFieldIfExists[scala.collection.immutable.Map[String,String]](sMicroB, "extraOptions")
      maybeExtraOptions.flatMap(_.get("path"))
    }.getOrElse("unknown-spark-streaming-output")

    logInfo(s"Extracted Spark Stream Info (outputPath: $streamOutputPath, format: $maybeFormat)",logStdout=true)
    // Always returns Some, using the output path as both name and path.
    Some(OverridenDatasourceInfo(name = streamOutputPath, format = maybeFormat, path = Some(streamOutputPath)))
  }
}
