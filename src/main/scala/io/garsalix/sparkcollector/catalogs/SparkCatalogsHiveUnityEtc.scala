package io.garsalix.sparkcollector.catalogs

import io.garsalix.sparkcollector.datasources.{CustomPlanDatasourceInfoExtractor, OverridenDatasourceInfo}
import io.garsalix.sparkcollector.lineage.plugins.CustomSparkInputResolver
import io.garsalix.sparkcollector.lineage.utils.SparkLineageExtractorHelpers
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan}
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.garsalix.SparkLineageUtil

// SimpleCatalogTableToGarsalixConverter for Hive Metastore Catalog and for other catalog tables behind a LogicalRelation (e.g. Delta)
trait SimpleCatalogTableToGarsalixConverter {
  def format: String
  def garsalixDsFormat: Option[String]
  def getTableName(includeDb: Boolean): String
  def garsalixDatasourceName: String = {
    // For example, "hive: db.t" for a Hive table with database db.
    s"${format}: ${getTableName(true)}"
  }
  def garsalixLdsName: Option[String] = Some(s"${getTableName(true)}")
  def toGarsalixOverrideInfo: Option[OverridenDatasourceInfo] = Some(OverridenDatasourceInfo(
    name = garsalixDatasourceName,
    format = garsalixDsFormat,
    ldsName = garsalixLdsName
  ))
}

trait HiveInputFormatExtractor {
  def tableMeta: CatalogTable
  def garsalixDsFormat: Option[String] = {
    tableMeta.storage.inputFormat.flatMap(CustomPlanDatasourceInfoExtractor.hiveInputFormatToDatasourceFormat)
  }
}
trait HiveOutputFormatExtractor {
  def tableMeta: CatalogTable
  def garsalixDsFormat: Option[String] = {
    // The "fileFormat" storage property takes precedence. The input format class is used only when
    // that gives no format.
    CustomPlanDatasourceInfoExtractor.hiveDsFormat(tableMeta.storage.properties.get("fileFormat"))
      .orElse(tableMeta.storage.inputFormat.flatMap(CustomPlanDatasourceInfoExtractor.hiveInputFormatToDatasourceFormat))
  }
}

trait HiveSimpleCatalogTableToGarsalixConverter extends SimpleCatalogTableToGarsalixConverter {
  override def format: String = "hive"
  def tableMeta: CatalogTable
  def identifier: TableIdentifier
  override def getTableName(includeDb: Boolean): String = HiveHelpers.getTableName(identifier, includeDb)
}

/**
 * Common view over catalog-backed leaf relations (Hive table relations and catalog tables behind a [[LogicalRelation]])
 */
abstract class GarsalixHiveTableRelationProxy extends SimpleCatalogTableToGarsalixConverter  {
  def format: String
  def rel: LeafNode
  def output: Seq[AttributeReference]
  def tableMeta: CatalogTable

  def garsalixDsFormat: Option[String]

  def locationUris: Seq[String] = HiveHelpers.locationUri(tableMeta).toSeq
}

/**
 * HiveSimpleCatalogTableToGarsalixConverter supplies format "hive" and the table name.
 * HiveInputFormatExtractor supplies garsalixDsFormat from the input format.
 */
case class GarsalixHiveTableRelationProxy2_2_x(rel: LeafNode) extends GarsalixHiveTableRelationProxy with HiveSimpleCatalogTableToGarsalixConverter with HiveInputFormatExtractor {
  /**
   * The cast is unchecked because of erasure. A non-AttributeReference element would only fail
   * when it is used.
   */
  def output = rel.output.asInstanceOf[Seq[AttributeReference]]
  /**
   * The relation is only typed as LeafNode here, so tableMeta is fetched by field name through
   * getF instead of a typed accessor.
   */
  def tableMeta: CatalogTable = SparkLineageUtil.getF[CatalogTable](rel, "tableMeta")
  def identifier: TableIdentifier = tableMeta.identifier
}

case class DeltaTableRelationProxy(rel: LogicalRelation, catalogTable: CatalogTable, formatValue: String) extends GarsalixHiveTableRelationProxy {
  override def format: String = formatValue
  def output = rel.output
  override def tableMeta: CatalogTable = catalogTable
  override def garsalixDsFormat: Option[String] = Some(format)
  /**
   * For example, a `db`.`t` identifier becomes db.t, matching the Hive naming.
   */
  override def getTableName(includeDb: Boolean): String = catalogTable.identifier.toString.replace("`", "") // default `toString` include quotes where needed...
}

