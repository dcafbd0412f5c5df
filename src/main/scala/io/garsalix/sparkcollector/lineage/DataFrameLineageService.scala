/*
 * Computes column-level lineage for a Spark logical plan. resolveLineage unwraps a write command
 * to the query plan it writes, then finds the input relations and resolves their schemas. It seeds
 * each output attribute as depending on itself, and walks the plan tree top-down. At each node it
 * computes a node-local lineage (custom resolver first, then the built-in node cases, then the
 * unsupported fallback) and substitutes that into the accumulated map, carrying a
 * StructFieldsResolver along. Lineage maps an expression id to (dependency id, DataFlow or
 * ControlFlow) pairs. Self-dependencies are then dropped except for input attributes, and the
 * custom resolver does a final cleanup.
 */
package io.garsalix.sparkcollector.lineage

import io.garsalix.sparkcollector.catalogs.HiveTableWriteCommand
import io.garsalix.sparkcollector.lineage.model.{ControlFlow, DataFlow, DataFrameLineage}
import io.garsalix.sparkcollector.lineage.model.Flow
import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers
import io.garsalix.sparkcollector.lineage.utils.CodeHelpers.TraversableReduceHelpers
import io.garsalix.sparkcollector.lineage.SeqHelpers.KeyBy
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.plans.{Inner, LeftOuter, RightOuter}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.command.CreateDataSourceTableAsSelectCommand
import org.apache.spark.sql.execution.datasources.v2.StreamingDataSourceV2Relation
import org.apache.spark.sql.execution.datasources._
import org.apache.spark.sql.execution.{ExternalRDD, LogicalRDD, QueryExecution}
import org.apache.spark.sql.garsalix.{ExternalTableConnectorWriteCmd, SparkLineageUtil}
import org.apache.spark.sql.garsalix.SparkLineageUtil.customInputsResolver
import org.apache.spark.sql.DataFrame

import scala.util.Try

object DataFrameLineageService extends SpecificCases {

  import ReflectionHelpers._

  /**
   * Entries are substrings matched against the fully qualified class name, not exact names, so
   * ".DropTable" matches any class name containing it.
   */
  val UNSUPPORTED_DDL_CMD_CLASSES = Set(
    "DropTableStatement",
    "CreateTableStatement",
    "CreateTableCommand",
    "org.apache.spark.sql.catalyst.plans.logical.Command",
    ".DropTable"
  )

  /**
   * Lineage is computed from the analyzed plan of the query execution.
   */
  def resolveLineage(queryExecution: QueryExecution)(implicit ctx: GarsalixHarvestingCtx) : DataFrameLineage = {
    resolveLineage(queryExecution.analyzed)
  }

  /**
   * Matches on substrings, so for example "a.b.DropTableStatement" is caught by the
   * "DropTableStatement" entry.
   */
  def isUnsupportedDDLCommandCls(cls: Class[_]): Boolean = {
    val clsName = cls.getName
    UNSUPPORTED_DDL_CMD_CLASSES.exists { clsFilter =>
      clsName.contains(clsFilter)
    }
  }

  /**
   * Compares exact canonical names as strings, so these Hive and Delta classes need not be on the
   * classpath, and subclasses under other names are not matched.
   */
  def isHiveExecWithQueryClass(x: LogicalPlan) = {
    val clsName = x.getClass.getCanonicalName
    Set(
      "org.apache.spark.sql.hive.execution.InsertIntoHiveTable",
      "org.apache.spark.sql.hive.execution.CreateHiveTableAsSelectCommand",
      "org.apache.spark.sql.execution.datasources.InsertIntoHadoopFsRelationCommand",
      "com.databricks.sql.transaction.tahoe.commands.WriteIntoDeltaCommand"
    ).contains(clsName)
  }

  /**
   * Reflectively reads a field named "query", giving an Option that is empty when the plan has
   * none.
   */
  def reflectMaybeGetLogicalPlanQuery(lp: LogicalPlan) = {
    ReflectionHelpers.reflectGetFieldIfExists[LogicalPlan](lp, "query")
  }

