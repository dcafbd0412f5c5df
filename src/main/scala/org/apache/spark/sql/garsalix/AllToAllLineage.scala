package org.apache.spark.sql.garsalix

import io.garsalix.sparkcollector.lineage.model.DataFlow
import io.garsalix.sparkcollector.lineage.utils.SparkLineageExtractorHelpers
import org.apache.spark.sql.catalyst.expressions.Attribute

// the output column depends on its own references and on every input column
object AllToAllLineage extends SparkLineageExtractorHelpers {
  /**
   * Keyed by the output's exprId id, with the inputs listed after the output's own references.
   */
  def apply(outputAttr: Attribute, inputAttrs: Seq[Attribute]): (Long, Seq[(Long, DataFlow.type)]) =
    outputAttr.exprId.id -> (outputAttr.references ++ inputAttrs).asDataflowRefs
}
