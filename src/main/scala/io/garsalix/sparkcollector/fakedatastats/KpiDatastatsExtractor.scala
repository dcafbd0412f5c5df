/*
 * Turns KPI outputs into DataStats. Paths are marked as KPI through the datasource tag overrides.
 * For a tagged output, the query's DataFrame is rebuilt, its numeric columns are cast to double,
 * and the first row's values are queued as stats keyed by the output schema and lineage run. The
 * queued batch is then reported without blocking, unless reportBatch is false. When captureErrors
 * yields nothing, gatherKpiOutputDatastats falls back to success.
 */
package io.garsalix.sparkcollector.fakedatastats

import io.garsalix.dam.model.{DataSource, DataStats, DataStatsPK, LineageRunRef, SchemaRef}
import io.garsalix.dam.model.ModelHelpers.DataStatsHelper
import io.garsalix.sparkcollector.datasources.naming.InternalDatasourceTags
import io.garsalix.sparkcollector.ingestion.BatchGarsalixEntitiesApiWrapper
import io.garsalix.sparkcollector.logging.{ErrorCapturerUtil, GarsalixLogging}
import io.garsalix.sparkcollector.spark.utils.SparkDatatypesUtil
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.garsalix.GarsalixSparkHacks
import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.SparkSession

import scala.util.{Success, Try}

object KpiDatastatsExtractor extends GarsalixLogging{
  val KPI_DATASOURCE_TAG = "KPI"
  val DEFAULT_KPI_DATASOURCE_TYPE = "Business metric (KPI)"

  /**
   * True only when the override stored for the output's location equals the KPI tag, so a location
   * with no override is never a KPI.
   */
  def isKpi(outputDatasource: DataSource) =
    InternalDatasourceTags
      .maybeOverridenValue(outputDatasource.pk.location)
      .contains(KPI_DATASOURCE_TAG)

  /**
   * Stores the KPI tag as the forced value for this path, which isKpi later finds by the output's
   * location.
   */
  def tagAsKpi(path: String): Unit = {
    InternalDatasourceTags.addOverride(
      key = path,
      forcedValue = KPI_DATASOURCE_TAG
    )
  }

  /**
   * Shared Unit result returned on every path that ends normally, including the no-columns and
   * no-rows cases.
   */
  val success = Success(())

  def gatherKpiOutputDatastats(
                               spark: SparkSession,
                               qe: QueryExecution,
                               outputDatasource: DataSource,
                               outputSchemaRef: SchemaRef,
                               lineageRunRef: LineageRunRef,
                               reportBatch: Boolean = true
                             )(implicit batchDamEntitiesApiWrapper: BatchGarsalixEntitiesApiWrapper): Try[Unit] = {
    ErrorCapturerUtil.captureErrors("Error when calculating KPIs") {
        logInfo(s"Starting to collect KPIs DataFrame for output ${outputDatasource.pk.location}")
        // Builds a DataFrame from the given query execution so that its rows can be read for the
        // KPI values.
        val df = GarsalixSparkHacks.toDataFrame(spark, qe)
        val numericFieldNames = SparkDatatypesUtil.numericFieldNames(df.schema)
        // An output without numeric columns has nothing to report, so it ends as success and not
        // as an error.
        if (numericFieldNames.isEmpty) {
          logWarn("KPI DataFrame did not contain any numerical columns")
          success
        } else {
          fetchAndReportKPIs(
            outputDatasource = outputDatasource,
            outputSchemaRef = outputSchemaRef,
            lineageRunRef = lineageRunRef,
            reportBatch = reportBatch,
            df = df,
            numericFieldNames = numericFieldNames
          )
        }
    }.getOrElse(success)
  }

  private def fetchAndReportKPIs(
                    outputDatasource: DataSource,
                    outputSchemaRef: SchemaRef,
                    lineageRunRef: LineageRunRef,
                    reportBatch: Boolean,
                    df: org.apache.spark.sql.DataFrame,
                    numericFieldNames: Array[String]
                  )(implicit batchGarsalixEntitiesApiWrapper: BatchGarsalixEntitiesApiWrapper): Try[Unit] = {
    import batchGarsalixEntitiesApiWrapper.Implicits._
    // Fetch the KPIs (numeric columns cast to double) from a single row
    val kpiValues =  df
      .select(numericFieldNames.map(col).map(_.cast(DataTypes.DoubleType)): _*)
      .limit(1)
      .collect()
    // Because of limit(1), at most one row is read, and an output with no rows produces no stats.
    if (kpiValues.isEmpty) {
      logWarn("KPI DataFrame did not contain any rows")
      success
    } else {
      val row = kpiValues.head
      // Keys are the selected numeric column names. A null cell is not a Double, so the collect
      // below drops it: for example, a -> 3.0 and b -> null give stats with only a -> 3.0.
      val stats = row.getValuesMap[AnyVal](row.schema.fieldNames)
      DataStatsHelper(DataStats(
        pk = DataStatsPK(
          schemaRef = outputSchemaRef,
          lineageRunRef = lineageRunRef
        ),
        stats = stats.collect { case (k, v: Double) => k -> v },
        extra_properties = None
      )).enqueToBatch
      logInfo(s"Done collecting KPIs for output ${outputDatasource.pk.location}. Preparing to report KPIs as DataStats...")
      // With reportBatch false, the stats stay queued in the wrapper until something else reports
      // them.
      if (reportBatch) {
        batchGarsalixEntitiesApiWrapper.reportToGarsalixAndLogErrorNonBlocking()
      }
      logInfo(s"KPIs queued for reporting for output ${outputDatasource.pk.location}")
      success
    }
  }
}
