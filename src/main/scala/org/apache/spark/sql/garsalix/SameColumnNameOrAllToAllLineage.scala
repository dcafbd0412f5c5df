/*
 * Builds one output column's lineage entry. Input columns with its name, plus its own references,
 * are its sources when any exist; otherwise every input column is.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.sparkcollector.lineage.model.DataFlow
import io.garsalix.sparkcollector.lineage.utils.SparkLineageExtractorHelpers
import org.apache.spark.sql.catalyst.expressions.Attribute

object SameColumnNameOrAllToAllLineage extends SparkLineageExtractorHelpers {
  def apply(outputAttr: Attribute, inputAttrs: Seq[Attribute], inputAttrsByName: Map[String, Seq[Attribute]]): (Long, Seq[(Long, DataFlow.type)]) =
    inputAttrsByName.get(outputAttr.name) match {
      case Some(sameNameInputAttrs) =>
        outputAttr.exprId.id -> (outputAttr.references ++ sameNameInputAttrs).asDataflowRefs
      // With no input column of the same name, all input columns count as sources.
      case None =>
        AllToAllLineage(outputAttr, inputAttrs)
    }
}
