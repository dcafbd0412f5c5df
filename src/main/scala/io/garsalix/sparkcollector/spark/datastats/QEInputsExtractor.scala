/*
 * Maps each input path of a write query to a logical plan, and optionally turns those plans into
 * DataFrames for data statistics. extractInputPathsWithPlans strips the write command, analyzes
 * the plan (and optimizes it outside Unity), then walks it with one of the leaf-finding functions.
 * All of those functions ask the custom inputs resolver for a node's inputs before using its own
 * children. Input paths of each leaf come from SparkLineageUtil. RDDTrackers plans for the
 * expected datasource paths are then merged on top, so they win on any shared path.
 */
package io.garsalix.sparkcollector.spark.datastats

import io.garsalix.sparkcollector.catalogs.GarsalixHiveTableRelationProxy
import io.garsalix.sparkcollector.lineage.DatasourceAndSchema
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.rdd.RDDTrackers
import io.garsalix.sparkcollector.spark.streaming.StreamingUtils
import org.apache.spark.sql._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution._
import org.apache.spark.sql.garsalix.{GarsalixSparkHacks, SparkLineageUtil}

import scala.util.Try
import scala.util.control.NonFatal

object QEInputsExtractor extends GarsalixLogging {

  /**
   * The accumulator is passed down the recursion and only shows up in the result through leaf
   * calls, so the result is the union of what every branch returns.
   */
  def getLeafLogicalPlansKeepingHiveRelation(p: LogicalPlan, acc: Set[LogicalPlan] = Set.empty): Set[LogicalPlan] = {
    p match {
      case GarsalixHiveTableRelationProxy(_) =>
        // special case: treated as a leaf, its children are not traversed
        acc ++ processLeafNode(p)
      case node =>
        getCustomizedPlanChildren(node)
        match {
          case Nil =>
            acc ++ processLeafNode(p)
          case children =>
            // A child equal to p itself is added to the accumulator rather than descended into,
            // since recursing on it would never end. Nested Hive proxies are kept as leaves too.
            val (maybeSamePlan, childrenPlans) = children.toSet.partition { x:LogicalPlan => x == p }
            childrenPlans.flatMap{x:LogicalPlan =>
              getLeafLogicalPlansKeepingHiveRelation(x, acc ++ maybeSamePlan)
            }
        }
    }

  }
  /**
   * Unlike the Hive-keeping variant, this one has no guard against a child equal to its parent and
   * descends through Hive proxies; Project(Filter(LogicalRelation)) yields just the relation.
   */
  def getLeafLogicalPlans(p: LogicalPlan, acc: Set[LogicalPlan] = Set.empty): Set[LogicalPlan] = {
    getCustomizedPlanChildren(p)
    match {
      case Nil =>
          acc ++ processLeafNode(p)
      case children =>
        children.toSet.flatMap{x:LogicalPlan => getLeafLogicalPlans(x, acc)}
    }
  }

  private def processLeafNode(p: LogicalPlan): Set[LeafNode] = {
    // (there are no children)
    p match {
      // special case for RDD inputs, no leaf is returned for them
      case _: ExternalRDD[_] =>
        logInfo(s"found a leaf input that is ExternalRDD:\n $p , for which we'll use an approximation\n-------\n")
        Set()
      // general case
      case leaf: LeafNode =>
        Set(leaf)
      // A childless node that is not a LeafNode gives no input, so anything it reads is lost from
      // the result.
      case leaf =>
        logInfo(s"found a leaf input node without children which is NOT a LeafNode:\n $leaf\n-------\n" )
        Set()
    }
  }

  /**
   * True only for a chain of Filters ending in a plain LeafNode that the custom resolver does not
   * handle; Filter(Filter(relation)) passes, while Filter(Project(relation)) or a resolver-handled
   * leaf fails.
   */
  protected def deepValidateOfAcceptablePlanTypes(p: LogicalPlan) : Boolean = {
    // TODO - use some visitor utility from spark?
    p match {
      case filter: Filter
        =>
        filter.children.forall(deepValidateOfAcceptablePlanTypes)
      case lr: LeafNode
        if lr.children.isEmpty
          && !SparkLineageUtil.customInputsResolver.findInputRelations.isDefinedAt(p) => true
      case _ => false
    }
  }

