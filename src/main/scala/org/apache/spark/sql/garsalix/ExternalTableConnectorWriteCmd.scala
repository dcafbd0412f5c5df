/*
 * Recognises Spark create-table-as-select and replace-table-as-select plans and wraps each into a
 * lazily evaluated pair: the source query and a description of the target table. The description
 * is built by reading plan fields through reflection. The fields a plan has pick either the newer
 * path (resolved name objects) or the older path (a catalog field). Each path loads the table from
 * its catalog and copies its properties into a GarsalixTableSpec, whose provider, catalog name and
 * location become the datasource name, format and path. When debugging is enabled, every plan
 * examined is appended to a shared atomic list.
 */
package org.apache.spark.sql.garsalix

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper
import io.garsalix.sparkcollector.datasources.OverridenDatasourceInfo
import io.garsalix.sparkcollector.environments.ReflectionUtil.callMethod
import io.garsalix.sparkcollector.lineage.CatalogProviderWrapper
import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers.{fieldExists, isOfClass, reflectGetField, reflectGetFieldIfExists}
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.connector.catalog.{CatalogPlugin, Identifier, Table, TableCatalog}

import scala.collection.JavaConverters.mapAsScalaMapConverter
object ExternalTableConnectorWriteCmd extends GarsalixLogging {

  /**
   * Appended to only while DEBUG_ENABLED is true, and nothing in this object clears it, so it
   * keeps growing with every examined plan.
   */
  val plansDebugList = new AtomicReference[Seq[Any]](Nil)
  // debug is disabled by default, it can be enabled with the DEBUG_CATALOGS env-var
  var DEBUG_ENABLED =  sys.env.get("DEBUG_CATALOGS").map(_.toLowerCase).contains("true")

  /**
   * Both cases pass thunks, so neither the query nor the catalog lookup runs until the wrapper
   * calls them; every other plan gives None.
   */
  def unapply(arg: LogicalPlan): Option[CatalogProviderWrapper] = arg match {
    // Commands to track
    case select: CreateTableAsSelect =>
      Some(CatalogProviderWrapper(() => select.query, () => extractCatalogProviderInfo(select, select.tableName)))
    case select: ReplaceTableAsSelect =>
      Some(CatalogProviderWrapper(() => select.query, () => extractCatalogProviderInfo(select, select.tableName)))
    case _ => None
  }

  /**
   * Always returns Some; with no spec or no provider property the provider is "Spark Catalog".
   * Example: provider "delta", catalog "spark_catalog", namespace db, name t gives name "delta:
   * spark_catalog.db.t" and format "delta table"; without a spec the catalog part is dropped,
   * giving "Spark Catalog: db.t".
   */
  def extractCatalogProviderInfo(plan: V2CreateTablePlan, tableId: Identifier): Option[OverridenDatasourceInfo] = {
    if (DEBUG_ENABLED) {
      plansDebugList.atomicallyUpdate(_ ++ Seq(plan))
    }
    val maybeTableSpec = extractTableSpec(plan)
    val provider = maybeTableSpec.flatMap(_.provider).getOrElse("Spark Catalog")
    val tableName = (maybeTableSpec.map(_.catalogName).toSeq ++ tableId.namespace().toSeq ++ Seq(tableId.name())).mkString(".")
    logInfo(s"Delta table TableName=${tableName}, tableSpec=${maybeTableSpec})")
    Some(OverridenDatasourceInfo(
      name=s"${provider}: ${tableName}",
      format=Some(s"${provider} table"),
      path=maybeTableSpec.flatMap(_.location),
      ldsName=Some(tableName)
    ))
  }

  /**
   * A plan with a "name" field but no "catalog" field goes to the ResolvedTableName reader first,
   * then the ResolvedIdentifier reader; any other plan goes to the catalog-field reader.
   */
  def extractTableSpec(plan: V2CreateTablePlan): Option[GarsalixTableSpec] = plan match {
    case x if fieldExists(x, "name") && !fieldExists(x, "catalog") => {
      // 3.3+
      extractSpark33TableSpec(x).orElse( {
        // includes Delta when HiveMetaStore as catalog
        extractUnityCatalogTableSpec(x)
      })
    }
    case x => {
      // 3.2 and below
      extractSpark32TableSpec(x)
    }
  }

