package org.apache.spark.sql.garsalix.h2o

import io.garsalix.sparkcollector.h2o.H2oDataFrame
import io.garsalix.sparkcollector.lineage.DataFrameLineageService
import io.garsalix.sparkcollector.lineage.model.DataFlow
import io.garsalix.sparkcollector.lineage.plugins.CustomSparkInputResolver
import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.garsalix.{GarsalixH2oLogicalRelationProxy, SparkLineageUtil}
import org.apache.spark.sql.sources.{BaseRelation, TableScan}
import io.garsalix.sparkcollector.catalogs.HiveInputResolver_2_2_1._

import scala.util.Try

/**
 * Lineage rule for one H2O frame: the Spark plans feeding it, the schemas to report in its place,
 * and the output columns that hold prediction results.
 */
final case class H2oFrameResolverRule(frameId: String,
                                      customSparkInputs: Seq[LogicalPlan],
                                      dependencySchemas: Map[String, Seq[AttributeReference]],
                                      dependencyResolver: RelationSchemasT => ColumnLineageT,
                                      predictResultFields: Seq[String]
                                     )

/**
 * Rules are looked up by frame id in frameMapping; with no rule, each H2O relation is reported as
 * itself.
 */
object H2oCustomSparkInputResolver extends CustomSparkInputResolver with GarsalixLogging {

  var modelFilePaths: Set[String] = Set.empty // TODO: should not be used
  var frameMapping: Map[String, H2oFrameResolverRule] = Map.empty  // TODO: private +  add  lock on access

  override def rewindSource: PartialFunction[(LogicalPlan, String), Seq[Any]] = {
    // Only a proxy nested inside another proxy matches; the inner H2O relation is returned as the
    // source.
    case (GarsalixH2oLogicalRelationProxy(GarsalixH2oLogicalRelationProxy( _, h2oRelation)), _) => List(h2oRelation)
  }

  override def findCustomChildren: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = {
    // check if h2o lineage rule applies
    case GarsalixH2oLogicalRelationProxy(GarsalixH2oLogicalRelationProxy( _, h2oRelation)) =>
      val frameKey = getH2oRelationFrameId(h2oRelation)
      // Read the shared mapping under this object's lock; an unknown frame id adds no extra
      // children.
      val maybeRule = this.synchronized {
        frameMapping.get(frameKey)
      }
      maybeRule match {
        case Some(h2oRule) =>
          val extraH2oChildren = h2oRule.customSparkInputs
          logInfo("extraH2oChildren: " + extraH2oChildren)
          extraH2oChildren
        case None => // no rule found
          Nil
      }
  }

  override def findInputRelations: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = {
    // for h2o create lineage from the Rule if available
    case GarsalixH2oLogicalRelationProxy(GarsalixH2oLogicalRelationProxy(h2oLr, h2oRelation)) =>
      // look for h2o lineage rule
      val frameKey = getH2oRelationFrameId(h2oRelation)
      val maybeRule = this.synchronized {
        frameMapping.get(frameKey)
      }
      maybeRule match {
        case Some(h2oRule) =>
          val sparkInputsRelations: Seq[LogicalPlan] = h2oRule.customSparkInputs
            .flatMap(lp => DataFrameLineageService.findInputRelations(lp))
          // The H2O relation is appended after the rule's Spark inputs, so the frame itself still
          // counts as an input.
          sparkInputsRelations :+ h2oLr
        case None =>  // no h2o lineage rule defined
          List(h2oLr)
      }
  }

  override def resolvePlanItemInputDatasourceNames: PartialFunction[Any, Seq[(String, Boolean)]] = {
    case relation: BaseRelation with TableScan if H2oDataFrame.matchesRelation(relation) =>
      // Every schema key becomes a datasource name, each flagged true.
      resolveLeafNodeInputSchemas(relation).keys.map(path => (path,true)).toSeq
  }

  override def resolveLeafNodeInputSchemas: PartialFunction[Any, Map[String, Seq[AttributeReference]]] = {
    // override schema for H2O dataframe available and in the lineage directly
    case relation: BaseRelation with TableScan if H2oDataFrame.matchesRelation(relation) =>
      val frameKey = getH2oRelationFrameId(relation)
      val maybeRule = this.synchronized {
        frameMapping.get(frameKey)
      }
      maybeRule match {
        case Some(h2oRule) =>
          h2oRule.dependencySchemas
        case None =>
          // no lineage rule found -> report h2oframe itself
          Map(H2oDataFrame.H2O_FRAMEID_PREFIX+frameKey -> relation.schema.toAttributes)
      }
  }