  /**
   * When the subtree is a pure filter chain it is returned whole, so the filter predicates stay in
   * the plan used for stats; acc is not added in that case.
   */
  def getLeafLogicalPlansKeepingFilters(p: LogicalPlan, acc: Set[LogicalPlan] = Set.empty): Set[LogicalPlan] = {
    getCustomizedPlanChildren(p) match {
      case Nil => acc ++ processLeafNode(p)
      case children =>
        if (deepValidateOfAcceptablePlanTypes(p)) {
            Set(p)
        } else {
          children.toSet.flatMap { x : LogicalPlan => getLeafLogicalPlansKeepingFilters(x , acc) }
        }
    }
  }

  /**
   * The resolver is a partial function, so isDefinedAt picks the branch; a resolver that returns
   * {p, r1} for p yields List(r1). Order after toSet/toList is arbitrary, which is fine because
   * callers collect sets.
   */
  private def getCustomizedPlanChildren(p: LogicalPlan) = {
    if (SparkLineageUtil.customInputsResolver.findInputRelations.isDefinedAt(p)){
      // custom relations: use the inputs given by the custom resolver, without the plan itself
      val res = SparkLineageUtil.customInputsResolver.findInputRelations.apply(p).toSet
      (res - p).toList
    } else {
      p.children.toList
    }
  }

  /**
   * keepFilters only chooses which leaf walker is passed on; each resulting plan is turned into a
   * DataFrame.
   */
  def extractInputDataFrames(spark: SparkSession, writeQe: QueryExecution, keepFilters: Boolean, inputDatasources: Set[DatasourceAndSchema], skipRddInputDataframes: Boolean, isUnity: Boolean): Map[String, DataFrame] = {
    extractInputPathsWithPlans(
      spark,
      writeQe,
      if (keepFilters) getLeafLogicalPlansKeepingFilters(_) else getLeafLogicalPlans(_),
      inputDatasources,
      skipRddInputDataframes,
      isUnity = isUnity
    )
      .mapValues(GarsalixSparkHacks.toDataFrame(spark, _))
  }

