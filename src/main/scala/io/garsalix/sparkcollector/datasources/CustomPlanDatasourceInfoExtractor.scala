/*
 * Works out datasource overrides for lineage of a Spark query. For inputs, it picks Hive table
 * relations out of the query's leaf plans and keys each relation's override info by its qualified
 * path. For outputs, it inspects the query execution and its analyzed plan to build at most one
 * override: for a streaming sink, a Delta merge upsert, a create-table-as-select, an external
 * connector write or a Hive write. Hive input format class names are turned into short format
 * names prefixed with "hive: ".
 */
package io.garsalix.sparkcollector.datasources

import io.garsalix.sparkcollector.catalogs._
import io.garsalix.sparkcollector.datasources.DatasourcePath.StringOps
import io.garsalix.sparkcollector.environments.ReflectionUtil
import io.garsalix.sparkcollector.lineage.GarsalixCollector
import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spark.datastats.QEInputsExtractor
import io.garsalix.sparkcollector.spark.datastats.QEInputsExtractor.getLeafLogicalPlansKeepingHiveRelation
import io.garsalix.sparkcollector.spark.streaming.StreamingUtils
import io.garsalix.sparkcollector.spline.HDFSPathQualifierWithFallback
import io.garsalix.sparkcollector.system.EnvironmentProvider
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.command.CreateDataSourceTableAsSelectCommand
import org.apache.spark.sql.execution.streaming.IncrementalExecution
import org.apache.spark.sql.garsalix.ExternalTableConnectorWriteCmd

import scala.util.Try

/**
 * Only the name is required; path and ldsName default to None when a caller has no value for them.
 */
final case class OverridenDatasourceInfo(name: String, format: Option[String], path: Option[String] = None, ldsName: Option[String] = None)

object CustomPlanDatasourceInfoExtractor extends GarsalixLogging {

  def getInputDatasourceInfoOverrides(
                                      spark: SparkSession,
                                      qe: QueryExecution,
                                      envProvider: EnvironmentProvider
                                    )(
                                      implicit normalizingPathQualifier: HDFSPathQualifierWithFallback
                                    ): Map[String, OverridenDatasourceInfo] = {
    // Collect input plans which are Hive table relations we have overrides for
    val rawInputPlans = Try {
      QEInputsExtractor.extractInputPathsWithPlans(
        spark,
        qe,
        getLeafLogicalPlansKeepingHiveRelation(_).toSet,
        Set.empty,
        envProvider.skipExtractionOfRddInputDataframesFromPlan,
        envProvider.unityOnDemandDatastatsMode
      )
    }.toOption.getOrElse(Map.empty)

    // Only entries whose plan matches the Hive relation extractor are kept, and relations whose
    // override info is None drop out at flatten. If two raw paths qualify to the same string,
    // toMap keeps the later one.
    rawInputPlans.collect {
      case (path, GarsalixHiveTableRelationProxy(plan)) =>
        plan.toGarsalixOverrideInfo.map(
          // key the override by the qualified input path
          path.toDsPath.qualifiedPath -> _
        )
    }.flatten.toMap
  }

  /**
   * Gives None when the plan has no such field.
   */
  def maybeTargetFileIndex(analyzedLp: LogicalPlan): Option[Any] = {
    // Delta specific
    ReflectionHelpers.reflectGetFieldIfExists[Any](analyzedLp, "targetFileIndex")
  }

  def getOutputDatasourceInfoOverrides(
                                        sparkSession: SparkSession,
                                        qe: QueryExecution
                                      ): Option[OverridenDatasourceInfo] = {
    logInfo(s"qe.analyzed in getOutputDatasourceInfoOverrides: ${qe.analyzed}")
    val analyzed = qe.analyzed

    // Case order matters: an IncrementalExecution is matched first, so streaming queries never
    // reach the Delta or command branches.
    qe match {
      case streamingQe: IncrementalExecution => {
        StreamingUtils.getSinkInfo(sparkSession, streamingQe)
      }
      // The guard needs both a merge upsert and a targetFileIndex field. Otherwise control falls
      // through to the command match below. The field is read again by reflection in the body.
      case _ if GarsalixCollector.isDeltaMergeIntoUpsert(analyzed) && maybeTargetFileIndex(analyzed).nonEmpty =>
        // Checking also by the presence of `targetFileIndex`
        maybeTargetFileIndex(analyzed).flatMap { targetFileIndex =>
          // Try getting via reflection first (for Databricks runtimes) and via method call if that didn't work (for open-source delta)
          def maybePathFromDatabricks = ReflectionHelpers.reflectGetFieldIfExists[Any](targetFileIndex, "path")
          def maybePathOpensourceDelta = Try(ReflectionUtil.callMethod(targetFileIndex, "path")).toOption
          // orElse takes its argument by name, so the method call runs only when the field read
          // gives None. If both fail, there is no override.
          val maybePath = maybePathFromDatabricks.orElse(maybePathOpensourceDelta)

          maybePath.map(pathAny => {
            // The path's string form serves as both name and path, and the format is fixed to
            // delta.
            OverridenDatasourceInfo(name = pathAny.toString, format = Some("delta"), path = Some(pathAny.toString))
          })

        }
      case _ => {
        analyzed match {
          case x: CreateDataSourceTableAsSelectCommand =>
            val sessionState = qe.sparkSession.sessionState
            // An unqualified table takes the session's current database, e.g. table sales with
            // current database default becomes default.sales.
            val db = x.table.identifier.database.getOrElse(sessionState.catalog.getCurrentDatabase)
            val tableIdentWithDB = TableIdentifier(x.table.identifier.table, Some(db))
            // The anonymous converter sees the database-qualified identifier in place of the raw
            // one from the command.
            new HiveSimpleCatalogTableToGarsalixConverter with HiveOutputFormatExtractor {
              override def tableMeta = x.table
              override def identifier = tableIdentWithDB
            }.toGarsalixOverrideInfo
          case ExternalTableConnectorWriteCmd(cmd) =>
            cmd.extractCatalogProviderInfo()
          case HiveTableWriteCommand(h) => h.toGarsalixOverrideInfo
          case _ => {
            None
          }
        }
      }
    }
  }

  /**
   * For example, "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat" gives Some("hive: orc"), and an
   * unlisted class gives None.
   */
  def hiveInputFormatToDatasourceFormat(inputFormat: String) = {
    hiveDsFormat( // map known Hive input format classes to their short format names
      inputFormat match {
        case "org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat" => Some("avro")
        case "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat" => Some("orc")
        case "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat" => Some("parquet")
        case "org.apache.hadoop.hive.ql.io.RCFileInputFormat" => Some("rcfile")
        case "org.apache.hadoop.mapred.SequenceFileInputFormat" => Some("sequencefile")
        case "org.apache.hadoop.mapred.TextInputFormat" => Some("textfile")
        case _ => None
      }
    )
  }

  /**
   * None stays None; Some("avro") becomes Some("hive: avro").
   */
  def hiveDsFormat(maybeFormat: Option[String]) = {
    maybeFormat.map("hive: " + _)
  }
}