  /**
   * For all the write commands listed here, we resolve the actual input entities by traversing the command.query LogicalPlan
   */
  def writeCommandPlanExtractor: PartialFunction[LogicalPlan, LogicalPlan] = {
    // Delta merge commands are recognized by class name, their source plan is read via reflection
    case x if GarsalixCollector.isDeltaMergeIntoUpsert(x) && reflectGetFieldIfExists[LogicalPlan](x, "source").nonEmpty =>
      reflectGetFieldIfExists[LogicalPlan](x, "source").get

    case command: SaveIntoDataSourceCommand =>
      command.query

    case command: InsertIntoHadoopFsRelationCommand =>
      command.query

    case command: InsertIntoDataSourceCommand =>
      command.query

    case x if isHiveExecWithQueryClass(x) && reflectMaybeGetLogicalPlanQuery(x).nonEmpty =>
      reflectMaybeGetLogicalPlanQuery(x).get

    case command: CreateDataSourceTableAsSelectCommand =>
      command.query

    case x: org.apache.spark.sql.execution.datasources.CreateTable =>
      // A CreateTable with no query is plain DDL and is rejected rather than passed through
      // unchanged.
      x.query.getOrElse(throw new GarsalixUnsupportedCommand("CreateTable did not contain a LogicalPlan"))

    case HiveTableWriteCommand(command) =>
      command.query

    case ExternalTableConnectorWriteCmd(command) =>
      command.query()

    // Case order matters: this rejection only applies when no write-command case above has already
    // claimed the plan. Plans matching no case are outside the extractor's domain.
    case x if isUnsupportedDDLCommandCls(x.getClass) =>
      throw new GarsalixUnsupportedCommand(s"Found DropTable or another still unsupported DDL command: ${x.getClass.getCanonicalName}")
  }

  /**
   * Plans the extractor does not cover are returned unchanged. Unsupported DDL surfaces here as
   * GarsalixUnsupportedCommand. The guards, including the reflective lookups, run once in isDefinedAt
   * and again when the extractor is applied.
   */
  protected def unwrapLogicalPlan(origLogicalPlan: LogicalPlan) = {
    log.info(s"unwrapLogicalPlan got possibly output plan: $origLogicalPlan")
    origLogicalPlan match {

      case plan if writeCommandPlanExtractor.isDefinedAt(plan) =>
        writeCommandPlanExtractor(plan)

      case _ =>
        origLogicalPlan
    }
  }

  /**
   * Returns a lazy iterator, so each relation's schemas are resolved only as the caller consumes
   * it. It yields the (path, attributes) pairs of all input relations in order.
   */
  def resolveSimpleInputsSchemasIter(origLogicalPlan: LogicalPlan, ctx: GarsalixHarvestingCtx) = {
    val logicalPlan = unwrapLogicalPlan(origLogicalPlan)

    val inputRelations = findInputRelations(logicalPlan).toIterator
    inputRelations.flatMap{ lr =>
      SparkLineageUtil.resolveInputSchemas(lr)(ctx).toIterator.flatten
    }

  }

  /**
   * Copies the output attributes of the unwrapped plan as AttributeReference, keeping their exprId
   * and qualifier.
   */
  def resolveSimpleOutputSchema(origLogicalPlan: LogicalPlan) = {
    val logicalPlan = unwrapLogicalPlan(origLogicalPlan)

    logicalPlan.output.map(toAttributeReference)
  }

