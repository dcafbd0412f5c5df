/*
 * Decides, for each successful Spark query execution, whether to harvest lineage and when. It
 * skips streaming micro-batches that are already processed and Redshift temp-dir write commands.
 * Otherwise it harvests right away, or it registers a deferred callback with the stats manager
 * when on-demand datastats and Unity delayed lineage mode are both enabled. Harvesting builds a
 * harvester from the factory for the execution's plan and sends each lineage it yields to the
 * dispatcher. A sibling method harvests the same way but returns a report instead of sending it,
 * and failed executions produce nothing.
 */
package io.garsalix.sparkcollector.spline

import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper
import io.garsalix.sparkcollector.GarsalixSparkCollector
import io.garsalix.sparkcollector.dataconversions.SparkToPandasConversionTracker
import io.garsalix.sparkcollector.datastats.DelayedStatsComputationsManager
import io.garsalix.sparkcollector.lineage._
import io.garsalix.sparkcollector.lineage.model.DataLineageReportForModel
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spark.streaming.StreamingUtils
import io.garsalix.sparkcollector.sparkplugins.redshift.RedshiftWriteLineageFilter
import org.apache.spark.sql.execution.QueryExecution
import za.co.absa.spline.harvester.QueryExecutionEventHandler

/**
 * Spline handler whose harvested lineage goes to the Garsalix dispatcher, with Garsalix-specific
 * skipping and optional deferral of harvesting.
 */
class GarsalixQueryExecutionEventHandler(harvesterFactory: GarsalixLineageHarvesterFactory,
                                      val lineageDispatcher: GarsalixLineageDispatcher
                                     ) extends QueryExecutionEventHandler(harvesterFactory, lineageDispatcher) with GarsalixLogging {
  import scala.concurrent.duration._
  import scala.util.Try

  override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = {

    logInfo(s"Processing QueryExecutionEvent (for funcName=${funcName})")
    // This check comes first, so an already-processed batch is neither recorded for debugging nor
    // reported.
    val skipGarsalixAgent = StreamingUtils.isAlreadyProcessed(qe)
    // Save for introspection / debug purposes, if needed
    if (!skipGarsalixAgent && GarsalixSparkCollector.GARSALIX_DEBUG_QUERY_EXECUTIONS) {
      // Atomically appends a (funcName, qe, durationNs) tuple to the shared debug list, which
      // keeps every recorded QueryExecution reachable while the debug flag is on.
      GarsalixSparkCollector.plansDebugList.atomicallyUpdate( oldList => oldList ++ List((funcName, qe, durationNs)) )
    }
    // Skip if already processed, e.g. when processing Streaming micro-batches
    if(skipGarsalixAgent) {
      logInfo(s"Skipping reporting of an already processed Streaming micro-batch")
    } else if (RedshiftWriteLineageFilter.isRedshiftTempDirWriterCmd(funcName, qe)) {
      logInfo(s"Skipping this useless QueryExecution because it was classified as " +
        s"a Redsfhit write to a temp dir: funcName=${funcName} , planClass=${qe.logical.getClass.getName}")
    } else {

      // toPandas conversions arrive under a fake function name and are always harvested
      // immediately, even when delayed mode would otherwise apply.
      val isToPandas = funcName == SparkToPandasConversionTracker.FAKE_SPARK_TO_PANDAS_FUNC_NAME
      // with Unity catalog, lineage extraction is delayed until the stats computation callbacks run
      if ( lineageDispatcher.onDemandDatastatsMode
          && lineageDispatcher.environmentProvider_.unityDelayedLineageMode
          && !isToPandas) {
        logInfo(s"delaying lineage extraction due to Unity catalog limitations funcName=${funcName}")
        // The callback ignores its argument and later runs harvest with the captured qe and
        // duration, so nothing is sent until the stats manager invokes it for this session.
        DelayedStatsComputationsManager.registerStatsCallbackFn(qe.sparkSession, (ec) => harvest(funcName, qe, durationNs))
      } else {
        logInfo(s"performing lineage extraction right now funcName=${funcName}")
        harvest(funcName, qe, durationNs)
      }
    }
  }

  /**
   * Passes the executed plan alongside the logical one and wraps the duration as a FiniteDuration
   * in Try; if the harvester yields no lineage, nothing is sent, and the write command it returns
   * is unused.
   */
  def harvest(funcName: String, qe: QueryExecution, durationNs: Long): Unit = {
    harvesterFactory
      .harvester(qe, Some(qe.executedPlan),  qe.sparkSession, funcName)
      .harvest(Try(durationNs nanos)).foreach {
      case (dataLineage, maybeWriteCommand) =>
        lineageDispatcher.send(dataLineage)
    }
  }

  /**
   * Harvests exactly like harvest, but hands the lineage to the dispatcher's report builder
   * instead of sending it.
   */
  def retrieveVirtualDsLineageReport(funcName: String, qe: QueryExecution, durationNs: Long,
                                     outputStatsEnabled: Boolean, reportDataStatsBatchAlone: Boolean = true
                                    ): Option[DataLineageReportForModel] = {
    logInfo(s"in retrieveVirtualDsLineageReport (for funcName=${funcName})")
    harvesterFactory.harvester(qe, Some(qe.executedPlan),  qe.sparkSession, funcName).harvest(Try(durationNs nanos))
      .flatMap {
        case (dataLineage, maybeWriteCommand) =>
          logInfo(s"propagating to lineageDispatcher.retrieveVirtualDsLineageReport (for funcName=${funcName})")
          // toOption turns a failure in building the report into None instead of throwing; None is
          // also returned when the harvester yields nothing.
          val lineageReport = lineageDispatcher.retrieveVirtualDsLineageReport(dataLineage, outputStatsEnabled, reportDataStatsBatchAlone).toOption
          logInfo(s"propagating to lineageDispatcher.retrieveVirtualDsLineageReport done (for funcName=${funcName})")
          lineageReport
      }
  }

  /**
   * Deliberately empty, so failed executions produce no lineage.
   */
  override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {
  }
}
