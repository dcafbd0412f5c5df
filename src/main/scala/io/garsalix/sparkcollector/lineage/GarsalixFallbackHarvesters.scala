/*
 * Builds datasource-and-schema records from a Spark logical plan when lineage could not be found
 * the standard way. Inputs come from one of two sources: full column lineage, or a lighter
 * per-input schema scan. Either way they are reduced to one record per datasource path, and that
 * path's attributes become the schema fields. The output record is built from the plan's output
 * schema, and a real datasource is made only when override info is supplied. Attribute lists are
 * capped at the environment's maxSchemaSize throughout.
 */
package io.garsalix.sparkcollector.lineage

import java.math.BigInteger
import java.security.MessageDigest

import io.garsalix.dam.model.{ModelHelpers, PhysicalLocationRef, Schema, SchemaPK}
import io.garsalix.sparkcollector.datasources.{DataSourceConverters, FakeInMemDatasource, OverridenDatasourceInfo}
import io.garsalix.sparkcollector.datasources.DatasourcePath._
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spline.{HDFSPathQualifierWithFallback, SplineDatatypeConverters}
import io.garsalix.sparkcollector.system.EnvironmentProvider
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

import scala.collection.{Seq, mutable}

object GarsalixFallbackHarvesters extends GarsalixLogging with SplineDatatypeConverters {

  /**
   * Always returns Some: paths starting with "in-memory-data" get the in-memory format, others get
   * the text after the last dot, e.g. "/data/sales.parquet" gives "parquet"; a path with no dot
   * yields the whole path.
   */
  def datasourceFormat(path: String) = {
    if(path.startsWith("in-memory-data")){
      Some(FakeInMemDatasource.IN_MEM_FORMAT)
    }
    else{
      Some(path.reverse.takeWhile(_ != '.').reverse)
    }
  }

  def getInputDatasourcesAndSchemas(logicalPlan: LogicalPlan,
                                    inputDatasourceOverrides: Map[String, OverridenDatasourceInfo],
                                    disableColumnLineageForToPandas: Boolean=false
                                   )
                                   (implicit unknownLocation: PhysicalLocationRef,
                                    environnementProvider: EnvironmentProvider,
                                    pathQualifier: HDFSPathQualifierWithFallback,
                                    ctx: GarsalixHarvestingCtx
                                   ): Seq[DatasourceAndSchema] = {
    logInfo(s"Garsalix was unable to find lineage in standard way, trying fallback method")

    val inputAttrsByPath =
      // Full column lineage runs only when neither the environment nor the caller disables it;
      // otherwise the cheaper per-input schema iterator is used.
      if (!environnementProvider.isColumnLineageDisabled && !disableColumnLineageForToPandas) {
        // group the input expression ids by their datasource path,
        // then resolve each id to its plan attribute

        val lineage = DataFrameLineageService.resolveLineage(logicalPlan)

        val inputExprIds = lineage.inputQualifiedNames.keySet
        // Keeps only datasource entries for input expression ids, then inverts them to path ->
        // ids, e.g. ids 1 and 2 both read from "/a" become "/a" -> Seq(1, 2).
        val inputExprsByPath = lineage.columnDataSource.filterKeys(inputExprIds.contains).toSeq.groupBy(_._2).mapValues(_.map(_._1))

        inputExprsByPath.toIterator.map {
          case (origDsPath, inExprIds) => {
            val attrs = inExprIds
              .view
              .flatMap(key => lineage.allPlanAttributes.get(key))
            // The view keeps this lazy, so take stops resolving attributes once maxSchemaSize is
            // reached.
            origDsPath -> attrs.take(environnementProvider.maxSchemaSize)
          }

        }
      } else {
        // This pass exists only to log how many (possibly repeated) paths were found and the
        // largest schema size.
        var numDs = 0L
        var maxSchemaSize = 0L
        DataFrameLineageService.resolveSimpleInputsSchemasIter(logicalPlan, ctx).foreach {
          case (dsPath, attrs) =>
            numDs += 1
            val schemaSize = attrs.size
            if (schemaSize > maxSchemaSize) {
              maxSchemaSize = schemaSize
            }
            logInfo(s"getInputDatasourcesAndSchemas mem-saver found dsPath=${dsPath}, schemaSize: " + schemaSize)
        }
        logWarn(s"getInputDatasourcesAndSchemas mem-saver nonUnique datasource count: ${numDs}, maxSchemaSize: ${maxSchemaSize}")
        // the iterator above is consumed, so resolve the inputs again
        DataFrameLineageService.resolveSimpleInputsSchemasIter(logicalPlan, ctx)
      }

    // dedup
    val usedDsPaths = mutable.Set.empty[String]
    val dsListing = new mutable.ArrayBuffer[DatasourceAndSchema]
    var dsCountBeforeDeduplication = 0L

    inputAttrsByPath.foreach {
      case (origDsPath, sparkAttrs) =>
        dsCountBeforeDeduplication += 1
        // The first occurrence of a path wins; later entries for the same path are counted but
        // their attributes are discarded, not merged.
        if (!usedDsPaths.contains(origDsPath)) {
          usedDsPaths.add(origDsPath)
          val ds = DataSourceConverters.toDataSource(
            origDsPath.toDsPath,
            inputDatasourceOverrides,
            None
          )

          // The cap is applied again because the mem-saver branch returns attributes that were
          // never truncated.
          val attrs = sparkAttrs.take(environnementProvider.maxSchemaSize)

          val fields = sparkAttributesToSchema(attrs.toList)

          val schema = Schema(
            s"schema::${ds.name}",
            SchemaPK(ModelHelpers.dataSourceRefHelper(ds), fields)
          )

          dsListing += DatasourceAndSchema(origDsPath.toDsPath, ds, Some(schema))
        }
    }
    logInfo(s"getInputDatasourcesAndSchemas found ${dsListing.size} datasources, dsCountBeforeDeduplication=${dsCountBeforeDeduplication}")
    dsListing
  }

