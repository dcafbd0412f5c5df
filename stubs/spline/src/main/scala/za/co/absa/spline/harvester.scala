// Stands in for the Spline agent API (za.co.absa.spline.*): only what the collector calls, written from its callers.
package za.co.absa.spline.harvester

import java.util.UUID

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{ExprId, Attribute => SparkAttribute}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.{QueryExecution, SparkPlan}
import org.apache.spark.sql.types.{ArrayType, StructType, DataType => SparkDataType}
import org.apache.spark.sql.util.QueryExecutionListener
import za.co.absa.spline.harvester.builder.OperationNodeBuilderFactory
import za.co.absa.spline.harvester.builder.dsformat.PluggableDataSourceFormatResolver
import za.co.absa.spline.harvester.builder.read.{PluggableReadCommandExtractor, ReadCommandExtractor}
import za.co.absa.spline.harvester.builder.write.{PluggableWriteCommandExtractor, WriteCommandExtractor}
import za.co.absa.spline.harvester.conf.DefaultSplineConfigurer
import za.co.absa.spline.harvester.conf.SplineConfigurer.SplineMode
import za.co.absa.spline.harvester.dispatcher.LineageDispatcher
import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
import za.co.absa.spline.harvester.iwd.IgnoredWriteDetectionStrategy
import za.co.absa.spline.harvester.plugin.registry.AutoDiscoveryPluginRegistry
import za.co.absa.spline.harvester.qualifier.HDFSPathQualifier
import za.co.absa.spline.model.{Attribute, dt}
import za.co.absa.spline.producer.model._

import scala.collection.mutable
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

object ModelConstants {
  object OperationExtras {
    val SourceType = "sourceType"
    val DestinationType = "destinationType"
  }
  object ExecutionPlanExtra {
    val AppName = "appName"
    val DataTypes = "dataTypes"
    val Attributes = "attributes"
  }
}

class HarvestingContext(val logicalPlan: LogicalPlan, val executedPlan: Option[SparkPlan], val session: SparkSession)

/** Registers the types met (nested ones included), one per Spark type and nullability. */
class DataTypeConverter {
  private val types = mutable.LinkedHashMap[UUID, dt.DataType]()

  def convert(dataType: SparkDataType, nullable: Boolean): dt.DataType = {
    val t = dataType match {
      case s: StructType => dt.Struct(s.fields.toList.map(f => dt.StructField(f.name, convert(f.dataType, f.nullable).id)), nullable)
      case a: ArrayType => dt.Array(convert(a.elementType, a.containsNull).id, nullable)
      case x => dt.Simple(x.typeName, nullable)
    }
    types.getOrElseUpdate(t.id, t)
  }

  def values: Seq[dt.DataType] = types.values.toList
}

/** Registers one attribute per Spark expression id, with its type. */
class AttributeConverter(dataTypeConverter: DataTypeConverter) {
  private val attributes = mutable.LinkedHashMap[ExprId, Attribute]()

  def convert(a: SparkAttribute): UUID = attributes.getOrElseUpdate(a.exprId,
    Attribute(UUID.randomUUID(), a.name, dataTypeConverter.convert(a.dataType, a.nullable).id)).id

  def values: Seq[Attribute] = attributes.values.toList
}

class ComponentCreatorFactory {
  val dataTypeConverter = new DataTypeConverter
  val attributeConverter = new AttributeConverter(dataTypeConverter)
}

