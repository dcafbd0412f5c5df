/*
 * Recognizes Redshift relations by the exact class name of either of two connectors, and reflects
 * into them to build a lineage URI from the JDBC URL and the table name or subquery. That URI is
 * then paired with the relation's schema, converted to attributes. A separate filter flags the
 * Avro writes to a temporary directory that a Redshift save performs, so they can be recognized
 * apart from other outputs.
 */
package io.garsalix.sparkcollector.sparkplugins.redshift

import io.garsalix.sparkcollector.environments.ReflectionUtil
import io.garsalix.sparkcollector.lineage.GarsalixCollector
import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.datasources.InsertIntoHadoopFsRelationCommand
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.garsalix.SparkLineageUtil
import org.apache.spark.sql.sources.BaseRelation

object RedshiftWriteLineageFilter {
  def isRedshiftTempDirWriterCmd(funcName: String, qe: QueryExecution): Boolean = {
    val REDSHIFT_TMP_REGEX = ".*/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
    funcName match {
      case GarsalixCollector.FUNC_COMMAND =>
        qe.logical match {
          // All three checks must hold; any other command, format or save mode falls through to
          // false.
          case cmd: InsertIntoHadoopFsRelationCommand if (
            cmd.outputPath.toString.matches(REDSHIFT_TMP_REGEX)
              && cmd.fileFormat.toString.toLowerCase == "avro"
              && cmd.mode == SaveMode.ErrorIfExists
            ) =>
            // writing AVRO to temp dir for Redshift
            true
          case _ =>
            false
        }
      case _ =>
        false
    }
  }
}

object RedshiftExtractor extends GarsalixLogging {
  val SUPPORTED_RELATIONS = Seq(
    "com.databricks.spark.redshift.RedshiftRelation",
    "io.github.spark_redshift_community.spark.redshift.RedshiftRelation"
  )

  def supportsRelation(relation: BaseRelation) =
    // Exact name comparison, so a subclass of either relation is not supported.
    SUPPORTED_RELATIONS.contains(relation.getClass.getName)

  def extractRedshiftRelationUri(redshiftRel: BaseRelation): Option[String] = {
    // Any missing field, null table name or null JDBC URL yields None; otherwise the result joins
    // them as "<jdbcUrl>:<tableOrSubquery>".
    val maybeUri = for {
      tableNameOrSubquery <- ReflectionHelpers.reflectGetFieldIfExists[String](redshiftRel, "tableNameOrSubquery")
      if tableNameOrSubquery != null

      params <- ReflectionHelpers.reflectGetFieldIfExists[Any](redshiftRel, "params")
      jdbcUri <- Option(ReflectionUtil.callMethod(params, "jdbcUrl")).map(_.toString)
      if jdbcUri != null
    } yield s"$jdbcUri:$tableNameOrSubquery"

    logInfo(s"Extracted URI ${maybeUri} from Redshift relation ${redshiftRel}")
    maybeUri
  }
}

object RedshiftSchemaExtractor extends GarsalixLogging {
  def unapply(relation: BaseRelation): Option[Seq[(String, Seq[AttributeReference])]] = relation match {
    case relation: BaseRelation if RedshiftExtractor.supportsRelation(relation) =>
      val maybeSchemas = for {
        // toSeq turns a missing URI into an empty sequence, so a supported relation always gives
        // Some, possibly empty, and only unsupported relations give None.
        uri <- RedshiftExtractor.extractRedshiftRelationUri(relation).toSeq
      } yield {
        uri -> SparkLineageUtil.structToAttributes(relation.schema)
      }

      logInfo(s"Extracted schemas ${maybeSchemas} from Redshift relation ${relation}")
      Some(maybeSchemas)

    case _ =>
      None
  }
}
