/*
 * Finds column lineage for FlatMapGroupsInPandas nodes. rewindSource lets source tracing step past
 * such a node, and extractPlanLocalLineage maps each output column's expression id to its input
 * columns through SameColumnNameOrAllToAllLineage.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.sparkcollector.lineage.plugins.EmptyCustomSparkInputResolverTrait
import io.garsalix.sparkcollector.lineage.utils.SparkLineageExtractorHelpers
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{FlatMapGroupsInPandas, LogicalPlan}
import org.slf4s.Logging

object ApplyInPandasCustomSparkInputResolver extends EmptyCustomSparkInputResolverTrait with Logging with SparkLineageExtractorHelpers {
  override def rewindSource: PartialFunction[(LogicalPlan, String), Seq[Any]] = {
    // The path is ignored, so tracing continues into every child of the node.
    case (lp: FlatMapGroupsInPandas, _path: String) => lp.children
  }

  override def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]): PartialFunction[LogicalPlan, ColumnLineageT] = {
    case x: FlatMapGroupsInPandas =>
      val inputAttributes = x.child.output
      // Several child columns can share one name, so each name keeps the whole group that becomes
      // an output column's sources when the names match.
      val inputAttrsByName = inputAttributes.groupBy(a => a.name)
      x.output.map { outputAttr =>
        // first case, if any of input attribute is same, then we consider this is not a new column
        SameColumnNameOrAllToAllLineage(outputAttr,inputAttributes, inputAttrsByName)
      }.toMap
  }
}
