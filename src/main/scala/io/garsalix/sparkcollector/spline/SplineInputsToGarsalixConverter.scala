/*
 * Builds one DatasourceAndSchema for each input source path of each read operation in a Spline
 * execution plan. Each path is resolved to a datasource through DataSourceConverters, using the
 * caller's overrides and the source type the read reports. The read's schema is cut to the
 * environment's maximum size and then converted against that datasource.
 */
package io.garsalix.sparkcollector.spline

import io.garsalix.dam.model.PhysicalLocationRef
import io.garsalix.sparkcollector.datasources.{DataSourceConverters, OverridenDatasourceInfo}
import io.garsalix.sparkcollector.datasources.DatasourcePath.StringOps
import io.garsalix.sparkcollector.lineage.DatasourceAndSchema
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.system.EnvironmentProvider
import io.garsalix.sparkcollector.spline.SplineTypesafeWrappers._
import za.co.absa.spline.model.dt.DataType
import za.co.absa.spline.producer.model._
import za.co.absa.spline.model.Attribute

object SplineInputsToGarsalixConverter extends SplineDatatypeConverters with GarsalixLogging {
  def extractSplineInputs(
                           lineage: ExecutionPlan,
                           inputDatasourceOverrides: Map[String, OverridenDatasourceInfo]
                         )(implicit
                           datatypeMap: Map[String, DataType],
                           attributeMap: Map[String, Attribute],
                           environmentProvider: EnvironmentProvider,
                           unknownLocation: PhysicalLocationRef,
                           pathQualifier: HDFSPathQualifierWithFallback)
  :Seq[DatasourceAndSchema] = {
    // Only these four read parameters are kept as options, and any other parameter Spline reports
    // is dropped.
    val allowedInputParams = Set("format", "header", "inferSchema", "path")
    // A plan with no reads gives an empty Seq, and flatMap joins the per-source results, so reads
    // with one and three sources give four entries.
    lineage.operations.reads.getOrElse(List.empty).flatMap({op =>
      val maybeSchema: Option[DatasetSchema] = op.getSchema
      log.debug(s"input params reported by spline: ${op.params}")
      op.inputSources.toList.map({origSourcePath =>
        val dsPath = origSourcePath.toDsPath
        val datasource = DataSourceConverters.toDataSource(
          dsPath,
          inputDatasourceOverrides,
          op.getSourceType
        )
        val inputOptions =
          op.getParams
            .filterKeys(allowedInputParams)
            .mapValues(_.toString)  // opts are a map of string
        // Every source of one read gets that read's schema, take keeps only its first
        // maxSchemaSize entries, and a read without a schema gives None.
        DatasourceAndSchema(dsPath,datasource, maybeSchema.map(s => convertToGarsalixSchema(datasource, s.take(environmentProvider.maxSchemaSize))), inputOptions)
      })
      })
  }

}
