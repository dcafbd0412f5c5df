package org.apache.spark.sql.garsalix

import io.garsalix.sparkcollector.azure.{AzureEventHub, EhConfWrapper}
import io.garsalix.sparkcollector.catalogs.HiveInputResolver_2_2_1
import io.garsalix.sparkcollector.h2o.H2oPipelineCustomSparkInputResolver
import io.garsalix.sparkcollector.lineage.{CreateDataFrameLineage, DataFrameLineageService, DatasourceAndSchema, GarsalixHarvestingCtx, SpecificCases}
import io.garsalix.sparkcollector.lineage.plugins.{CustomSparkInputResolver, EmptyCustomSparkInputResolverTrait}
import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers
import io.garsalix.sparkcollector.rdd.RDDTrackers
import io.garsalix.sparkcollector.sparkplugins.redshift.RedshiftSchemaExtractor
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat
import org.apache.hadoop.util.StringUtils
import org.apache.spark.rdd.{HadoopRDD, NewHadoopRDD, RDD, ReliableCheckpointRDD}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.{ExternalRDD, LogicalRDD}
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelation
import org.apache.spark.sql.garsalix.h2o.H2oCustomSparkInputResolver
import org.apache.spark.sql.garsalix.sparkplugins.jdbc.JDBCRelationInputsExtractor
import org.apache.spark.sql.types.StructType

import scala.collection.mutable

/**
 * Singleton with nothing added, so the trait's own members apply unchanged.
 */
object EmptyCustomSparkInputResolver extends EmptyCustomSparkInputResolverTrait {
}

/**
 * Finds the input datasources (paths and schemas) of a plan's input relations, with Spark's own
 * relations (files, JDBC, Redshift, Kafka, RDDs, CreateDataFrame tags) and the custom resolvers.
 */
object SparkLineageUtil extends SpecificCases {

  lazy val customInputsResolver: CustomSparkInputResolver =
    H2oCustomSparkInputResolver orElse H2oPipelineCustomSparkInputResolver orElse HiveInputResolver_2_2_1 orElse ApplyInPandasCustomSparkInputResolver

  def getF[T](o: Any, fieldName: String): T = ReflectionHelpers.reflectGetField[T](o, fieldName)

  def structToAttributes(schema: StructType): Seq[AttributeReference] = schema.toAttributes

  /** Also true for an RDD marked for checkpointing whose checkpoint is not written yet. */
  def isCheckpointed(rdd: RDD[_]): Boolean = rdd.checkpointData.isDefined

  /**
   * The locations an RDD reads, walking its dependencies: Hadoop input dirs, Event Hubs, and the
   * inputs recorded for checkpointed RDDs (flag true); a checkpoint dir itself is flagged false.
   */
  def findRDDInputsPaths(rdd: RDD[_]): Seq[(String, Boolean)] = {
    val visited = mutable.Set.empty[Int]
    def inputDirs(conf: Configuration) =
      Option(conf.get(FileInputFormat.INPUT_DIR)).toSeq.flatMap(StringUtils.split(_)).map(StringUtils.unEscapeString(_) -> true)
    def walk(r: RDD[_]): Seq[(String, Boolean)] = if (!visited.add(r.id)) Nil else {
      val own = r match {
        case cp: ReliableCheckpointRDD[_] =>
          (cp.checkpointPath -> false) +: RDDTrackers.getReliableCheckpointRDDInputPaths(cp.checkpointPath, cp.sparkContext).toSeq.flatten.map(_ -> true)
        case h: HadoopRDD[_, _] => inputDirs(h.getConf)
        case h: NewHadoopRDD[_, _] => inputDirs(h.getConf)
        case other => EhConfWrapper.extractFromRdd(other).map(AzureEventHub.formatUri(_) -> true).toSeq
      }
      val recorded = if (r.isCheckpointed) RDDTrackers.getCheckpointInputPaths(r).toSeq.flatten.map(_ -> true) else Nil
      own ++ recorded ++ r.dependencies.flatMap(d => walk(d.rdd))
    }
    walk(rdd).distinct
  }

  /**
   * The input paths below `plan`, as keyed by resolveInputSchemas (flag true for real inputs).
   */
  def deepFindPlanInputPaths(plan: LogicalPlan): Seq[(String, Boolean)] =
    DataFrameLineageService.findInputRelations(plan).flatMap(relationInputPaths).distinct

