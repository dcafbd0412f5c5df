package io.garsalix.sparkcollector.lineage.model

import org.apache.spark.sql.catalyst.expressions.AttributeReference

/**
 * Column-level lineage of one plan: output exprId -> (input exprId, flow), with the names and
 * datasource paths of the attributes involved.
 */
final case class DataFrameLineage(
                                   lineage: Map[Long, Seq[(Long, Flow)]],
                                   columnDataSource: Map[Long, String],
                                   inputQualifiedNames: Map[Long, String],
                                   outputQualifiedNames: Map[Long, String],
                                   allPlanAttributes: Map[Long, AttributeReference]
                                 ) {
  def columnLineage: Map[Long, Seq[(Long, Flow)]] = lineage

  /**
   * All known input column names, by input datasource path.
   */
  def inputColumnsByInputPath(): Map[String, Seq[String]] =
    columnDataSource.toSeq.flatMap { case (exprId, path) => inputQualifiedNames.get(exprId).map(path -> _) }
      .groupBy(_._1).mapValues(_.map(_._2).distinct)
}

object DataFrameLineage {
  val empty: DataFrameLineage = DataFrameLineage(Map.empty, Map.empty, Map.empty, Map.empty, Map.empty)
}