  /**
    * Extracts the table spec through the plan's catalog field, only for Delta catalogs
    */
  def extractSpark32TableSpec(plan: V2CreateTablePlan): Option[GarsalixTableSpec] = {
    val tableId: Identifier = plan.tableName
    // Only catalogs whose class name contains "DeltaCatalog" yield a spec; a missing field or any
    // other catalog gives None.
    reflectGetFieldIfExists[TableCatalog](plan, "catalog").flatMap {
      case tblCtlg if tblCtlg.getClass.getCanonicalName.contains("DeltaCatalog") => {
        // A failing loadTable is kept as a Failure, so a spec is still returned, with empty
        // properties and no Delta path, but with the catalog name.
        val tableInfo = scala.util.Try {
          tblCtlg.loadTable(tableId)
        }
        val res = tableInfo.map {
          case tbl if tbl.getClass.getCanonicalName == "org.apache.spark.sql.delta.catalog.DeltaTableV2" => {
            Some(reflectGetField[Any](tbl, "path").toString)
          }
          case _ => None
        }
        // Used only for its logging side effect; the failure itself is dropped.
        res.failed.map { err =>
          logInfo(s"unable to extract Delta table path for table=${tableId}")
        }
        val maybeDeltaPath = res.toOption.flatten

        // The location prefers the DeltaTableV2 path over the "location" property.
        val props = tableInfo.map(_.properties().asScala.toMap).getOrElse(Map.empty[String, String])
        Option(GarsalixTableSpec(
          properties=props,
          provider=props.get("provider"),
          location=maybeDeltaPath.orElse(props.get("location")),
          catalogName=tblCtlg.name()
        ))

      }
      case _ => None
    }
  }

  def extractUnityCatalogTableSpec(plan: V2CreateTablePlan): Option[GarsalixTableSpec] = {
    for {
      resolvedIdentifier <- reflectGetFieldIfExists[Any](plan, "name")
      // A name of any other class makes the whole comprehension None.
      if isOfClass(resolvedIdentifier, "org.apache.spark.sql.catalyst.analysis.ResolvedIdentifier")
      catalog    <- reflectGetFieldIfExists[CatalogPlugin](resolvedIdentifier, "catalog")
      identifier <- reflectGetFieldIfExists[Identifier](resolvedIdentifier, "identifier")
      // Errors are logged and rethrown inside the Try, so toOption turns them into None; as with a
      // null result, the spec is still built, with empty properties.
      tableInfo  = scala.util.Try{
        Option(callMethod(catalog, "loadTable", identifier))
      }.recover {
        case err: Throwable => {
          logError(s"Unable to call catalog.loadTable", err)
          throw err
        }
      }.toOption.flatten
      props = tableInfo.map{
        case tbl: Table => tbl.properties().asScala.toMap
        case _ => Map.empty[String, String]
      }.getOrElse(Map.empty[String, String])
    } yield {
      GarsalixTableSpec(
        properties=props,
        provider=props.get("provider"),
        location=props.get("location"),
        catalogName=catalog.name()
      )
    }
  }

  def extractSpark33TableSpec(plan: V2CreateTablePlan): Option[GarsalixTableSpec] = {
    for {
    resolvedTableName <- reflectGetFieldIfExists[Any](plan, "name")
    // The catalog is read only when the name is a ResolvedTableName; otherwise this gives None and
    // the caller falls back to the ResolvedIdentifier reader.
    catalog           <- if (resolvedTableName.getClass.getCanonicalName == "org.apache.spark.sql.catalyst.analysis.ResolvedTableName") reflectGetFieldIfExists[TableCatalog](resolvedTableName, "catalog") else None
    resolvedIdentifier<- reflectGetFieldIfExists[Identifier](resolvedTableName, "ident")
    // Unlike the other readers, a failed loadTable here yields no spec at all.
    tableInfo         <- scala.util.Try(catalog.loadTable(resolvedIdentifier)).toOption
    } yield {
      val props = tableInfo.properties().asScala.toMap
      GarsalixTableSpec(
        properties=props,
        provider=props.get("provider"),
        location=props.get("location"),
        catalogName=catalog.name()
      )
    }
  }

}

/**
  * Holds the table information extracted from a catalog
  */
final case class GarsalixTableSpec(
                         properties: Map[String,String],
                         provider: Option[String],
                         location: Option[String],
                         catalogName: String
                         )