  /**
   * Maps each input relation to a list of maps. Each map goes from a string key (used below as the
   * column's data source) to the attributes read under it.
   */
  type InputDatasourceSchemas = Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]

  /**
   * Builds everything except the dependency edges. The lineage map is left empty, alongside maps
   * from input id to source path, input id to name, output id to name, and id to attribute.
   * resolveLineage fills in the edges later through copy.
   */
  def resolveInputsAndOutputs(origLogicalPlan: LogicalPlan, ctx: GarsalixHarvestingCtx) : (InputDatasourceSchemas, DataFrameLineage) = {
    val logicalPlan = unwrapLogicalPlan(origLogicalPlan)

    val inputRelations = findInputRelations(logicalPlan)
    logSoft(s"inputRelations:$inputRelations")

    inputRelations.foreach{rel =>
      log.info(s"inputRelation: ${rel.getClass.getCanonicalName}")
    }

    // Relations are map keys, so two equal relations collapse into one entry.
    val inputDatasourceSchemas: InputDatasourceSchemas = inputRelations.map { lr =>
      lr -> SparkLineageUtil.resolveInputSchemas(lr)(ctx).map(_.toMap)
    }.toMap

    // Counts path entries across all relations. For example, one relation with a map of 2 paths
    // plus another with a map of 1 path gives 3. The Try means any failure only affects this log
    // line.
    val numInputs = Try {
      inputDatasourceSchemas.view.flatMap(_._2.map(_.size.toLong)).reduceLeftOption(_ + _).getOrElse(0)
    }
    log.info(s"num input schemas: $numInputs")

    // Finds the largest number of attributes under any single path, or 0 when there are no inputs.
    val maxInputSchemaSize = Try {
      inputDatasourceSchemas.view.flatMap(_._2.flatMap(_.values.map(_.size)))
        .reduceLeftOption((a, b) => if (a > b) a else b).getOrElse(0)
    }
    log.info(s"largest input schema size: $maxInputSchemaSize")

    // Keyed by the numeric exprId. If an id is duplicated, toMap keeps the last name.
    val outputFieldNames: Map[Long, String] = logicalPlan.output.map(attr => attr.exprId.id -> attr.name).toMap

    val inputsSchemas: Iterable[AttributeReference] = inputDatasourceSchemas.values.flatten.flatMap(_.values).flatten

    // Takes the values of each path map (unzip._2), flattens them to attributes, and keys them by
    // id.
    val inputFieldNames: Map[Long, String] = inputDatasourceSchemas.values.flatten.flatMap(_.unzip._2.flatten).map(attr => attr.exprId.id -> attr.name).toMap

    // Maps each input attribute id to the path it was read from. If an id appears under several
    // paths, the last one iterated wins.
    val columnDataSource: Map[Long, String] = inputDatasourceSchemas.map{ case (lp, xs) =>  xs.flatten.flatMap{case (path, attrs) => attrs.map{ a =>
      a.exprId.id -> path
    }}}.flatten.toMap

    val outputSchema: Seq[AttributeReference] = logicalPlan.output.map(toAttributeReference)

    val lineageWithSchemaTransformation = new DataFrameLineage(
      Map.empty,
      columnDataSource,
      inputFieldNames,
      outputFieldNames,
      (inputsSchemas ++ outputSchema).map(expr => expr.exprId.id -> expr).toMap
    )
    inputDatasourceSchemas -> lineageWithSchemaTransformation
  }

  /**
   * Maps an expression id to its dependencies, each tagged with the kind of flow.
   */
  type Lineage = Map[Long, Seq[(Long, Flow)]]

  def resolveLineage(origLogicalPlan: LogicalPlan)(implicit ctx: GarsalixHarvestingCtx): DataFrameLineage = {

    // resolveInputsAndOutputs unwraps the original plan again, so the extractor and its reflective
    // guards run a second time.
    val rootPlan = unwrapLogicalPlan(origLogicalPlan)

    val (inputDatasourceSchemas, inputsAndOutputsInfo) = resolveInputsAndOutputs(origLogicalPlan, ctx)

    // Seed example: output id 7 starts as 7 -> [(7, DataFlow)]. The traversal then replaces 7 by
    // whatever it derives from.
    val initLineage: Lineage = rootPlan
      .output
      .map(attr => attr.exprId.id -> List((attr.exprId.id -> DataFlow: (Long, Flow))))
      .toMap

    // This resolver is updated with each node's local lineage during the walk and consulted when
    // DataFlow dependencies are substituted.
    val structFieldsResolver = StructFieldsResolver.build(rootPlan)

    // Accumulate lineage from plan tree
    val lineage: Lineage = accumulateGlobalLineage(
      rootPlan,
      initLineage,
      structsResolver = structFieldsResolver,
      inputDatasourceSchemas
    )

    // clean lineage a bit, in a tmp copy object
    //  - remove lineage cases (a => a) : stopping graph to just map output A to input A
    val inputAttrIds = inputsAndOutputsInfo.inputQualifiedNames.keySet
    // For example, 5 -> [(5,DataFlow),(3,DataFlow)] becomes 5 -> [(3,DataFlow)] unless 5 is an
    // input attribute id. The filter compares ids only, so a self ControlFlow is dropped too.
    val cleanedLineage = lineage.map { case (outAttrId, depAttrs) =>
      // we keep self-deps when both input n also output
      val bothInputAndOutput = inputAttrIds.contains(outAttrId)
      outAttrId -> depAttrs.filterNot { case (depAttrId, flow) =>
        depAttrId == outAttrId && !bothInputAndOutput
      }
    }
    // The cleaned edges replace the empty lineage map, and the custom resolver's cleanLineage
    // produces the returned value.
    customInputsResolver.cleanLineage(inputsAndOutputsInfo.copy(lineage = cleanedLineage))
  }

  /**
   * Builds a fresh AttributeReference with the same name, type, nullability, metadata, exprId and
   * qualifier.
   */
  def toAttributeReference(a: Attribute) = new AttributeReference(a.name, a.dataType, a.nullable, a.metadata)(a.exprId, a.qualifier)

  def resolveLineage(df: DataFrame)(implicit ctx: GarsalixHarvestingCtx): DataFrameLineage = resolveLineage(df.queryExecution)

  /**
   * Pre-order recursion: the node's local lineage is substituted into lineageSoFar before any
   * child is visited. Children are folded left to right, each receiving the lineage produced by
   * earlier siblings. Every child gets this node's updated struct resolver, but resolver updates
   * made inside one child do not reach its siblings.
   */
  private def accumulateGlobalLineage(
                                       planNode: LogicalPlan,
                                       lineageSoFar: Lineage,
                                       structsResolver: StructFieldsResolver = StructFieldsResolver(),
                                       schemas: InputDatasourceSchemas
                                     ): Lineage = {

    // compute lineage for current node
    val localLineage: Lineage = extractPlanLocalLineage(schemas)(planNode)
    logSoft(s"Resolved Plan for %s [${planNode.hashCode()}] is %s", planNode, localLineage)

    // make current lineage by expanding the so-far known lineage
    val (lineageWithCurrentNode: Lineage, updatedStructsResolver: StructFieldsResolver) = extendLineage(lineageSoFar, localLineage, structsResolver)

    planNode match {
      case logicalRelation: LogicalRelation =>
        logSoft(s"Logical Relation class: %s", logicalRelation.relation.getClass.getName)
      case _ => ()
    }

    // look at child nodes
    val childNodes = customInputsResolver.getChildrenNodes(planNode)
    logSoft(s"Resolving children plan nodes of %s" +
        s"\nChildren: %s\n"
      , planNode, childNodes)
    // we might need to enrich the lineage with lineage from child nodes (e.g. subqueries)
    childNodes.foldLeft(lineageWithCurrentNode) {
      case (lineageAccum, childNode) =>
        accumulateGlobalLineage(childNode, lineageAccum, updatedStructsResolver, schemas)
    }
  }

  /**
   * Covers LogicalRelation, Project, Filter, Aggregate, Join, Union and Window. Any other node
   * falls through to the next extractor in the orElse chain.
   */
  def extractSimplePlanLocalLineage(relationSchemas: InputDatasourceSchemas): PartialFunction[LogicalPlan, Lineage] = {
    // The type ascription widens the pair to (Long, Flow) so it fits Lineage's element type.
    def joinControlFlow(attr: NamedExpression) = (attr.exprId.id -> ControlFlow: (Long, Flow))

    // A pass-through entry where the attribute depends only on itself. Deeper nodes later expand
    // it if they define that id.
    def directDataFlow(attr: NamedExpression) = (attr.exprId.id -> List((attr.exprId.id -> DataFlow: (Long, Flow))))

    // Puts the attribute's own DataFlow first, followed by the ControlFlow entries from the join
    // condition.
    def joinFullFlow(attr: NamedExpression, joinControls: Seq[(Long, Flow)]) =
      (attr.exprId.id -> ((attr.exprId.id -> DataFlow: (Long, Flow)) +: joinControls))

    // helpers to visualise lineage
    def exprIdToName(exprId: Long, vs: Map[Long, NamedExpression]) = {
      // Ids missing from vs are rendered as "?#<id>".
      vs.get(exprId).map(_.toString()).getOrElse(s"?#$exprId")
    }

    def humanizeExprLineageMap(nodes: Seq[NamedExpression], lin: Lineage) = {
      val vs = nodes.keyBy(_.exprId.id)
      lin.map { case (k, vs2) =>
        exprIdToName(k, vs) -> vs2.map(v => exprIdToName(v._1, vs))
      }
    }

    {
      /** SOURCE data abstraction */
      case ds: LogicalRelation =>
        logSoft(s"Resolving NodePlan for %s [${ds.hashCode()}]", ds)
        // Map apply: the relation must have been collected by findInputRelations, otherwise this
        // throws NoSuchElementException.
        val schemaMappings = relationSchemas(ds)
        logSoft("schemaMappings is %s", schemaMappings)

        // Builds one lineage per path from ds.output and that path's attributes, then merges them
        // with mergeLineages. With no paths the result is an empty map.
        val r: Lineage = schemaMappings.flatten.map { case (path, attrs) =>
          log.debug(s"resolveNodePlan: Looping in ($path, $attrs)")
          ds.output.asDirectLineageByNameMatchLineage(attrs)
        }.reduceOrEmpty(
          Map.empty)(mergeLineages(_, _)
        )
        logSoft(s"Resolved NodePlan for %s [${ds.hashCode()}]", r)
        r

      case lp@Project(expressions, child) =>
        logSoft(s"Resolving NodePlan for %s [${lp.hashCode()}] -> list %s", lp, expressions)

        // For example, Alias(Add(a#1, b#2))#3 passes through Alias (unary) and Add (default case)
        // down to the leaves a#1 and b#2, so 3 gets their resolved references. toSeq comes from a
        // Set, so order is not preserved.
        val r: Lineage = expressions.map { expr =>
          log.debug(s"project expr: ${expr.toString()} " +
            s"     children: ${expr.children} " +
            s"children classnames: ${expr.children.map(_.getClass.getName)} " +
            s" references: ${expr.references}")
          expr.exprId.id -> resolveSubExpressionReferences(expr).toSeq
        }.toMap
        logSoft(s"Resolved NodePlan for %s [${lp.hashCode()}]", r)
        r

      case lp@Filter(condition, child) =>
        logSoft(s"Resolving NodePlan for %s [${lp.hashCode()}] -> output %s", lp, lp.output)

        // Every output column gets its own DataFlow plus a ControlFlow from each column the
        // condition references. For example, a filter on x#4 adds (4,ControlFlow) to every column.
        val r: Lineage = lp.output.map { attr =>
          attr.exprId.id -> (Seq(attr.exprId.id -> DataFlow: (Long, Flow)) ++ // attr itself
            // all fields used in the Filter will affect each field with a ControlFlow
            lp.references.toSeq.map(attr => attr.exprId.id -> ControlFlow: (Long, Flow)))
        }.toMap
        logSoft(s"Resolved NodePlan for %s [${lp.hashCode()}]", r)
        r

      case lp@Aggregate(groupingExpressions, aggregateExpressions, child) =>
        logSoft(s"Resolving NodePlan for %s [${lp.hashCode()}] -> aggregateExpressions %s", lp, aggregateExpressions)

        // Only aggregateExpressions produce entries; grouping expressions add no dependencies
        // here.
        val r: Lineage = aggregateExpressions.map { expr =>
          // FIXME what to do with "grouping" fields? they somewhere else in lineage?
          expr.exprId.id -> resolveSubExpressionReferences(expr).toSeq
        }.toMap
        logSoft(s"Resolved NodePlan for %s [${lp.hashCode()}]", r)
        r

      case lp: Join =>
        logSoft(s"Resolving NodePlan for %s [${lp.hashCode()}] -> condition %s", lp, lp.condition)

        // Splits the output by which child produced each attribute.
        val (leftAttributes, rightAttributes) = lp.output.partition(lp.left.outputSet.contains)

        val r = lp.condition match {
          case Some(joinExpr) =>
            val joinControls = joinExpr.references.toSeq.map(joinControlFlow(_))

            // Inner gives every column the condition's ControlFlow, while LeftOuter and RightOuter
            // give it only to the other side. For example, with left a#1, right b#2 and condition
            // a#1 = b#2 under LeftOuter, the result is 1 -> [(1,Data)] and 2 ->
            // [(2,Data),(1,Control),(2,Control)].
            lp.joinType match {
              case Inner =>
                lp.output.map(attr => joinFullFlow(attr, joinControls)).toMap
              case LeftOuter =>
                val leftLineage = leftAttributes.map(directDataFlow).toMap
                val rightLineage = rightAttributes.map(attr => joinFullFlow(attr, joinControls)).toMap
                leftLineage ++ rightLineage
              case RightOuter =>
                val rightLineage = rightAttributes.map(directDataFlow).toMap
                val leftLineage = leftAttributes.map(attr => joinFullFlow(attr, joinControls)).toMap
                leftLineage ++ rightLineage

              case _ => // any other join type
                lp.output.map(attr => directDataFlow(attr)).toMap
            }

          case None =>
            lp.output.map(attr => directDataFlow(attr)).toMap
        }
        logSoft(s"Resolved NodePlan for %s [${lp.hashCode()}]", r)
        r
      case lp: Union =>
        logSoft(s"Resolving NodePlan for %s [${lp.hashCode()}]", lp)
        // children are assumed to have the same output, so attributes are matched by position
        val r: Lineage = lp.output.zipWithIndex.map { case (outAttr, outAttrIdx) =>
          outAttr.exprId.id -> lp.children.flatMap { subQ =>
            val subQAttrs = subQ.output
            if (subQAttrs.size > outAttrIdx) {
              Some(subQAttrs(outAttrIdx))
            } else {
              None
            }
          }.flatMap(resolveSubExpressionReferences(_).toSeq)
        }.toMap

        // Logs the lineage with readable names instead of bare ids.
        log.warn(s"Resolved NodePlan for UNION: ${
          humanizeExprLineageMap(
            lp.children.flatMap(_.output) ++ lp.output, r)
        } \n union tree: ${lp}")
        logSoft(s"Resolved NodePlan for %s [${lp.hashCode()}]", r)
        r
      case lp: Window =>
        // Lazy, so the reflective lookup only runs if some output is a window column.
        lazy val windowExpressions = extractWindowExpressions(lp)
        logSoft(s"Resolving NodePlan for ${lp.getClass.getName}  %s [${lp.hashCode()}]", lp.toString().take(100).mkString(""))

        val r: Lineage = lp.output.map { attr =>
          // Each window column receives references from every window expression in this node, not
          // only the one producing it, and each reference is added as both DataFlow and
          // ControlFlow.
          if (lp.windowOutputSet.contains(attr)) { // This attribute is a computed window function
            // So, it will have data dependencies from all its references, attr itself
            // And also control dependencies from all its references
            attr.exprId.id -> (
              (attr.exprId.id -> DataFlow: (Long, Flow)) +:
                windowExpressions.flatMap(x => x.references).map(_.exprId.id).flatMap(a => Seq(a -> DataFlow, a -> ControlFlow)))
          } else {
            // All the rest will pass through
            attr.exprId.id -> Seq(attr.exprId.id -> DataFlow)
          }
        }.toMap
        logSoft(s"Resolved NodePlan for %s [${lp.hashCode()}]", r)
        r
    }
  }

  // the field holding the window expressions is looked up by reflection, as its name differs between Window classes
  private def extractWindowExpressions(window: Window): Seq[NamedExpression] = {
    // Uses projectList only when windowExpressions is absent, uses windowExpressions whenever
    // present, and otherwise returns an empty list.
    val windClsFields = reflectGetClassFields(window)
    if (!windClsFields.contains("windowExpressions") && windClsFields.contains("projectList")) {
      reflectGetField[Seq[NamedExpression]](window, "projectList")
    } else if (windClsFields.contains("windowExpressions")) {
      window.windowExpressions
    } else {
      Nil
    }
  }

  /**
   * Traverses all kinds of of Expression-s to detect underlying reference ids (Attribute-s) -- the data-flow sources
   * Also detects control-flow references.
   */
  private def resolveSubExpressionReferences(currExpr: Expression): Set[(Long, Flow)] = {
    // Case order matters: CaseWhen, If and an alias of a literal are matched before the generic
    // UnaryExpression case. The result is a Set, so duplicates collapse.
    currExpr match {
      case CaseWhen(branches, elseValueExpr) => resolveCaseWhenReferencedExprs(branches, elseValueExpr)
      case If(predicate: Expression, trueValue: Expression, falseValue: Expression) =>
        resolveCaseWhenReferencedExprs(Seq((predicate, trueValue)), Option(falseValue))

      case aliasedLiteral@Alias(child@Literal(value, dataType), nameWithId) => {
        log.info(s"resolveSubExpressionReferences - caught Alias#${aliasedLiteral.exprId.id}(child=$child, name=$nameWithId): $aliasedLiteral class: ${aliasedLiteral.getClass.getCanonicalName}")

        // a name of the form name#digits is only reported in the log
        val extraDeps: Set[(String, Flow)] = nameWithId.split("#").toList match {
          case name :: id :: Nil if id.forall(_.isDigit) =>
            Set(id -> DataFlow)
          case _ =>
            Set.empty
        }
        log.info(s"resolveSubExpressionReferences - caught Alias#${aliasedLiteral.exprId.id}(child=$child, name=$nameWithId): $aliasedLiteral class: ${aliasedLiteral.getClass.getCanonicalName} extraDeps: $extraDeps")

        // An aliased constant depends only on its own id, so it becomes its own source.
        Set(aliasedLiteral.exprId.id -> DataFlow)
      }
      // Unary wrappers such as a non-literal Alias or a cast are looked through to their child.
      case unaryExpression: UnaryExpression => resolveSubExpressionReferences(unaryExpression.child)
      case agg: AggregateExpression => {
        // no need to inspect exprId (resultId) as this will by definition not be a Reference
        agg.children.flatMap(resolveSubExpressionReferences).toSet

      }
      case leaf: LeafExpression => {
        log.info(s"resolveSubExpressionReferences - caught LeafExpression: $leaf class: ${leaf.getClass.getCanonicalName}")

        leaf.references.toSet.flatMap {
          attr: Attribute =>
            attr.asDataFlowToReferencesOrAttrItself
        }
      }
      // Combines the UDF's argument references with extra dependencies supplied by the custom
      // resolver.
      case udf: ScalaUDF => {
        udf.children.flatMap(resolveSubExpressionReferences).toSet ++
          customInputsResolver.getExtraScalaUdfDependencies(udf)
      }
      case default: Expression => {
        // exprId here will be the id of the expression it self in parent,
        // so we need to go a level deeper to see its dependencies in .children
        default.children.flatMap(resolveSubExpressionReferences).toSet

      }
    }
  }

  // branch conditions give control-flow dependencies, branch values and the else value give data-flow dependencies
  private def resolveCaseWhenReferencedExprs(branches: Seq[(Expression, Expression)], elseValueExpr: Option[Expression]): Set[(Long, Flow)] = {
    // For example, If(p#1 > 0, a#2, b#3) gives {(1,ControlFlow),(2,DataFlow),(3,DataFlow)}. The
    // flow comes from position, overriding whatever nested resolution reported, and an id used in
    // both a condition and a value keeps both pairs.
    val branchConditionExprs = branches.map(branch => branch._1)
    val branchValuesExprs = branches.map(branch => branch._2) ++ elseValueExpr
    val referenced: Seq[(Long, Flow)] =
      branchConditionExprs.flatMap(currExpr => resolveSubExpressionReferences(currExpr)).map {
        ref => ref._1 -> ControlFlow
      } ++
        branchValuesExprs.flatMap(currExpr => resolveSubExpressionReferences(currExpr)).map {
          ref => ref._1 -> DataFlow
        }

    referenced.toSet
  }

  /**
   * The first partial function defined for the node wins, so the custom resolver can override
   * every built-in case.
   */
  private def extractPlanLocalLineage(relationSchemas: InputDatasourceSchemas): PartialFunction[LogicalPlan, Lineage] = {
    customInputsResolver.extractPlanLocalLineage(relationSchemas) orElse
      extractSimplePlanLocalLineage(relationSchemas) orElse
      extractUnsupportedPlanLocalLineage(relationSchemas)
  }

  /**
   * Given a current plan, and its lineage so far,
   * will recompute the lineage so far, replacing the dependencies final datasource+field by datasource+field.
   * The dependency entries leading to themselves will be kept (e.g. sources and intermediary nodes)
   */
  private def extendLineage(expressionLineage: Lineage,
                    subExpressionLineage: Lineage,
                    structFieldsResolver: StructFieldsResolver = StructFieldsResolver()
                   ): (Lineage, StructFieldsResolver) = {

    // The resolver is updated with this node's lineage before the filter below consults it.
    val updatedStructResolver = structFieldsResolver.updatedWithLineage(subExpressionLineage)
    // Each DataFlow dependency d is replaced by d's node-local entries, keeping their flows, or
    // kept unchanged if this node does not define d. For example, 7 -> [(3,Data)] with local 3 ->
    // [(1,Data),(2,Control)] becomes 7 -> [(1,Data),(2,Control)], subject to the struct filter.
    val extendedLineage = for ((outerFieldId, flow) <- expressionLineage) yield {
        val dependencies: Seq[(Long, Flow)] = flow.flatMap {
          case (outerDependencyId: Long, DataFlow) =>
            // if outerDependencyId == combining_dependency_id use subDependencyId to determine struct usage:
            // if outerFieldId is used later (==> "accessed") through maybeStructAliasAttrFieldname
            subExpressionLineage
              .getOrElse(outerDependencyId, Seq(outerDependencyId -> DataFlow))
              .filter { case (subDependencyId, subDepFlow) =>
                lazy val maybeStructFieldUsedViaAlias = updatedStructResolver.maybeTransitiveStructAliasFieldname(outerFieldId, outerDependencyId)
                lazy val isNonStructDependency = maybeStructFieldUsedViaAlias.isEmpty
                lazy val subdepTransitivelyAccessedViaStructAlias: Boolean = {
                  maybeStructFieldUsedViaAlias.exists { structField =>
                    updatedStructResolver.isStructDependency(structField, outerDependencyId, subDependencyId)
                  }
                }
                (outerDependencyId == subDependencyId) || isNonStructDependency || subdepTransitivelyAccessedViaStructAlias
              }
              .distinct

          // Replacements of a ControlFlow dependency are all forced to ControlFlow. For example,
          // local 3 -> [(1,Data)] turns (3,ControlFlow) into (1,ControlFlow).
          case (outerDependencyId: Long, ControlFlow) =>
            subExpressionLineage
              .getOrElse(outerDependencyId, Seq(outerDependencyId -> ControlFlow))
              .map { case (childExprId, depFlow) =>
                // always keep control flow, also keep the dependencies leading to self
                childExprId -> ControlFlow
              }.distinct
        }
        // distinct works on whole pairs, so the same id can appear once with DataFlow and once
        // with ControlFlow.
        outerFieldId -> dependencies.distinct
    }
    extendedLineage -> updatedStructResolver
  }

  /**
   * The first matching case wins. The custom resolver goes first, then known source node types,
   * then nodes for which CreateDataFrameLineage.hasInputs holds, and finally recursion. Recursion
   * stops at a match, so a matched node's children are not searched.
   */
  def findInputRelations(lp: LogicalPlan): Seq[LogicalPlan] = {
    lp match {
      // custom resolver case
      case x if customInputsResolver.findInputRelations.isDefinedAt(x) => customInputsResolver.findInputRelations(x)
      // generic case
      case dsv1Relation: LogicalRelation => Seq(dsv1Relation)
      case streamingRelation: StreamingDataSourceV2Relation =>
        Seq(streamingRelation)
      case x: ExternalRDD[_] =>
        Seq(x)
      case x: LogicalRDD =>
        Seq(x)
      case x if x != null && CreateDataFrameLineage.hasInputs(x) =>
        Seq(x)
      case x if x.children.nonEmpty =>
        // reduce is safe here because the guard ensures at least one child; child results are
        // concatenated left to right.
        x.children.map{ c => findInputRelations(c)  }.reduce(_ ++ _)
      case _ =>
        Nil
    }
  }

}
