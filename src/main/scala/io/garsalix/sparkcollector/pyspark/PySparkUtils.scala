/*
 * Reports the Spark session's process and its run through the session's lineage dispatcher, if one
 * exists. sendProcessRun enqueues both on the dispatcher's common-entities batch, starts a
 * non-blocking send, and returns their identifiers with the send's future and the dispatcher.
 * getProcessAndRunGuid keeps only the identifiers.
 */
package io.garsalix.sparkcollector.pyspark

import io.garsalix.sparkcollector.ingestion.LineageReporter
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.{GarsalixSparkCollector}
import org.apache.spark.sql.SparkSession

case class ProcessRunInfo(processGuid: String, processName: String, processRunGuid: String)

object PySparkUtils extends GarsalixLogging {

  def getProcessAndRunGuid(spark: SparkSession): ProcessRunInfo = {
    // orNull yields null when the session has no lineage dispatcher, so callers must check for
    // null.
    sendProcessRun(spark).map(_._1).orNull
  }
  private [sparkcollector] def sendProcessRun(spark: SparkSession, logConnStatusStdout: Boolean = false) = {
    // enqueue the process run on the dispatcher's batch and send it without blocking
    GarsalixSparkCollector.maybeLineageDispatcher(spark).map{ linDispatcher =>
      val envProv = linDispatcher.environmentProvider_

      // The item container comes from the same batch that is sent below, which ties the enqueued
      // process and run to that send.
      LineageReporter.enqueProcessRun(spark)(envProv, linDispatcher.commonEntitiesApiBatch.Implicits.implicitBatchItemsCont) match {
        case (process, processRun) =>
          val future = linDispatcher
            .commonEntitiesApiBatch
            .reportToGarsalixAndLogErrorNonBlocking(suppressExceptions = false, logStdout = logConnStatusStdout)
          (ProcessRunInfo(process.pk.guid, process.pk.qualifiedName, processRun.pk.guid), future, linDispatcher)
      }
    }

  }
}
