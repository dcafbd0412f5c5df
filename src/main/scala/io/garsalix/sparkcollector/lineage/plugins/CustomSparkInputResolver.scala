package io.garsalix.sparkcollector.lineage.plugins

import io.garsalix.sparkcollector.lineage.model.{DataFrameLineage, Flow}
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, ScalaUDF}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

trait CustomSparkInputResolver {

  type RelationSchemasT = Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]

  type ColumnLineageT = Map[Long, Seq[(Long, Flow)]]

  /**
    * returns children of a plan node.
    */

  def findCustomChildren: PartialFunction[LogicalPlan, Seq[LogicalPlan]]

  /**
   * A node matched by findCustomChildren takes its children from the plugin instead of
   * plan.children, so a plugin can hide nodes from traversal or expose extra ones.
   */
  def getChildrenNodes(plan: LogicalPlan): Seq[LogicalPlan] = {
    if (findCustomChildren.isDefinedAt(plan)) {
      findCustomChildren(plan)
    } else {
      plan.children
    }
  }

  /**
    * Return a list of logical plan nodes, that should be treated as "lineage roots"
    * (data sources), when inspecting "plan" node
    *
    */
  def findInputRelations: PartialFunction[LogicalPlan, Seq[LogicalPlan]]

  /**
    * For a logical plan node return a sequence of names, like paths
    * for file-based DS or "db.table" for tables
    *
    * In case you want to rewire whole source, for enriching lineage or for some other means,
    * check "rewindSource" handler
    *
    */
  def resolvePlanItemInputDatasourceNames: PartialFunction[Any, Seq[(String, Boolean)]]

  /**
    * In case if some leaf nodes could produce extra inputs, catch them here
    */
  def findExtraInputPathsForLeafPlan(plan: Any): Seq[(String, Boolean)] = Nil

  /**
    * For a logical plan node return a sequence of inputs
    */
  def resolveLeafNodeInputSchemas: PartialFunction[Any, Map[String, Seq[AttributeReference]]]

  /**
    * In case if some leaf nodes could produce extra input schemas, catch them here
    */
  def resolveExtraLeafNodeInputSchemas(plan: Any): Map[String, Seq[AttributeReference]] = Map.empty

  /** Gives a chance to post-process a lineage, e.g. to override its datasources.
    */
  def cleanLineage(lin: DataFrameLineage): DataFrameLineage = lin

  /** Implement this function to customize column dependencies accordingly
    */
  def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]): PartialFunction[LogicalPlan, ColumnLineageT]

  def getExtraScalaUdfDependencies(x: ScalaUDF): Set[(Long, Flow)] = Set.empty

  /**
    * Once processed the initial input relations,
    * we're giving an opportunity to use different source
    */
  def rewindSource: PartialFunction[(LogicalPlan, String), Seq[Any]]

  /**
   * Combines two resolvers. For partial functions, this resolver wins wherever it is defined and
   * other is tried only where it is not. For the extra-input hooks, both results are concatenated.
   */
  def orElse(other: CustomSparkInputResolver): CustomSparkInputResolver = {

    // Inside the anonymous class, this refers to the new instance, so calling
    // this.findCustomChildren there would recurse endlessly. The captured self refers to the outer
    // resolver.
    val self = this
    new CustomSparkInputResolver {

      override def findCustomChildren: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = self.findCustomChildren.orElse(other.findCustomChildren)

      override def findInputRelations: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = self.findInputRelations.orElse(other.findInputRelations)

      override def resolvePlanItemInputDatasourceNames: PartialFunction[Any, Seq[(String, Boolean)]] = self.resolvePlanItemInputDatasourceNames.orElse(other.resolvePlanItemInputDatasourceNames)

      override def resolveLeafNodeInputSchemas: PartialFunction[Any, Map[String, Seq[AttributeReference]]] = self.resolveLeafNodeInputSchemas.orElse(other.resolveLeafNodeInputSchemas)

      override def extractPlanLocalLineage(relationSchemas: RelationSchemasT): PartialFunction[LogicalPlan, ColumnLineageT] = self.extractPlanLocalLineage(relationSchemas).orElse(other.extractPlanLocalLineage(relationSchemas))

      override def rewindSource: PartialFunction[(LogicalPlan, String), Seq[Any]] = self.rewindSource.orElse(other.rewindSource)

      // With Map ++, a schema name returned by both resolvers keeps the value from other.
      override def resolveExtraLeafNodeInputSchemas(plan: Any): Map[String, Seq[AttributeReference]] = self.resolveExtraLeafNodeInputSchemas(plan) ++ other.resolveExtraLeafNodeInputSchemas(plan)

      override def findExtraInputPathsForLeafPlan(plan: Any): Seq[(String, Boolean)] = self.findExtraInputPathsForLeafPlan(plan) ++ other.findExtraInputPathsForLeafPlan(plan)

      override def getExtraScalaUdfDependencies(x: ScalaUDF): Set[(Long, Flow)] = self.getExtraScalaUdfDependencies(x) ++ other.getExtraScalaUdfDependencies(x)

      // other cleans first and self sees its result, which is the reverse of the partial-function
      // precedence.
      override def cleanLineage(lin: DataFrameLineage): DataFrameLineage = self.cleanLineage(other.cleanLineage(lin))
    }
  }

}

/** Empty custom resolver impl, to simplify other plugins writing.
  */
trait EmptyCustomSparkInputResolverTrait extends CustomSparkInputResolver {

  /**
   * Never defined for any input, so in an orElse chain every call falls through to the other
   * resolver.
   */
  override def findCustomChildren: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = PartialFunction.empty

  override def findInputRelations: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = PartialFunction.empty

  override def resolvePlanItemInputDatasourceNames: PartialFunction[Any, Seq[(String, Boolean)]] = PartialFunction.empty

  override def resolveLeafNodeInputSchemas: PartialFunction[Any, Map[String, Seq[AttributeReference]]] = PartialFunction.empty

  override def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]): PartialFunction[LogicalPlan, ColumnLineageT] = PartialFunction.empty

  override def rewindSource: PartialFunction[(LogicalPlan, String), Seq[Any]] = PartialFunction.empty

}
