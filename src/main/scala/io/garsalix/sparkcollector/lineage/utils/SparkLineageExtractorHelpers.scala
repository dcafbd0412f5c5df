/*
 * Builds Spark lineage maps that key each catalyst expression id to a list of (upstream expression
 * id, DataFlow) pairs. The implicit classes on a single Attribute, on Attribute collections and on
 * AttributeReference collections produce those pairs from an attribute's references, from the
 * attribute's own id, or by matching names against dependency attributes. mergeLineages then
 * combines maps built this way.
 */
package io.garsalix.sparkcollector.lineage.utils

import io.garsalix.sparkcollector.lineage.DataFrameLineageService.Lineage
import io.garsalix.sparkcollector.lineage.model.DataFlow
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.garsalix.SparkLineageUtil

trait SparkLineageExtractorHelpers {
  def mergeLineages(l1: Lineage, l2: Lineage): Lineage = {
    val keys = l1.keySet ++ l2.keySet
    // Keys present in both maps get l1's pairs followed by l2's, and duplicates are kept. For
    // example, {1 -> [(5,DF)]} merged with {1 -> [(6,DF)], 2 -> []} gives {1 -> [(5,DF),(6,DF)], 2
    // -> []}.
    keys.toSeq.map(k => k -> (l1.getOrElse(k, Nil) ++ l2.getOrElse(k, Nil))).toMap
  }

  implicit class AttrHelpers(expr: Attribute) {
    /**
     * An attribute that references nothing points to itself, so its id still gets one entry.
     */
    def asDataFlowToReferencesOrAttrItself: Seq[(Long, DataFlow.type)] = if (expr.references.nonEmpty) {
      expr.references.toSeq.asDataflowRefs
    } else {
      Seq((expr.exprId.id, DataFlow))
    }
  }

  implicit class SparkAttrsHelpers(attrs: Iterable[Attribute]) {
    def asDataflowRefs: Seq[(Long, DataFlow.type)] = {
      attrs.toSeq.map({ attr => attr.exprId.id -> DataFlow})
    }
    def asExprToReferencesDataflowMap: Lineage = {
      attrs.map({e =>
        // If two attributes share an exprId, toMap keeps the later one.
        e.exprId.id -> e.asDataFlowToReferencesOrAttrItself
      }).toMap
    }
  }

  implicit class SparkAttrRefHelpers(references: Iterable[AttributeReference]) {
    def asExprToReferencesDataflowMap: Lineage = {
      references.map(e => {
        //TODO what about Attribute which has not references, like monotonically_increasing_id
        e.exprId.id -> e.references.toSeq.asDataflowRefs
      }).toMap
    }

    def asDataflowRefsWhereNameMatch(name: String): Seq[(Long, DataFlow.type)] = {
      // The name match is exact and case-sensitive, and only the first match is used. No match
      // yields Nil.
      references.find(_.name == name)
        .map(x => Seq((x.exprId.id, DataFlow)))
        .getOrElse(Nil)
    }

    def asDirectLineageByNameMatchLineage(depAttrs: Iterable[AttributeReference]): Lineage = {
      references.map { expr =>
        SparkLineageUtil.logSoft("Looping in expression %s", expr)
        // An output that has no same-named dependency attribute maps to an empty list.
        expr.exprId.id -> depAttrs.asDataflowRefsWhereNameMatch(expr.name)
      }.toMap
    }
  }

}