  // final lineage of a logical plan - HINT: better to override sub-lineages - at leaf-level, or plan subtree level
  //   as then lineage will merge sub-results, otherwise some nodes might get shortcutted
  override def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]): PartialFunction[LogicalPlan, ColumnLineageT] = {
    case lr: LogicalRelation if H2oDataFrame.matchesRelation(lr.relation) =>
      log.info("GARSALIX: Matched LR with H2O DataFrame")
      // Collects output attributes of every non-H2O plan in relationSchemas, not only this
      // relation's direct inputs.
      val allSparkInputPlanAttributes = relationSchemas.flatMap {
        case (plan, _) =>
          plan match {
            // we skip h2o input relations, as we'd like to override them
            // NOTE: this also removes them from the outputs of a plan, BUT as we are controlling the whole subplan
            // I THINK this should be OK
            case inputLr: LogicalRelation if H2oDataFrame.matchesRelation(inputLr.relation) =>
              logInfo("Skipping H2OFrame logical relation")
              Nil
            case somethingElse => somethingElse.output.map(a => DataFrameLineageService.toAttributeReference(a))
          }
      }.toSeq
      // generate default lineage by matching column names
      val directMapping = SparkLineageUtil.SparkAttrRefHelpers(lr.output).asDirectLineageByNameMatchLineage(allSparkInputPlanAttributes)
      log.info(s"extractPlanLocalLineage Direct mapping: ${directMapping}")

      // look for h2o lineage rule
      val h2oRelation = lr.relation.asInstanceOf[BaseRelation with TableScan]
      val frameKey = getH2oRelationFrameId(h2oRelation)
      val maybeRule = this.synchronized {
        frameMapping.get(frameKey)
      }
      maybeRule match {
        case Some(h2oRule) =>
          log.info("GARSALIX: Matched LR with H2O DataFrame - found an h2o lineage rule")
          val predictFields = h2oRule.predictResultFields.toSet
          // Takes the first attribute named "data" across all dependency schemas; if there is
          // none, only the Spark inputs are dependencies.
          val modelDataAttr: Option[AttributeReference] = h2oRule.dependencySchemas.values.flatten.find(_.name == "data")
          val predictLineage = lr.output
            .filter(expr => predictFields.contains(expr.name))
            .map { outExpr =>
              SparkLineageUtil.logSoft("H2o Looping in expression %s", outExpr)
              // TODO: Better association of input 'dataFlow' e.g. predict VS actual (for the condition)
              val deps = (allSparkInputPlanAttributes ++ modelDataAttr).map { inPlanAttr =>
                log.debug(s"H2o resolveNodePlan: Looping in ${inPlanAttr}")
                inPlanAttr.exprId.id -> DataFlow
              }
              outExpr.exprId.id -> deps
            }.toMap
          // Columns that are not prediction results keep the name-matched lineage from
          // directMapping.
          SparkLineageUtil.mergeLineages(directMapping, predictLineage)
        case None => // no h2o lineage rule defined
          log.info("GARSALIX: Matched LR with H2O DataFrame - didn't find an h2o lineage rule")
          directMapping
      }
  }

  def getH2oRelationFrameId(x:BaseRelation with TableScan): String = {
    SparkLineageUtil.logSoft("getH2oRelationFrameId: trying to get H2ODataFrame ID")
    val frameKey: String = {
      // try the NEW way
      Try {
        // Reads the frame key from the scan's RDD, first by the field "frameKeyName".
        ReflectionHelpers.reflectGetField(x.buildScan(), "frameKeyName").asInstanceOf[String]
      }.recover {
        // Only IllegalStateException triggers the fallback to "frameId", which calls buildScan
        // again; any other failure, or a failure in the fallback, is rethrown by get.
        case _: IllegalStateException =>
          // try the OLD way
          ReflectionHelpers.reflectGetField[String](x.buildScan(), "frameId")
      }.get
    }
    val msg = s"getH2oRelationFrameId: H2ODataFrame RDD frameKeyName: $frameKey class: ${x.getClass.getName}"
    println(msg)
    SparkLineageUtil.logSoft(msg)
    frameKey
  }


}
