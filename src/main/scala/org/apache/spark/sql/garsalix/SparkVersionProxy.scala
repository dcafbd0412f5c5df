/*
 * Builds Spark objects for lineage harvesting: a save command that carries a path and format but
 * whose provider only wraps the incoming DataFrame in a ConsoleRelation, and an extractor that
 * picks out logical relations backed by H2O frames. The H2O checks compare runtime class names as
 * strings rather than types.
 */
package org.apache.spark.sql.garsalix

import org.apache.spark.sql
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.{LogicalRelation, SaveIntoDataSourceCommand}
import org.apache.spark.sql.execution.streaming.ConsoleRelation
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, TableScan}
import org.apache.spark.sql.{SQLContext, SaveMode}

/**
  * This fake source will NOT perform any action,
  * but is used to "forge" a [[org.apache.spark.sql.execution.datasources.SaveIntoDataSourceCommand]]
  *
  */
class FakeInMemSource extends CreatableRelationProvider {
  override def createRelation(sqlContext: SQLContext, mode: SaveMode, parameters: Map[String, String], data: sql.DataFrame): BaseRelation = {
    new ConsoleRelation(sqlContext, data)
  }
}

object GarsalixSparkVersionProxy {
  /**
    * Create a fake "in_mem" [[SaveIntoDataSourceCommand]] backed by [[FakeInMemSource]]
    */
  def createFakeInMemSaveCommand(ds: sql.Dataset[_], path: String, format: String): SaveIntoDataSourceCommand = {
    // The path and format go only into the options map, and the mode is always Append whatever the
    // caller intends.
    SaveIntoDataSourceCommand(
      query = ds.logicalPlan,
      dataSource = new FakeInMemSource,
      options = Map("path" -> path, "format"-> format),
      mode = SaveMode.Append
    )
  }
}

final case class GarsalixH2oLogicalRelationProxy(logicalRelation: LogicalRelation, h2oRelation: BaseRelation with TableScan) {
}

object GarsalixH2oLogicalRelationProxy {
  /**
   * Matches only a LogicalRelation whose relation also implements TableScan and whose class name
   * contains H2OFrameRelation; any other plan gives None.
   */
  def unapply(arg: LogicalPlan): Option[GarsalixH2oLogicalRelationProxy] = arg match {
    case x@LogicalRelation(h2oRelation: BaseRelation with TableScan, _, _, _) if H2oDataFrame.matchesRelation(h2oRelation) =>
      Some(GarsalixH2oLogicalRelationProxy(x, h2oRelation))
    case _ => None
  }
}

object H2oDataFrame {
  /**
   * A prefix test, so any class name that merely starts with this string, such as a nested class,
   * also matches.
   */
  def matches(x: Any): Boolean = x.getClass.getName.startsWith("org.apache.spark.h2o.converters.H2ODataFrame")

  def matchesRelation(x: BaseRelation): Boolean = x.getClass.getName.contains("H2OFrameRelation")
}