  def getOutputDatasourcesAndSchemas(logicalPlan: LogicalPlan,
                                     inputSchemas: Seq[Schema],
                                     overrideOutputInfo: Option[OverridenDatasourceInfo],
                                     processName: String)
                                    (implicit unknownLocation: PhysicalLocationRef,
                                     environnementProvider: EnvironmentProvider,
                                     pathQualifier: HDFSPathQualifierWithFallback): Option[DatasourceAndSchema] = {

    // Output attributes are capped and converted whether or not an override exists, so the
    // unresolved fallback still carries fields.
    val sparkAttrs = DataFrameLineageService.resolveSimpleOutputSchema(logicalPlan).take(environnementProvider.maxSchemaSize).toList

    val fields = sparkAttributesToSchema(sparkAttrs)

    // The override's path is preferred; without one, the override's name doubles as the path.
    val maybeDsPath = overrideOutputInfo.flatMap(_.path)
    val maybeDsAndSchema = for {
      dsName: String <- overrideOutputInfo.map(_.name)
      // dsPath keys the override map by its qualified path so toDataSource can find the override
      // for this same path.
      dsPath = maybeDsPath.getOrElse(dsName).toDsPath
    } yield {
      val ds = DataSourceConverters.toDataSource(
        maybeDsPath.getOrElse(dsName).toDsPath,
        overrideOutputInfo.map(info => (dsPath.qualifiedPath -> info)).toMap,
        overrideOutputInfo.flatMap(_.format).orElse(Some(FakeInMemDatasource.IN_MEM_FORMAT))
      )
      // An empty output schema is replaced by the placeholder fields so the Schema never has zero
      // fields.
      val nonEmptySchema = if(fields.nonEmpty) fields else DatasourceAndSchema.emptySchemaFields
      val schema = Schema(
        s"schema::${ds.name}",
        SchemaPK(ModelHelpers.dataSourceRefHelper(ds), nonEmptySchema)
      )
      DatasourceAndSchema(dsName.toDsPath, ds, Some(schema), Map.empty)
    }
    // Without override info the result is the unresolved-output record for processName, so this
    // method always returns Some.
    maybeDsAndSchema orElse Some(DatasourceAndSchema.forUnresolvedOutput(processName, fields))
  }

  def sha256Hash(text: String) : String =
    // Signum 1 reads the digest as a positive number, and %064x pads with zeros so digests with
    // leading zero bytes still give 64 hex characters.
    String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))))
}