object GarsalixHiveTableRelationProxy {
  def unapply(arg: LogicalPlan): Option[GarsalixHiveTableRelationProxy] = {
    val className = arg.getClass.getName
    arg match {
      // The class is matched by its name string, so this file needs no compile-time reference to
      // HiveTableRelation or CatalogRelation. Either name leads to the same proxy.
      case node: LeafNode if className == "org.apache.spark.sql.catalyst.catalog.HiveTableRelation" =>
        Some(GarsalixHiveTableRelationProxy2_2_x(node))
      case node: LeafNode if className == "org.apache.spark.sql.catalyst.catalog.CatalogRelation" =>
        Some(GarsalixHiveTableRelationProxy2_2_x(node))
      case lr: LogicalRelation if lr.catalogTable.isDefined =>
        lr.catalogTable match {
          case None => None // we are not interested, delegate to the other extractors
          case Some(catalogTable) =>
            Some(
              DeltaTableRelationProxy(lr, catalogTable, catalogTable.provider.getOrElse("catalog table"))
            )
        }
      case _ => None
    }
  }
}

object HiveInputResolver_2_2_1 extends CustomSparkInputResolver with SparkLineageExtractorHelpers {
  /**
   * For traverse the logical plan tree, find children nodes we are interested in
   */
  def findInputRelations:  PartialFunction[LogicalPlan, Seq[LogicalPlan]] = {
    case GarsalixHiveTableRelationProxy(hiveTableRel) => {
     hiveTableRel.rel :: Nil
    }
  }

  /**
   * For interpreting the location of the data (used for input & output)
   */
  def resolvePlanItemInputDatasourceNames: PartialFunction[Any, Seq[(String, Boolean)]] = {
    case GarsalixHiveTableRelationProxy(p) => HiveHelpers.getPaths(p)
  }

  /**
   * Interpreting schema (fields with types) of the leaf input
   */
  def resolveLeafNodeInputSchemas: PartialFunction[Any, Map[String, Seq[AttributeReference]]] = {
    case GarsalixHiveTableRelationProxy(hiveTableRel) => {
      val schema: Seq[AttributeReference] = hiveTableRel.output
      // There is at most one location, so the map has at most one entry, keyed by that URI.
      HiveHelpers.getResolvedPaths(hiveTableRel).map { path =>
        path -> schema
      }.toMap
    }
  }

  /**
   * Inspecting the stage we have info about input/output attribute dependency, but seems it is flat & directly
   * using only "leaf" input attributes (no inputs from intermediate transformation, after sourcing data)
   */
  def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]): PartialFunction[LogicalPlan, ColumnLineageT] = {
    case GarsalixHiveTableRelationProxy(hiveTableRel) => {
      SparkAttrRefHelpers(hiveTableRel.output).asExprToReferencesDataflowMap
    }
  }

  /**
   * If needed, we might nullify the effect of this plugin by processing the input HiveTableRelation (probably also its children)
   */
  def rewindSource: PartialFunction[(LogicalPlan, String), Seq[Any]] = {
    case (GarsalixHiveTableRelationProxy(p), _) => p.rel :: Nil
  }

  override def findCustomChildren: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = PartialFunction.empty
}

object HiveHelpers extends org.slf4s.Logging {

  def getPaths(p: GarsalixHiveTableRelationProxy): Seq[(String, Boolean)] = {
    // Every location is flagged true, so getResolvedPaths keeps them all. A table without a
    // location yields an empty list, and then no schema entry.
    val res = p.locationUris.map(path => path -> true)
    // This logs on every call, including each call made through getResolvedPaths.
    log.warn(s"Experimental `HiveHelpers.getPaths` case: ${p} (got sources: ${res})")
    res
  }

  def getResolvedPaths(p: GarsalixHiveTableRelationProxy): Seq[String] = {
    getPaths(p).filter(_._2).map(_._1)
  }

  def getTableName(identifier: TableIdentifier, includeDb: Boolean): String = {
    ((if (includeDb) identifier.database.toSeq else Nil) ++ (identifier.table :: Nil)).mkString(".")
  }

  def locationUri(tableMeta: CatalogTable): Option[String] = {
    tableMeta.storage.locationUri.map(_.toString)
  }

}
