package io.garsalix.sparkcollector.dataconversions

import java.util.UUID

import io.garsalix.sparkcollector.GarsalixSparkCollector
import io.garsalix.sparkcollector.datasources.naming.InternalDatasourceTags
import io.garsalix.sparkcollector.h2o.H2oModelSaveHandler
import io.garsalix.sparkcollector.spline.GarsalixQueryExecutionEventHandler
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.Try

object SparkToPandasConversionTracker {

  val FAKE_SPARK_TO_PANDAS_FUNC_NAME = "spark_to_pandas_conv"

  def withQeHandler[T]
  (spark: SparkSession)
  (fn: GarsalixQueryExecutionEventHandler => Try[T])
  : Option[Try[T]]
  = {
    // Returns None without calling fn when the session has no Garsalix event handler.
    GarsalixSparkCollector
      .getGarsalixEventHandlerForSession(spark)
      .map(qeHandler => {
        fn(qeHandler)
      })
  }

  def fetchToPandasReport
  (
    df: DataFrame,
    name: String = UUID.randomUUID().toString,
    logicalName: Option[String] = None,
    timeout: Duration
  ): SimpleInputsLineageReport = {
    // Each call gets its own in-memory path, from a fresh UUID unless a name is given, and it is
    // tagged so it only counts as a lineage input.
    val path = s"in-memory-data://${name}"
    InternalDatasourceTags.tagAsInputLineageOnly(path)
    val datasourceType = "in-mem"

    // A failed fake save, a missing handler or a failed lineage lookup all become None, which
    // produces the empty report.
    val harvestResult = GarsalixSparkCollector.GarsalixSparkDataFrame(df)
      .getFakeSaveQe(path, datasourceType, Some(name), logicalName)
      .flatMap { fakeSaveQe =>
        withQeHandler(df.sparkSession) { qeHandler =>
          val res = Try(
            qeHandler
              .retrieveVirtualDsLineageReport(FAKE_SPARK_TO_PANDAS_FUNC_NAME, fakeSaveQe, 0L, false, false)
              .getOrElse(throw H2oModelSaveHandler.sparkInputsRequiredException)
          )
          // In on-demand datastats mode, the caller waits up to the timeout for the stats future
          // before the report is built; failed or late stats still give the report.
          if (qeHandler.lineageDispatcher.onDemandDatastatsMode) {
            res.foreach(_.datastatsFuture.foreach(f => Try(Await.result(f, timeout))))
          }
          res
        }
      }.flatMap(_.toOption)
    SimpleInputsLineageReport.fromDataLineageReportForModel(harvestResult, statsTimeout = timeout)
  }
}
