/*
 * Computes column lineage for Spark logical plan nodes as maps from each output expression id to
 * the source expression ids it draws from, each tagged DataFlow.
 * extractUnsupportedPlanLocalLineage picks the strategy by node type. Schema-preserving nodes go
 * through asExprToReferencesDataflowMap on their output. RDD-backed nodes, JDBC relations and
 * nodes with inputs go to resolveGenericNodeLineageAllToAll, which reads the relationSchemas
 * passed down by the caller. Any other node maps each attribute to itself. logSoft is the shared
 * logger for all of these paths.
 */
package io.garsalix.sparkcollector.lineage

import io.garsalix.sparkcollector.lineage.DataFrameLineageService.Lineage
import io.garsalix.sparkcollector.lineage.model.DataFlow
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.ExternalRDD
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.LogicalRDD
import org.slf4s.Logging

import io.garsalix.sparkcollector.lineage.utils.CodeHelpers.TraversableReduceHelpers
import io.garsalix.sparkcollector.lineage.utils.SparkLineageExtractorHelpers

trait SpecificCases extends Logging with SparkLineageExtractorHelpers {
  def now = System.currentTimeMillis()
  /**
   * msg is a format string whose %s placeholders are filled from refs in order. At INFO each ref
   * is shown as a (class name, hashCode) pair, and at DEBUG as its first 100 characters. The time
   * spent logging is reported at the end.
   */
  def logSoft(msg:String, refs:Any*) = {
    val start = now
    // INFO gets short references, DEBUG truncated ones, TRACE the full objects
    log.info(("GARSALIX:" + msg + " (see extended log in debug)").format(refs.map(x => (x.getClass.getName, x.hashCode)): _*))
    log.debug((msg + " (see full log in trace)").format(refs.map(x => x.toString.take(100).mkString("")): _*))
    refs.foreach{x => log.trace(String.valueOf(x)) }
    log.info("Time to log: " + (now - start)+ " ms")
  }

  /**
   * Links every output attribute of m to every attribute listed in m's schema mappings. For
   * example, outputs 1 and 2 with paths holding attributes 10 and 20 give {1 -> [10, 20], 2 ->
   * [10, 20]}.
   */
  def resolveGenericNodeLineageAllToAll(
                                         m: LogicalPlan,
                                         relationSchemas:Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]
                                       ): Map[Long, Seq[(Long, DataFlow.type)]] = {
    logSoft("Resolving NodePlan for %s [" + m.hashCode + "] (" + m.getClass.getName + ")", m)
    // A plan with no entry in relationSchemas gets Nil, so no per-path maps are built.
    val schemaMappings = relationSchemas.getOrElse(m, Nil)
    log.debug("schemaMappings is " + schemaMappings)
    // flatten turns the list of path-to-attributes maps into one stream of pairs. Each pair builds
    // its own map, so the same path appearing in two maps is processed twice.
    val rs: Seq[Map[Long, Seq[(Long, DataFlow.type)]]] = for {
      (path: String, attrs: Seq[AttributeReference]) <- schemaMappings.flatten
    } yield {
      log.debug("resolveGenericNodeLineageAllToAll: Looping in (" + path + ", " + attrs + ")")
      m.output.map {
        expr =>
          logSoft("resolveGenericNodeLineageAllToAll: Looping in expression %s", expr)
          expr.exprId.id -> attrs.map(_.exprId.id -> DataFlow)
      }.toMap
    }
    // Merging concatenates the per-path entries, groups them by output id and flattens the source
    // lists. Duplicate sources are kept rather than removed.
    val r= rs.reduceOrEmpty(Map.empty){
      (m1, m2) =>
        (m1.toList:::m2.toList).groupBy(_._1).mapValues(_.unzip._2).mapValues(_.flatten)
    }
    logSoft("Resolved NodePlan for %s ["+ m.hashCode + "]", r)
    log.trace(String.valueOf(r))
    r
  }

  /**
   * Cases are tried in order, and the final case matches anything, so this partial function is
   * defined for every plan.
   */
  def extractUnsupportedPlanLocalLineage(relationSchemas:Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]):PartialFunction[LogicalPlan, Lineage] = {
    // Schema-preserving generic nodes
    case node:MapElements =>
      val r = node.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + node + " is " + r)
      r
    case node:MapPartitions =>
      val r = node.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + node + " is " + r)
      r
    case node:SerializeFromObject =>
      val r = node.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + node + " is " + r)
      r
    case node:DeserializeToObject =>
      val r = node.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + node + " is " + r)
      r
    case node:Distinct =>
      val r = node.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + node + " is " + r)
      r
    case node:Sort =>
      val r = node.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + node + " is " + r)
      r
    case node:ResolvedHint =>
      val r = node.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + node + " is " + r)
      r
    case node:GlobalLimit =>
      val r = node.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + node + " is " + r)
      r
    case node:LocalLimit =>
      val r = node.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + node + " is " + r)
      r
    case node:Deduplicate =>
      val r = node.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + node + " is " + r)
      r
    case sub:SubqueryAlias =>
      val r = sub.output.asExprToReferencesDataflowMap
      log.debug("Resolved plan for " + sub + " is " + r)
      r

    // RDD-backed leaves have no child plan to trace, so their lineage comes only from
    // relationSchemas.
    case l:LogicalRDD =>
      resolveGenericNodeLineageAllToAll(l, relationSchemas)
    case l:ExternalRDD[_] =>
      resolveGenericNodeLineageAllToAll(l, relationSchemas)

    // JDBC relations, matched by class name
    case l:LogicalRelation if l.relation.getClass.getName == "org.apache.spark.sql.execution.datasources.jdbc.JDBCRelation" =>
      resolveGenericNodeLineageAllToAll(l, relationSchemas)

    // The null test runs first so that hasInputs never receives null. Any node for which hasInputs
    // holds takes the all-to-all path here, whatever its type.
    case cm if cm!= null && CreateDataFrameLineage.hasInputs(cm) =>
      // No refs are passed, and the message contains no placeholder for format to fill.
      logSoft("found a CollectMetrics. applying resolveGenericNodeLineageAllToAll. relationSchemasContainPlan=" + relationSchemas.contains(cm), Array():_*)

      resolveGenericNodeLineageAllToAll(cm, relationSchemas)

    // Base case
    case lp =>
      log.info("Catching all LogicalPlan " + lp.getClass.getName)
      logSoft("Resolving NodePlan for %s (" + lp.getClass.getName + ")", lp)
      log.trace(String.valueOf(lp))
      // Each output attribute depends only on itself
      val r = lp.output.map(attr => attr.exprId.id -> Seq(attr.exprId.id -> DataFlow)).toMap
      logSoft("Resolved NodePlan for %s ["+ lp.hashCode + "]", r)
      r
  }
}