  /**
   * Path -> schema attributes of one input relation, e.g. a parquet read gives its root path with
   * the relation's own attributes; a relation with no known path gets the unresolved-input path.
   */
  def resolveInputSchemas(plan: LogicalPlan)(ctx: GarsalixHarvestingCtx): Seq[Map[String, Seq[AttributeReference]]] = {
    val generic = genericInputSchemas(plan)
    val schemas = rewound(plan, generic.map(_._1)) match {
      case Some(items) => items.map {
        case x if customInputsResolver.resolveLeafNodeInputSchemas.isDefinedAt(x) => customInputsResolver.resolveLeafNodeInputSchemas(x)
        case p: LogicalPlan if p ne plan => DataFrameLineageService.findInputRelations(p).flatMap(resolveInputSchemas(_)(ctx)).flatten.toMap
        case _ => Map.empty[String, Seq[AttributeReference]]
      }
      case None if generic.nonEmpty => Seq(generic.toMap)
      case None => Seq(Map(DatasourceAndSchema.unresolvedInputDsPath(ctx.processName) -> asRefs(plan.output)))
    }
    (schemas :+ customInputsResolver.resolveExtraLeafNodeInputSchemas(plan)).filter(_.nonEmpty)
  }

  private def relationInputPaths(plan: LogicalPlan): Seq[(String, Boolean)] = {
    val generic = plan match {
      case rdd: LogicalRDD => findRDDInputsPaths(rdd.rdd)
      case rdd: ExternalRDD[_] => findRDDInputsPaths(rdd.rdd)
      case _ => genericInputSchemas(plan).map(_._1 -> true)
    }
    val paths = rewound(plan, generic.map(_._1)) match {
      case Some(items) => items.flatMap {
        case x if customInputsResolver.resolvePlanItemInputDatasourceNames.isDefinedAt(x) =>
          customInputsResolver.resolvePlanItemInputDatasourceNames(x) ++ customInputsResolver.findExtraInputPathsForLeafPlan(x)
        case p: LogicalPlan if p ne plan => deepFindPlanInputPaths(p)
        case _ => Nil
      }
      case None => generic
    }
    paths ++ customInputsResolver.findExtraInputPathsForLeafPlan(plan)
  }

  /**
   * What the custom resolvers put in place of an input relation, asked with each of its paths (an
   * empty one when it has none); None when no resolver rewinds it.
   */
  private def rewound(plan: LogicalPlan, paths: Seq[String]): Option[Seq[Any]] = {
    val rewind = customInputsResolver.rewindSource.lift
    val items = (if (paths.isEmpty) Seq("") else paths).flatMap(path => rewind((plan, path)))
    if (items.isEmpty) None else Some(items.flatten.distinct)
  }

  private def genericInputSchemas(plan: LogicalPlan): Seq[(String, Seq[AttributeReference])] = plan match {
    case lr@LogicalRelation(fs: HadoopFsRelation, _, _, _) => fs.location.rootPaths.map(_.toString -> lr.output)
    case LogicalRelation(jdbc: JDBCRelation, _, _, _) => JDBCRelationInputsExtractor.findJdbcRelationInputPathsAndSchemas(jdbc)
    case LogicalRelation(RedshiftSchemaExtractor(pathsAndSchemas), _, _, _) => pathsAndSchemas
    case StreamingDataSourceV2RelationScanSchemaExtractor(pathsAndSchemas) => pathsAndSchemas.toList
    case CreateDataFrameLineage(pathsAndSchemas) => pathsAndSchemas
    case rdd: LogicalRDD => rddInputSchemas(rdd.rdd, rdd.output)
    case rdd: ExternalRDD[_] => rddInputSchemas(rdd.rdd, rdd.output)
    case _ => Nil
  }

  /** The schema registered in RDDTrackers for each input path, else the plan's own attributes. */
  private def rddInputSchemas(rdd: RDD[_], output: Seq[Attribute]): Seq[(String, Seq[AttributeReference])] =
    findRDDInputsPaths(rdd).collect { case (path, true) =>
      // toList: the registered attributes are a view, which would mint new exprIds on every pass
      path -> RDDTrackers.getInputRDDSchema(path)(rdd.sparkContext).map(_.toList).getOrElse(asRefs(output))
    }

  private def asRefs(attrs: Seq[Attribute]): Seq[AttributeReference] = attrs.map(DataFrameLineageService.toAttributeReference)
}
