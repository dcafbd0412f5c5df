/*
 * Recognises Hive create-table-as-select plan nodes by class name and wraps them, reading their
 * tableDesc and query fields by name through SparkLineageUtil.getF for the inherited converter and
 * output-format traits.
 */
package io.garsalix.sparkcollector.catalogs

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.garsalix.SparkLineageUtil

final case class HiveTableWriteCommand(cmd: Any) extends HiveSimpleCatalogTableToGarsalixConverter with HiveOutputFormatExtractor {
  def tableDesc: org.apache.spark.sql.catalyst.catalog.CatalogTable = SparkLineageUtil.getF(cmd, "tableDesc").asInstanceOf[CatalogTable]
  def identifier: TableIdentifier = tableDesc.identifier
  def query: LogicalPlan = SparkLineageUtil.getF(cmd, "query").asInstanceOf[LogicalPlan]
  override def tableMeta: CatalogTable = tableDesc
}

object HiveTableWriteCommand {
  def unapply(arg: LogicalPlan): Option[HiveTableWriteCommand] = {
    // The match is on the class name string, so no Hive execution class is referenced; any other
    // plan, subclasses included, yields None.
    if (arg.getClass.getName == "org.apache.spark.sql.hive.execution.CreateHiveTableAsSelectCommand") {
      Some(HiveTableWriteCommand(arg))
    } else None
  }
}