  def extractInputPathsWithPlans(spark: SparkSession, writeQe: QueryExecution, getInputPlansFn: LogicalPlan => Set[LogicalPlan], inputDatasources: Set[DatasourceAndSchema], skipRddInputDataframes: Boolean, isUnity: Boolean): Map[String, LogicalPlan] = {
    val rddInputPaths = RDDTrackers.listAllInputPaths

    // Datasources are matched to RDDTrackers by origPath here, while the fallback below keys on
    // qualifiedPath.
    val nonRddInputs = inputDatasources.filterNot { ds =>
      rddInputPaths.contains(ds.origDsPath.origPath)
    }
    // An empty inputDatasources also counts as only-RDD inputs, so with skipRddInputDataframes set
    // it returns an empty map.
    val onlyRddInputs = nonRddInputs.isEmpty
    logWarn(s"extractInputPathsWithPlans: out of ${inputDatasources.size} inputs found ${nonRddInputs.size} non-RDDTrackers inputs ${if (onlyRddInputs && skipRddInputDataframes) ", SKIPPING PLAN EXTRACTION"  else ""}.")
    if (onlyRddInputs && skipRddInputDataframes) {
      // skip everything, already warned
      Map.empty
    } else {
      // Streaming queries are not walked; their plans can only come from the RDDTrackers fallback.
      val resFromOrigPlan = if (StreamingUtils.isStreamingQe(writeQe)) {
        Map.empty
      } else {
        Try{
          // Without the optimizer, subqueries stay in the plan; in the other branch the assert
          // calls throw on a bad plan, and the enclosing Try catches that.
          val plan = if (isUnity){
            logInfo(s"in Databricks Unity we're currently unable to run customized analyzer, so (some of) read operation filters might not be extracted")
            GarsalixSparkHacks.removeWriteCommand(spark, writeQe).analyzed
          } else {
            val qe = GarsalixSparkHacks.removeWriteCommand(spark, writeQe)
            qe.assertAnalyzed()
            qe.assertSupported()

            // running an optimizer (in order to optimize away stuff like subqueries)
            spark.sessionState.optimizer.execute(qe.analyzed)
          }
          val allInputPlans: Set[LogicalPlan] = {
            getInputPlansFn(plan)
          }
          // Each leaf is handled in its own Try, so a failure in one sub-plan is logged and only
          // drops that leaf's paths.
          val inputPathsWithPlans: Set[(String, LogicalPlan)] = allInputPlans.flatMap { sourceInputPlan: LogicalPlan =>
            Try {
              SparkLineageUtil.deepFindPlanInputPaths(sourceInputPlan)
            }
              .recover {
                case NonFatal(ex) =>
                  logError(s"INFO - Unable to extract part of inputs for DataStats from sub-plan: ${sourceInputPlan}", ex);
                  Nil
              }
              .getOrElse(Nil)
              .collect { case (path, true) => path } // keeping only "inputs"
              .filterNot(p => skipRddInputDataframes && rddInputPaths.contains(p)) // removing RDD ones
            // for the remaining inputs:
            // 1. if not present in RDDTrackers, map to {originalPlan} (to extract stats)
            // 2. if present in  RDDTrackers, map to plan fixed from RDDTrackers (not to recompute RDDTrackers lineage twice)
              .map(path => path -> maybeFixRddInputPlan(spark, path, sourceInputPlan))
          }
          // If several leaves give the same path, only one of their plans survives, and which one
          // depends on set iteration order.
          inputPathsWithPlans.toMap
        }.recover{
          // Rethrowing inside recover leaves the Try as a Failure, so getOrElse turns any failure
          // into an empty map after logging.
          case NonFatal(ex) =>
            logError(s"failure to get datastats input plan from original plan, but will try RDDTrackers later",ex)
            throw ex
        }.getOrElse(Map.empty)
      }
      val resolvedFromPlanPaths = resFromOrigPlan.keys.toSet

      val expectedInputDsPaths = inputDatasources.map { x => x.origDsPath.qualifiedPath }.toSet
      val extraRddPlans =
        if (skipRddInputDataframes) {
          Map.empty
        } else {
          Try {
            val unresolvedPaths = expectedInputDsPaths.diff(resFromOrigPlan.keys.toSet)
            logWarn(s"Resolved these DataStats input plans from original plan for these paths (num expected=${expectedInputDsPaths.size}, num resolved from orig plan=${resolvedFromPlanPaths.size}) : resolvedFromPlan=${resolvedFromPlanPaths}")
            if (unresolvedPaths.nonEmpty) {
              logFailure(s"Still got unresolved DataStats plans for paths: ${unresolvedPaths}, trying to get ALL relevant plans from RDDTrackers")
            } else {
              logWarn(s"Have successfully resolved all plans from  ${resolvedFromPlanPaths} , still trying to get plans from RDDTrackers to overide them if any")
            }
            expectedInputDsPaths
              .toSeq // to maintain ordering
              .flatMap { path =>
                // A failure for one path becomes a Failure that toOption drops, so only that path
                // is skipped; None from RDDTrackers is dropped the same way.
                Try(RDDTrackers.getInputRddPlan(path, spark.sqlContext)).recover { case NonFatal(ex) =>
                  logError(s"unable to get RDD fallback plan for input path ${path}", ex)
                  throw ex
                }.toOption.flatten.map(path -> _)
              }
              .toMap
          }.toOption.getOrElse(Map.empty)
        }
      logWarn(s"Resolved these extra DataStats input plans from RDDTrackers (extraRddPlansCount=${extraRddPlans.keySet.size}, expectedCount=${expectedInputDsPaths.size}, totalResolvedPlanCount=${(extraRddPlans.keySet ++ resolvedFromPlanPaths).size}, num resolved from orig plan=${resolvedFromPlanPaths.size}): extraRddPlans=${extraRddPlans.keys}")
      // On the right of ++, RDDTrackers plans replace the original-plan entry for the same path.
      resFromOrigPlan ++ extraRddPlans
    }
  }

  /**
   * Either an exception or None from RDDTrackers keeps the extracted plan.
   */
  def maybeFixRddInputPlan(sparkSession: SparkSession, path: String, extractedPlan: LogicalPlan): LogicalPlan = {
    Try{
      // use the RDDTrackers plan when there is one, else keep the extracted plan
      RDDTrackers.getInputRddPlan(path, sparkSession.sqlContext)
    }.toOption.flatten.getOrElse(extractedPlan)
  }

}