/** A plan for a write (its reads are the external relations under the written query), None for anything else. */
class LineageHarvester(ctx: HarvestingContext, splineMode: SplineMode.SplineMode, writeCommandExtractor: WriteCommandExtractor,
                       readCommandExtractor: ReadCommandExtractor, iwdStrategy: IgnoredWriteDetectionStrategy,
                       userExtraMetadataProvider: UserExtraMetadataProvider) {
  /**
   * The ignored-write strategy and the user extra-metadata provider are accepted but never used in
   * this stub, while the real harvester asks the strategy whether a write should be ignored and
   * merges the provider's extra metadata into the plan, the event and the operations.
   */
  def harvest(result: Try[Duration]): Option[(ExecutionPlan, ExecutionEvent)] =
    if (splineMode == SplineMode.DISABLED) None
    else writeCommandExtractor.asWriteCommand(ctx.logicalPlan).map { wc =>
      val components = new ComponentCreatorFactory
      val nodes = new OperationNodeBuilderFactory(userExtraMetadataProvider, components, ctx)
      val reads = wc.query.collect(Function.unlift(readCommandExtractor.asReadCommand)).zipWithIndex
        .map { case (rc, i) => nodes.readNodeBuilder(rc, i + 1).build() }
      val write = nodes.writeNodeBuilder(wc).build().copy(childIds = reads.map(_.id))
      // The agent name and version are fixed values in this stub, where the real agent reports its
      // own name and build version.
      val plan = ExecutionPlan(UUID.randomUUID(), Operations(write, Some(reads), None),
        SystemInfo("spark", ctx.session.version), Some(AgentInfo("spline-agent-standin", "1.0.0")),
        Some(Map(ModelConstants.ExecutionPlanExtra.AppName -> ctx.session.sparkContext.appName,
          ModelConstants.ExecutionPlanExtra.DataTypes -> components.dataTypeConverter.values,
          ModelConstants.ExecutionPlanExtra.Attributes -> components.attributeConverter.values)))
      plan -> ExecutionEvent(plan.id, System.currentTimeMillis(), result.failed.toOption,
        result.toOption.map(d => Map("durationNs" -> d.toNanos)))
    }
}

class LineageHarvesterFactory(session: SparkSession, splineMode: SplineMode.SplineMode, iwdStrategy: IgnoredWriteDetectionStrategy,
                              userExtraMetadataProvider: UserExtraMetadataProvider) {
  def harvester(logicalPlan: LogicalPlan, executedPlan: Option[SparkPlan]): LineageHarvester = {
    val registry = new AutoDiscoveryPluginRegistry(new HDFSPathQualifier(session.sparkContext.hadoopConfiguration), session)
    val resolver = new PluggableDataSourceFormatResolver(registry)
    new LineageHarvester(new HarvestingContext(logicalPlan, executedPlan, session), splineMode,
      new PluggableWriteCommandExtractor(registry, resolver), new PluggableReadCommandExtractor(registry, resolver),
      iwdStrategy, userExtraMetadataProvider)
  }
}

/** Harvests each finished query and dispatches its plan and event. */
class QueryExecutionEventHandler(harvesterFactory: LineageHarvesterFactory, lineageDispatcher: LineageDispatcher) {
  def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = handle(qe, Success(durationNs.nanos))

  def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = handle(qe, Failure(exception))

  private def handle(qe: QueryExecution, result: Try[Duration]): Unit =
    harvesterFactory.harvester(qe.analyzed, Try(qe.executedPlan).toOption).harvest(result).foreach { case (plan, event) =>
      lineageDispatcher.send(plan)
      lineageDispatcher.send(event)
    }
}

object SparkLineageInitializer {
  implicit class SplineSparkSessionWrapper(session: SparkSession) {
    /** Unless disabled, hands the session's query executions to the configurer's handler. */
    def enableLineageTracking(configurer: DefaultSplineConfigurer): SparkSession = {
      // REQUIRED and BEST_EFFORT behave alike in this stub, while the real agent fails its
      // initialisation under REQUIRED when it cannot start lineage tracking.
      if (configurer.splineMode != SplineMode.DISABLED) {
        val handler = configurer.queryExecutionEventHandler
        session.listenerManager.register(new QueryExecutionListener {
          def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = handler.onSuccess(funcName, qe, durationNs)
          def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = handler.onFailure(funcName, qe, exception)
        })
      }
      session
    }
  }
}
