/*
 * Reports hand-declared lineage from one input path to one output path to Garsalix for a Spark
 * job. Each entry point first looks up the lineage dispatcher for the SparkSession, and only logs
 * a warning when there is none. reportCreateDataFrameAsCopy takes the field list from the
 * DataFrame's logical plan and passes it to reportSimpleCopy. reportSimpleCopy wraps both paths as
 * datasource-and-schema pairs through toDs, reports field lineage into a batch, and then sends
 * that batch.
 */
package io.garsalix.sparkcollector.manuallineage

import io.garsalix.dam.model.ModelHelpers.PhysicalLocationHelper
import io.garsalix.dam.model.{FieldDef, ModelHelpers, Schema}
import io.garsalix.sparkcollector.GarsalixSparkCollector
import io.garsalix.sparkcollector.datasources.DataSourceConverters
import io.garsalix.sparkcollector.ingestion.LineageReporter
import io.garsalix.sparkcollector.lineage.utils.LineageFallbackStrategy
import io.garsalix.sparkcollector.lineage.{DatasourceAndSchema, DefaultEntities, GarsalixFallbackHarvesters, GarsalixLineageDispatcher}
import io.garsalix.sparkcollector.lineage.ReportFailures.reportFailures
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spline.HDFSPathQualifierWithFallback
import io.garsalix.sparkcollector.system.EnvironmentProvider
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.Try

object ManualLineage extends GarsalixLogging {
  /**
   * Unknown-location reference, passed as the location argument when output schemas are harvested
   * from the DataFrame plan.
   */
  private implicit val locRef = DefaultEntities.unknownLocation.toRef

  /**
   * The DataFrame is treated as a copy of inputPath written to outputPath, and the same field list
   * serves as both input and output schema. Errors are caught by Try and passed to reportFailures.
   */
  def reportCreateDataFrameAsCopy(inputPath: String, outputPath: String, df: DataFrame): Unit = reportFailures({
    Try {
      val spark = df.sparkSession
      val hadoopConf = spark.sparkContext.hadoopConfiguration
      maybeLineageDispacher(spark).map{d =>
        val e = d.environmentProvider_
        val h = new HDFSPathQualifierWithFallback(hadoopConf)
        GarsalixFallbackHarvesters.getOutputDatasourcesAndSchemas(
          df.queryExecution.logical, Seq.empty, None, LineageReporter.getApplicationName(spark, e)
        )(locRef, e, h)
          .flatMap(_.schema)
          .map(_.pk.fields)
          .orElse{
            // When no schema can be harvested, this warning is the only effect and no lineage is
            // reported.
            logWarn(s"reportCreateDataFrameAsCopy: Unable to extract DataFrame fields", logStdout = true)
            None
          }.foreach{ schemaFields =>
          reportSimpleCopy(
            inputPath, None,
            outputPath, Some("spark.createDataFrame"),
            spark, schemaFields, schemaFields
          )
        }
      }
    }
  })

  def reportSimpleCopy(inputPath: String, inputFormat: Option[String],
                       outputPath: String, outputFormat: Option[String],
                       spark: SparkSession,
                       inputSchema: Seq[FieldDef], outputSchema: Seq[FieldDef]): Unit = {
    implicit val h = new HDFSPathQualifierWithFallback(spark.sparkContext.hadoopConfiguration)
    maybeLineageDispacher(spark).map{ d =>
      // Items from this call are collected into a copy of the dispatcher's common batch and sent
      // at the end.
      val entitiesBatch = d.commonEntitiesApiBatch.mkCopy()
      implicit val e: EnvironmentProvider = d.environmentProvider_

      val inputs = Set(toDs(inputPath, inputFormat, inputSchema))
      val outputs = Set(toDs(outputPath, outputFormat, outputSchema))
      // Chooses the strategy named for case-insensitive name matching with an all-to-all fallback,
      // bounded by the environment's maxInputFieldsPerInput.
      val lineageStrategy = LineageFallbackStrategy.withName(
        LineageFallbackStrategy.CaseInsensitiveNameOrAll2AllMatcherStratName, e.maxInputFieldsPerInput
      )
      LineageReporter.reportLineageToIngestion(
        inputs, outputs, Seq.empty, spark, true, lineageStrategy
      )(e, entitiesBatch.Implicits.implicitBatchItemsCont)

      // Sends the collected items without blocking the calling Spark code.
      entitiesBatch.reportToGarsalixAndLogErrorNonBlocking()
    }
  }

  /**
   * Returns None, after a stdout warning, when the collector has no event handler for this
   * session.
   */
  private def maybeLineageDispacher(spark: SparkSession): Option[GarsalixLineageDispatcher] = {
    GarsalixSparkCollector.getGarsalixEventHandlerForSession(spark)
      .map(_.lineageDispatcher).orElse{
      logWarn(s"Unable to report manual lineage - Garsalix collector was not yet initialized for current SparkSession", logStdout = true)
      None
    }
  }

  private def toDs(path: String, format: Option[String], schemaFields: Seq[FieldDef])
                  (implicit pathQualifier: HDFSPathQualifierWithFallback, environmentProvider: EnvironmentProvider): DatasourceAndSchema = {
    import io.garsalix.sparkcollector.datasources.DatasourcePath._
    val dsPath = path.toDsPath
    val ds = DataSourceConverters.toDataSource(dsPath, format = format)
    // The schema name is the datasource name with a "schema::" prefix, so datasource "orders"
    // gives "schema::orders". Its key ties the given fields to that datasource.
    val schema = Schema(
      s"schema::${ds.name}",
      io.garsalix.dam.model.SchemaPK(ModelHelpers.dataSourceRefHelper(ds), schemaFields)
    )
    DatasourceAndSchema(dsPath, ds, Some(schema), Map.empty)
  }
}
