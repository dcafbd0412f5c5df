/*
 * Converts a Spline execution plan captured for a Spark write into lineage entities and data
 * statistics, and sends them through batched ingestion. Spline calls the dispatcher's send, which
 * builds a fresh writer per plan and runs store either inline or on a lineage execution context,
 * depending on the on-demand datastats mode. store merges Spline's inputs and outputs with
 * fallback plan traversal and always yields at least one input and one output. It derives
 * column-level dependencies, enqueues process and run entities into a batch copied from the
 * common-entities batch, and then starts, defers or skips the statistics callback. The harvester
 * factory decorates each Spline harvest with error handling and extra info such as the
 * QueryExecution and action name.
 */
package io.garsalix.sparkcollector.lineage

import io.garsalix.dam.model.ModelHelpers.{DataSourceHelper, LineageRunHelper, PhysicalLocationHelper, SchemaHelper, dataSourceRefHelper, schemaRefHelper}
import io.garsalix.dam.model._
import io.garsalix.sparkcollector.GarsalixSparkCollector
import io.garsalix.sparkcollector.config.remote.RemoteConfigApi
import io.garsalix.sparkcollector.datasources.{CustomPlanDatasourceInfoExtractor, DataSourceConverters, DatasourcePath, PathExclusionRule}
import io.garsalix.sparkcollector.datasources.DatasourcePath.StringOps
import io.garsalix.sparkcollector.datastats.{DataStatsLogic, DelayedStatsComputationsManager}
import io.garsalix.sparkcollector.fakedatastats.KpiDatastatsExtractor
import io.garsalix.sparkcollector.h2o.H2oPipelineCustomSparkInputResolver
import io.garsalix.sparkcollector.ingestion.streaming.StreamingDataStatsReporter
import io.garsalix.sparkcollector.ingestion.{BatchGarsalixEntitiesApiWrapper, GarsalixEntitiesApiWrapper, LineageReporter, SparkCollectorIngestionClient}
import io.garsalix.sparkcollector.lineage.DatasourceAndSchema.SchemaFields
import io.garsalix.sparkcollector.lineage.GarsalixFallbackHarvesters.{getInputDatasourcesAndSchemas, getOutputDatasourcesAndSchemas}
import io.garsalix.sparkcollector.lineage.UnknownDsType.UnknownDsType
import io.garsalix.sparkcollector.lineage.model.{ControlFlow, DataFlow, DataFrameLineage, DataLineageReportForModel, Flow}
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spark.inputs.InputDfExtractor
import io.garsalix.sparkcollector.spark.shutdown.ShutdownHandler
import io.garsalix.sparkcollector.spark.streaming.StreamingUtils
import io.garsalix.sparkcollector.sparkplugins.redshift.RedshiftWriteLineageFilter
import io.garsalix.sparkcollector.spline.SplineTypesafeWrappers.{ExecutionPlanWrappers, WriteOpWrappers}
import io.garsalix.sparkcollector.spline.{HDFSPathQualifierWithFallback, GarsalixSplineFixes, SplineDatatypeConverters, SplineInputsToGarsalixConverter}
import io.garsalix.sparkcollector.system.{CustomDatastatsSparkJobsEc, CustomEcForLineage, EnvironmentProvider, SparkCollectorActorSystem}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.{QueryExecution, SparkPlan}
import org.apache.spark.sql.execution.datasources.SaveIntoDataSourceCommand
import org.apache.spark.sql.garsalix.SparkDebugProxy.QueryExecutionDebugImplicits
import org.apache.spark.sql.garsalix.sparkplugins.jdbc.JDBCRelationInputsExtractor
import caldezo.garsalix.org.apache.commons.configuration.Configuration
import za.co.absa.spline.harvester.conf.SplineConfigurer.SplineMode.SplineMode
import za.co.absa.spline.harvester.builder.dsformat.PluggableDataSourceFormatResolver
import za.co.absa.spline.harvester.builder.read.PluggableReadCommandExtractor
import za.co.absa.spline.harvester.builder.write.PluggableWriteCommandExtractor
import za.co.absa.spline.harvester.dispatcher.LineageDispatcher
import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
import za.co.absa.spline.harvester.iwd.IgnoredWriteDetectionStrategy
import za.co.absa.spline.harvester.plugin.registry.AutoDiscoveryPluginRegistry
import za.co.absa.spline.harvester.{HarvestingContext, LineageHarvester, LineageHarvesterFactory}
import za.co.absa.spline.producer.model.{ExecutionEvent, ExecutionPlan}

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * A data source paired with its optional schema, the path it was resolved from and any read
 * options. Being a case class, two entries with equal fields collapse into one inside the Sets
 * built below.
 */
final case class DatasourceAndSchema(origDsPath: DatasourcePath,
                                     ds: DataSource,
                                     schema: Option[Schema],
                                     inputOptions: Map[String, String] = Map.empty) {

  /**
   * Enqueues the data source and then the schema into the batch held by the implicit reference. A
   * None schema enqueues nothing; map is used only for its side effect.
   */
  def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]): Unit = {
     ds.enqueToBatch
     schema.map(_.enqueToBatch)
  }

  /**
   * An absent categories option becomes an empty sequence before the lookup. The data source name
   * is used whenever the provider finds no name for the categories.
   */
  def extractLdsName(envProv: EnvironmentProvider): String = {
    envProv.getLdsNameFromLdsCategory(ds.categories.toSeq.flatten)
    .getOrElse({
       // fallback to ds.name
       ds.name
    })
  }

}

object SeqHelpers {

  /**
   * Lets a Seq be indexed by a computed key, for use in combineLists.
   */
  implicit class KeyBy[V](m: Seq[V]) {
    /**
     * Each key keeps only the first element of its group, so later duplicates are dropped: Seq(a
     * at "x", b at "x", c at "y") gives Map("x" -> a, "y" -> c).
     */
    def keyBy[KT](fn: V => KT): Map[KT, V] = {
      m.groupBy(fn).mapValues(_.head)
    }
  }

}

/**
 * The two kinds of placeholder data source. Each value's string name, exactly as written, is
 * interpolated into the placeholder path by unresolvedDsPath.
 */
object UnknownDsType extends Enumeration {
  type UnknownDsType = Value
  val INPUT_DS: Value = Value("input")
  val OUTPUT_DS: Value = Value("ouput")
}

object DatasourceAndSchema {
  type SchemaFields = Seq[FieldDef]
  /**
   * A one-field placeholder schema, used so that a data source with no known columns still gets a
   * non-empty schema.
   */
  val emptySchemaFields: SchemaFields = Seq(FieldDef("unknown", "unknown", nullable = true))

  def unresolvedDsPath(dsType: UnknownDsType, processName: String): String =
    s"in-memory-data://${processName}::unknown-${dsType}"

  def unresolvedInputDsPath(processName: String) : String = unresolvedDsPath(UnknownDsType.INPUT_DS, processName)

  /**
   * Placeholder input used when no input could be resolved. It never carries known fields, so its
   * schema is always the one-field placeholder.
   */
  def forUnresolvedInput(processName: String)(implicit
                                              normalizingPathQualifier: HDFSPathQualifierWithFallback,
                                              environmentProvider: EnvironmentProvider,
                                              unknownLocation: PhysicalLocationRef
  ): DatasourceAndSchema =
    forUnresolvedDs(UnknownDsType.INPUT_DS, processName)

  /**
   * Placeholder output. The caller may pass known fields; an empty list falls back to the
   * placeholder fields.
   */
  def forUnresolvedOutput(processName: String, maybeSchema: SchemaFields = Nil)(implicit
                                                       normalizingPathQualifier: HDFSPathQualifierWithFallback,
                                                       environmentProvider: EnvironmentProvider,
                                                       unknownLocation: PhysicalLocationRef
  ): DatasourceAndSchema =
    forUnresolvedDs(UnknownDsType.OUTPUT_DS, processName, maybeSchema)

  /**
   * Builds the placeholder path, converts it to a data source with no overrides and a description
   * naming the direction, and always attaches a schema named "schema::" plus the data source name.
   */
  private def forUnresolvedDs(dsType: UnknownDsType, processName: String, maybeSchema: SchemaFields = Nil)(implicit
                                                      normalizingPathQualifier: HDFSPathQualifierWithFallback,
                                                      environmentProvider: EnvironmentProvider,
                                                      unknownLocation: PhysicalLocationRef
  ): DatasourceAndSchema = {
    val path = unresolvedDsPath(dsType, processName)
    val dsPath = DatasourcePath(path)
    val ds = DataSourceConverters.toDataSource(dsPath, Map.empty, Some(s"unresolved Spark ${dsType}"), false)
    // An empty field list is never used for a schema; emptySchemaFields stands in for it.
    val schemaFields = if (maybeSchema.nonEmpty) maybeSchema else emptySchemaFields
    DatasourceAndSchema(
      origDsPath = dsPath,
      ds = ds,
      schema = Some(Schema(
        s"schema::${ds.name}",
        SchemaPK(
          ds,
          schemaFields
        )
      )),
      inputOptions = Map.empty
    )
  }

  /**
   * The placeholder is passed by name, so it is evaluated only when preferred is empty. The result
   * therefore always holds at least one entry.
   */
  def unresolvedIfEmpty(preferred: Set[DatasourceAndSchema], unresolved: => DatasourceAndSchema): Set[DatasourceAndSchema] = {
    if (preferred.nonEmpty) preferred else Set(unresolved)
  }

  /**
   * Merges two lists keyed by the data source's pk.location. At a shared location, path, data
   * source and options come from preferred. The schema comes from preferred only if it has one,
   * else from otherwise. Example: preferred has L with no schema and otherwise has L with schema
   * S, giving one entry at L with preferred's data source and S. Duplicates inside one list keep
   * their first element.
   */
  def combineLists(preferred: Seq[DatasourceAndSchema], otherwise: Seq[DatasourceAndSchema]): Set[DatasourceAndSchema] = {
    // local shorthand
    import io.garsalix.sparkcollector.lineage.SeqHelpers._
    val preferredByKey: Map[String, DatasourceAndSchema] = preferred.keyBy(_.ds.pk.location)
    val otherwiseByKey: Map[String, DatasourceAndSchema] = otherwise.keyBy(_.ds.pk.location)
    // Every key passed here comes from one of the two maps, so the final get always finds a value.
    @inline def getByPath(key: String) = preferredByKey.get(key).orElse(otherwiseByKey.get(key)).get
    // The union of both key sets, so a location found by only one source is kept as well.
    val dsPathSet: Set[String] = preferredByKey.keySet ++ otherwiseByKey.keySet
    dsPathSet.map { key =>
      DatasourceAndSchema(
        origDsPath = getByPath(key).origDsPath,
        ds = getByPath(key).ds,
        schema = preferredByKey.get(key).flatMap(_.schema).orElse(otherwiseByKey.get(key).flatMap(_.schema)),
        inputOptions = getByPath(key).inputOptions
      )
    }
  }
}

/**
 * Helpers that take a QueryExecution's analyzed plan and run it through the Catalyst DSL analyze
 * implicit imported above.
 */
object GarsalixSparkPlanUtils {
  import org.apache.spark.sql.catalyst.dsl.plans._

  def analyzedCleanedPlan(qe: QueryExecution) =
    qe.analyzed.analyze

  /**
   * Delegates unchanged to analyzedCleanedPlan.
   */
  def maybeAnalyzedCleanedPlan(qe: QueryExecution) = {
    analyzedCleanedPlan(qe)
  }

}

/**
 * Logs failures of asynchronous or Try-wrapped collector work instead of letting them propagate.
 * Non-fatal and fatal errors get different messages.
 */
object ReportFailures extends GarsalixLogging {
  import scala.util.control.NonFatal

  /**
   * Registers a callback on the given context that runs only if the future fails. A successful
   * future logs nothing, and the call returns at once.
   */
  def reportFailures[T](f: Future[T])(implicit executionContext: ExecutionContext): Unit = {
    f.failed.foreach {
      case NonFatal(err) => logError(s"Garsalix spark collector failed", err)
      case fatal => logError(s"Garsalix spark collector failed with FATAL error", fatal)
    }
  }

  /**
   * Logs a Failure and returns the same Try, so callers can wrap an expression and keep using its
   * value.
   */
  def reportFailures[T](f: scala.util.Try[T]): scala.util.Try[T] = {
    f.failed.foreach {
      case NonFatal(err) => logError(s"Garsalix spark collector failed", err)
      case fatal => logError(s"Garsalix spark collector failed with FATAL error", fatal)
    }
    f
  }

}

/**
 * Spline's dispatcher entry point. Constructing it creates the ingestion client, environment
 * provider and common-entities batch, and schedules shutdown. The vals initialise in declaration
 * order, and each one below depends on the ones above it.
 */
class GarsalixLineageDispatcher(val configuration : Configuration,
                             spark: SparkSession) extends LineageDispatcher with GarsalixLogging {

  /**
   * The client factory returns a pair, and only the API wrapper is kept. Being implicit, it is the
   * wrapper each new writer receives.
   */
  implicit val apiWrapper: GarsalixEntitiesApiWrapper = {
    val (_, awrapper) = SparkCollectorIngestionClient.create(configuration)
    awrapper
  }

  /**
   * Batch container that enqueueCommonEntities fills just below.
   */
  val commonEntitiesApiBatch = apiWrapper.toBatchContainer

  val environmentProvider_ = EnvironmentProvider.create(configuration, commonEntitiesApiBatch, spark.conf)

  /**
   * Enqueues the shared entities into the common batch and keeps the returned physical location.
   */
  val unknownLocation: io.garsalix.dam.model.PhysicalLocation = LineageReporter.enqueueCommonEntities(commonEntitiesApiBatch, environmentProvider_)

  val onDemandDatastatsMode: Boolean = environmentProvider_.unityOnDemandDatastatsMode
  /**
   * Delayed lineage needs both flags; without on-demand datastats mode it is always false.
   */
  val unityDelayLineage: Boolean = onDemandDatastatsMode && environmentProvider_.unityDelayedLineageMode

  // EC used to run spark jobs for the DS stats: the global EC in on-demand mode, a dedicated one otherwise
  def datastatsSparkJobsEc: scala.concurrent.ExecutionContext = {
    // In on-demand mode stats queries are awaited by the caller, so the shared global context is
    // enough. Otherwise a dedicated pool keeps stats jobs off the lineage context. Being a def,
    // this is re-evaluated on each call.
    val awaitExecQueriesInMainThread = onDemandDatastatsMode
    if (awaitExecQueriesInMainThread) {
      scala.concurrent.ExecutionContext.global
    } else {
      CustomDatastatsSparkJobsEc.datastatsSparkJobsEc
    }
  }

  // Initialize remote conf if enabled
  implicit val remoteConfigApi: Option[RemoteConfigApi] = {
    if (environmentProvider_.remoteConfEnabled) {
      SparkCollectorIngestionClient.createRemoteConfApi(environmentProvider_)
    } else None
  }

  // register shutdown for own actor system
  ShutdownHandler.scheduleActorShutdownOnSparkAppExit(
    spark,
    30.seconds,
    environmentProvider_.shutdownTimeoutSeconds.seconds
  )

  /**
   * Works out whether statistics apply, then produces the lineage report either synchronously or
   * in a future. The returned identifier is a fresh random UUID wrapped in literal double quotes,
   * unrelated to the report.
   */
  override def send(executionPlan: ExecutionPlan): String = {

    val dataStatsSupported =
      // A streaming query execution turns statistics off for this plan, while its lineage is still
      // sent.
      if (StreamingUtils.isStreamingQe(executionPlan.getQueryExecution)) {
        logInfo("Skipping computation of datastats for a SparkStreaming job (not supported)")
        false
      } else true

    // A new writer per plan, so no per-plan state is shared between calls.
    def sendLineage(executionPlan: ExecutionPlan, dataStatsSupported: Boolean): scala.util.Try[DataLineageReportForModel] = {
      val writer = new GarsalixDataLineageWriter(configuration)
      writer.store(spark,
        executionPlan,
        dataStatsSupported = dataStatsSupported,
        lineageEc = lineageEc,
        datastatsSparkJobsEc = datastatsSparkJobsEc)
    }

    // On-demand mode runs on the calling thread. The Try is logged if failed and then discarded.
    if (onDemandDatastatsMode) {
      ReportFailures.reportFailures(sendLineage(executionPlan, dataStatsSupported))
    } else {
      // The future runs on lineageEc, so lineage work never queues behind statistics jobs.
      val f = {
        Future {
          sendLineage(executionPlan, dataStatsSupported)
        }(lineageEc) // NOTE: using our custom EC! NOT the same which is used for datastats
      }
      reportFailures(f)(lineageEc)
      // Registers the future with the collector's actor system under a descriptive label, so it
      // can be awaited.
      SparkCollectorActorSystem.registerFutureToAwait(f, s"extract lineage and compute starts - sendLineage")
    }

    "\""+UUID.randomUUID()+"\""

  }

  /**
   * The global context in on-demand mode. Otherwise KSU_LINEAGE_OLD_EC set to "true" in any letter
   * case selects the API wrapper's context, and anything else selects the dedicated lineage pool.
   */
  def lineageEc: ExecutionContext = {
    if (onDemandDatastatsMode) {
        scala.concurrent.ExecutionContext.global
    } else {
        if (sys.env.get("KSU_LINEAGE_OLD_EC").exists(_.toLowerCase == "true")) {
          apiWrapper.executionContext
        } else {
          // own EC
          CustomEcForLineage.lineageEc
        }
    }
  }

  /**
   * Thin instance-level alias that passes the context explicitly to ReportFailures.
   */
  def reportFailures[T](f: Future[T])(ec: ExecutionContext): Unit = ReportFailures.reportFailures(f)(ec)

  /**
   * Execution events are ignored; only execution plans produce lineage.
   */
  override def send(event: ExecutionEvent): Unit = {
  }

  /**
   * Synchronous variant that returns the report to the caller. With reportBatch false the main
   * entities are not sent. reportDataStatsBatchAlone defaults to true, so statistics still report
   * because store ORs the two flags. Column lineage is switched off on this path, which also
   * selects the toPandas branches in store.
   */
  def retrieveVirtualDsLineageReport(executionPlan: ExecutionPlan,
                                     outputStatsEnabled: Boolean = true,
                                     reportDataStatsBatchAlone: Boolean = true): scala.util.Try[DataLineageReportForModel] = {
    logInfo(s"Garsalix is harvesting retrieveVirtualDsLineageReport input plan")
    val writer = new GarsalixDataLineageWriter(configuration)
    val t = writer.store(spark,
      executionPlan,
      reportBatch=false,
      reportDataStatsBatchAlone=reportDataStatsBatchAlone,
      outputStatsEnabled=outputStatsEnabled,
      disableColumnLineageForToPandas = true,
      lineageEc = lineageEc,
      datastatsSparkJobsEc = datastatsSparkJobsEc)
    ReportFailures.reportFailures(t)
    t
  }
}

/**
 * String keys for the extra-info map that the harvester attaches to each execution plan.
 */
object ExtraInfoKeys {
  val AppName = "AppName"
  val AppId = "AppId"
  val LogicalPlan = "LogicalPlan"
  val AttributeLineage = "AttributeLineage"
  /**
   * Lookups must use the stored string "QueryExecution", which differs from the member name.
   */
  val SparkQueryExecution = "QueryExecution"
  val QeFuncName = "funcName"
}

/**
 * Decides, from the Spark action name and query execution, which writes produce lineage.
 */
object GarsalixCollector {

  val DELTA_WEIRD_LOW_LEVEL_WRITE = "deltaTransactionalWrite"
  val FUNC_COMMAND = "command"

  /**
   * Action names that produce lineage outside streaming, apart from the low-level Delta write,
   * which isSupported admits only for streaming.
   */
  private val SUPPORTED_FUNC_NAMES = {
    Set(
      "train",
      "h2o_model_save",
      "save", "create", "replace",
      DELTA_WEIRD_LOW_LEVEL_WRITE
    )
  }

  /**
   * Compared against the exact runtime class name, so subclasses of these commands do not match.
   */
  private val DELTA_UPSERT_CLS = Set(
    "org.apache.spark.sql.delta.commands.MergeIntoCommand",
    "com.databricks.sql.transaction.tahoe.commands.MergeIntoCommandEdge"
  )

  def isDeltaMergeIntoUpsert(lp : LogicalPlan): Boolean = {
    DELTA_UPSERT_CLS.contains(lp.getClass.getName)
  }
  
  /**
   * Traced cases: "command" whose plan is the Redshift temp-dir writer gives false. A "command"
   * over SaveIntoDataSourceCommand or a Delta merge gives true. An unlisted name like "collect"
   * outside streaming gives false. "deltaTransactionalWrite" outside streaming gives false. A
   * streaming execution returns true for every name other than the temp-dir writer command.
   */
  def isSupported(funcName: String, qe: QueryExecution): Boolean = {
    val isCommand = FUNC_COMMAND == funcName
    // Checked first, so a temp-dir writer command is rejected even when it is also a
    // SaveIntoDataSourceCommand.
    if (isCommand && RedshiftWriteLineageFilter.isRedshiftTempDirWriterCmd(funcName, qe)) {
      false
    } else {
      // A generic command is accepted only for these two plan shapes; any other command falls
      // through to the name check.
      if (isCommand && qe.logical.isInstanceOf[SaveIntoDataSourceCommand]) {
        true
      } else if (isCommand && isDeltaMergeIntoUpsert(qe.logical)) {
        true
      } else if (!SUPPORTED_FUNC_NAMES.contains(funcName) && !StreamingUtils.isStreamingQe(qe)) { // a micro-batch comes under its sink's action name
        false 
      } else {
        if ((DELTA_WEIRD_LOW_LEVEL_WRITE == funcName) && !StreamingUtils.isStreamingQe(qe)) {
          // low-level delta writes are only tracked for streaming
          false
        } else {
          true
        }
      }
    }
  }

}

/**
 * Spline harvester factory whose plugin registry and read, write and format extractors are built
 * once per factory and shared by every harvester it creates.
 */
class GarsalixLineageHarvesterFactory(session: SparkSession, splineMode: SplineMode, iwdStrategy: IgnoredWriteDetectionStrategy, userExtraMetadataProvider: UserExtraMetadataProvider)
  extends LineageHarvesterFactory(session, splineMode, iwdStrategy, userExtraMetadataProvider) with GarsalixLogging {

  private val pathQualifier = new HDFSPathQualifierWithFallback(session.sparkContext.hadoopConfiguration)
  private val pluginRegistry = new AutoDiscoveryPluginRegistry(pathQualifier, session)
  private val dataSourceFormatResolver = new PluggableDataSourceFormatResolver(pluginRegistry)
  private val writeCommandExtractor = new PluggableWriteCommandExtractor(pluginRegistry, dataSourceFormatResolver)
  private val readCommandExtractor = new PluggableReadCommandExtractor(pluginRegistry, dataSourceFormatResolver)

  /**
   * The inherited entry point always throws. Harvesters must come from the four-argument overload,
   * which also needs the QueryExecution and action name.
   */
  override def harvester(logicalPlan: LogicalPlan, executedPlan: Option[SparkPlan]): LineageHarvester = {
    throw new UnsupportedOperationException("should use Garsalix implementation instead")
  }

  /**
   * The harvester's context uses the analyzed plan. Its harvest runs Spline's own harvest and
   * hands the outcome to the error-handling fixes, which decide the final result. It then merges
   * the extra info into the plan.
   */
  def harvester(qe: QueryExecution, executedPlan: Option[SparkPlan], session: SparkSession, funcName: String): LineageHarvester = {
    val ctx = new HarvestingContext(qe.analyzed, executedPlan, session)
    new LineageHarvester(ctx, splineMode, writeCommandExtractor, readCommandExtractor, iwdStrategy, userExtraMetadataProvider) {
      override def harvest(resultDuration: Try[Duration]): Option[(ExecutionPlan, ExecutionEvent)] = {
        logInfo(s"Harvesting... for (funcName=$funcName)")

        // Catching here lets the fixes inspect a Spline failure instead of the exception escaping
        // before they run.
        val splineResult: Try[Option[(ExecutionPlan, ExecutionEvent)]] = Try(super.harvest(resultDuration))
        val splineHarvestResult: Option[(ExecutionPlan, ExecutionEvent)] = {
          new GarsalixSplineFixes(ctx, splineMode, writeCommandExtractor, readCommandExtractor, iwdStrategy, userExtraMetadataProvider).handleSplineErrors(splineResult, qe, funcName)
        }

        val result = splineHarvestResult.map {
          case (plan: ExecutionPlan, event: ExecutionEvent) =>
            // The event is kept as is; only the plan gains app name, app id, the QueryExecution
            // object and the action name.
            plan.withMoreExtraInfo(garsalixExtraInfo(session, qe, funcName)) -> event
        }
        logInfo(s"First Harvesting stage done... Harvesting lib status: (no error: ${splineResult.isSuccess}, did original spline return a result: ${splineResult.map(_.isDefined).getOrElse(false)})")
        result
      }
    }
  }
  private def garsalixExtraInfo(session: SparkSession, qe: QueryExecution, funcName: String): Map[String, Any] = {
    Map(
      ExtraInfoKeys.AppName -> session.sparkContext.appName,
      ExtraInfoKeys.AppId -> session.sparkContext.applicationId,
      ExtraInfoKeys.SparkQueryExecution -> qe,
      ExtraInfoKeys.QeFuncName -> funcName
    )
  }
}

/**
 * Fallback physical location named "unknown", whose two numeric fields both use the same
 * placeholder constant.
 */
object DefaultEntities {
  val dummyDouble: Double = 123456789.12345679
  val unknownLocation = PhysicalLocation("unknown", dummyDouble, dummyDouble, PhysicalLocationPK("unknown", "unknown"))
}

/**
 * Turns one execution plan into lineage entities and statistics. The implicit API wrapper provides
 * the batch containers, and the remote configuration is passed on to statistics computation.
 */
class GarsalixDataLineageWriter(configuration : Configuration)
                                (implicit apiWrapper: GarsalixEntitiesApiWrapper,
                                 remoteConfigApi: Option[RemoteConfigApi])
  extends GarsalixLogging with SplineDatatypeConverters {

  /**
   * Each writer has its own common batch, which store fills and then copies.
   */
  val commonEntitiesApiBatch: BatchGarsalixEntitiesApiWrapper = apiWrapper.toBatchContainer

  /**
   * The whole body is wrapped in Try, so any exception, such as a missing column name during
   * lineage mapping, yields a Failure rather than propagating. reportBatch controls sending the
   * main entities, reportDataStatsBatchAlone can still let statistics report without it, and the
   * two contexts are passed in by the dispatcher.
   */
  def store(spark: SparkSession,
            lineage: ExecutionPlan,
            reportBatch: Boolean = true,
            reportDataStatsBatchAlone: Boolean = false,
            outputStatsEnabled: Boolean = true,
            dataStatsSupported: Boolean = true,
            disableColumnLineageForToPandas : Boolean = false,
            lineageEc: ExecutionContext,
            datastatsSparkJobsEc: ExecutionContext): Try[DataLineageReportForModel] = Try {

    val qe: QueryExecution = lineage.getQueryExecution

    // Enqueuing common entities has to happen before mainEntitiesBatch is taken from the common
    // batch, so that batch starts with them.
    implicit val environnementProvider: EnvironmentProvider = EnvironmentProvider.create(configuration, commonEntitiesApiBatch, spark.conf)
    val unknownLocation = LineageReporter.enqueueCommonEntities(commonEntitiesApiBatch, environnementProvider)
    implicit val unknownLocationRef: PhysicalLocationRef = unknownLocation.toRef

    val mainEntitiesBatch = commonEntitiesApiBatch.mkCopy()

    val funcName = lineage.getFuncName

    val logicalPlan = qe.logical

    val processName: String = LineageReporter.getApplicationName(spark, environnementProvider)

    // Implicit context carrying the process name for the fallback harvesters.
    implicit val harvestingCtx: GarsalixHarvestingCtx = GarsalixHarvestingCtx(processName)
    // column-level lineage is skipped when disabled by config or for toPandas
    val attributeLineage =
      if (!environnementProvider.isColumnLineageDisabled && !disableColumnLineageForToPandas) {
        lineage.getAttributeLineage
      } else {
        None
      }

    val dataTypes = lineage.getDataTypes
    val attributes = lineage.getAttributes

    logInfo(s"Processing Garsalix query execution for (funcName=$funcName)...")

    // Implicit qualifier used by the fallback harvesters and the placeholder builders for path
    // normalisation.
    implicit val hdfsPathQualifier: HDFSPathQualifierWithFallback = new HDFSPathQualifierWithFallback(spark.sparkContext.hadoopConfiguration)

    // Inputs && output via Spline
    val inputDsOverrides = CustomPlanDatasourceInfoExtractor.getInputDatasourceInfoOverrides(spark, qe, environnementProvider)
    val outputDsOverride = CustomPlanDatasourceInfoExtractor.getOutputDatasourceInfoOverrides(spark, qe)

    logWarn(s"inputDatasourceOverrides: $inputDsOverrides")
    logWarn(s"outputDatasourceOverride: $outputDsOverride")

    // Spline data types and attributes indexed by id string; implicit for the input conversion and
    // schema conversion below.
    implicit val datatypeMap = dataTypes.map(x => x.id.toString -> x).toMap
    implicit val attributeMap = attributes.map(x => x.id.toString -> x).toMap

    // ( Input datasource -> path )
    val splineInputsInfo: Seq[DatasourceAndSchema] = SplineInputsToGarsalixConverter.extractSplineInputs(lineage, inputDsOverrides)

    def isJdbcPostgres(ds: DatasourceAndSchema): Boolean = {
      JDBCRelationInputsExtractor.isPostgresUri(ds.origDsPath.origPath)
    }

    /**
     * Garsalix's own plan traversal is always used when Spline found a JDBC Postgres input
     */
    lazy val splineHasJdbcPostgresInputs = splineInputsInfo.exists(isJdbcPostgres)

    // ( Output datasource -> path )
    val maybeSplineWriteOp = GarsalixSplineFixes.maybeWriteOp(lineage)
    // At most one output, taken from Spline's write operation. An override is applied only when
    // one exists for this plan.
    val splineOutputs: Option[DatasourceAndSchema] = maybeSplineWriteOp.map { writeOp =>
      val dsPath: DatasourcePath = writeOp.outputSource.toDsPath
      val outputDs = DataSourceConverters.toDataSource(dsPath, outputDsOverride.map(o => writeOp.outputSource -> o ).toMap, writeOp.getDestinationType)
      val schema = writeOp.getSchema.map(schemaFields => {
        // Only the first maxSchemaSize fields are kept; with a limit of 100 and 250 columns, the
        // schema holds 100.
        convertToGarsalixSchema(outputDs, schemaFields.take(environnementProvider.maxSchemaSize))
      }).orElse(Some(Schema(s"schema::${outputDs.name}", SchemaPK(outputDs, DatasourceAndSchema.emptySchemaFields)))) // schema unknown to Spline
      DatasourceAndSchema(dsPath, outputDs, schema, Map.empty)
    }

    lazy val hasCustomLineagesRegistered = CreateDataFrameLineage.hasCustomLineages

    // Garsalix fallback inputs harvesting only when Spline found no inputs, or for Postgres, custom lineages or h2o models
    val inputsInfo = if (splineInputsInfo.isEmpty ||
      splineHasJdbcPostgresInputs ||
      hasCustomLineagesRegistered ||
      H2oPipelineCustomSparkInputResolver.fetchAllRegisteredModels().nonEmpty
    ) {
      getInputDatasourcesAndSchemas(logicalPlan, inputDsOverrides, disableColumnLineageForToPandas)
    } else {
      Seq.empty
    }

    // Lazy; forced only when Spline already had Postgres inputs.
    lazy val garsalixHasPostgresInputs = inputsInfo.exists(isJdbcPostgres)

    // when both found JDBC Postgres inputs, the Garsalix ones are used for them
    val splineInputsRedacted = if (splineHasJdbcPostgresInputs && garsalixHasPostgresInputs) {
      splineInputsInfo.filterNot(isJdbcPostgres)
    } else splineInputsInfo

    // Lazy, and paired with the by-name parameter of unresolvedIfEmpty, so the placeholder is
    // built only when both lists are empty.
    lazy val unresolvedInput = DatasourceAndSchema.forUnresolvedInput(processName)
    // Spline inputs are passed as preferred, so they win over Garsalix ones at the same location. If
    // both lists are empty, a single unresolved input placeholder is reported instead.
    val combinedInputs: Set[DatasourceAndSchema] = DatasourceAndSchema.unresolvedIfEmpty(
      DatasourceAndSchema.combineLists(splineInputsRedacted, inputsInfo),
      unresolvedInput
    )
    val inputSchemas = combinedInputs.flatMap(_.schema).toList

    // Fallback output harvesting runs only when Spline gave no write operation, and receives the
    // input schemas it may reuse.
    val garsalixFallbackOutputs = if (splineOutputs.isEmpty) {
      getOutputDatasourcesAndSchemas(logicalPlan, inputSchemas, outputDsOverride, processName)
    } else {
      None
    }
    lazy val unresolvedOutput = DatasourceAndSchema.forUnresolvedOutput(processName)
    // Never empty: a placeholder output is substituted when neither source yields one.
    val outputs = DatasourceAndSchema.unresolvedIfEmpty(
      DatasourceAndSchema.combineLists(splineOutputs.toSeq, garsalixFallbackOutputs.toSeq),
      unresolvedOutput
    )
    val outputSchemas = outputs.flatMap(_.schema).toList

    val dataFrameLineage = attributeLineage.getOrElse(DataFrameLineage.empty)
    logInfo(
      s"""dataFrameLineage:
         |$dataFrameLineage""".stripMargin)

    // TODO - currently DataFrameLineageService.resolveLineage assumes just one output,
    // and that all inputs are registered to it
    if (splineOutputs.toList.size > 1) {
      logInfo(
        s"""Current Data flow using `DataFrameLineageService.resolveLineage` will always assume one output/write, while this $logicalPlan has $splineOutputs output datasources and $outputSchemas schemas""")
    }
    // just pick an arbitrary one as output of write operation
    // TODO: handle multiple outputs
    val outputDatasource = outputs.head
    // Every output carries a schema (a placeholder one when it is unknown).
    val outputSchema = outputSchemas.head

    // Every input and output indexed by normalized path, so column-lineage paths written in
    // different styles still resolve to the same entry.
    val datasourceLocationMap: Map[String, DatasourceAndSchema] = (outputs ++ combinedInputs).map(x => x.origDsPath.normalizedPath -> x).toMap

    val lineageWarnings: Seq[String] = Seq.empty

    /**
     * Column mappings (output column -> input columns) per input schema, for the given flow type
     */
    def preps(flow: Flow):Map[Schema, Map[String, List[String]]] = {
      dataFrameLineage.columnLineage.toList.flatMap {
        case (outputAttrId, inputAttrIdFlows) =>
          // Map apply, so an output attribute without a qualified name throws, which turns store's
          // result into a Failure.
          val outputColumnName = dataFrameLineage.outputQualifiedNames(outputAttrId)
          val inputAttrIds = inputAttrIdFlows.collect {
            // The backticks match against the flow argument's value rather than binding a new
            // variable.
            case (inputAttrId, `flow`) => inputAttrId
          }
          val inputSchemaToColumnNames = inputAttrIds.map({inputAttrId =>
            val maybeInputColumnName = dataFrameLineage.inputQualifiedNames.get(inputAttrId)
            val maybeInputDsPath = dataFrameLineage.columnDataSource.get(inputAttrId)
            // we have style of paths with hdfs:// hdfs:/ and simple ones
            val maybeInputDs = maybeInputDsPath.flatMap(inputDsPath => datasourceLocationMap.get(inputDsPath.toDsPath.normalizedPath))
            val maybeInputSchema = maybeInputDs.flatMap(_.schema)
            maybeInputColumnName.flatMap(inputColumnName => maybeInputSchema.map(inputSchema => inputSchema -> inputColumnName))
          }).collect{ case Some(x) => x }.groupBy(_._1).mapValues(_.map(_._2))

          inputSchemaToColumnNames.map{ case (inputSchema, inputNames) => inputSchema -> inputNames.map(n => (outputColumnName, n) )  }
      }.groupBy(_._1).mapValues(_.flatMap(_._2)).toList
        .map{case (inputSchema, outputToInputs) => inputSchema -> outputToInputs.groupBy(_._1).mapValues(_.map(_._2)) }
        .toMap
    }

    val dataFlowPreps: Map[Schema, Map[String, List[String]]] = preps(DataFlow)
    val controlFlowPreps: Map[Schema, Map[String, List[String]]] = preps(ControlFlow)

    log.trace(
      s"""dataFlowPreps:
         |$dataFlowPreps""".stripMargin)
    log.trace(
      s"""controlFlowPreps:
         |$controlFlowPreps""".stripMargin)

    // One dependency per input schema, each pointing at the single chosen output schema. The
    // column maps are None for an input schema with no column lineage of that flow type.
    val dataFlow: Seq[SchemaLineageDependencyDef] = inputSchemas.flatMap(i =>
      List(outputSchema).map(o =>
        SchemaLineageDependencyDef(
          fromSchemaRef = i,
          toSchemaRef = o,
          columnDataDependencies = dataFlowPreps.get(i),
          columnControlDependencies = controlFlowPreps.get(i)
        )))

    log.trace(
      s"""dataFlow:
         |$dataFlow""".stripMargin)

    if (lineageWarnings.nonEmpty) {
      logWarn(s"There might be some issues with lineage for output DS=${outputDatasource.ds.pk.location}. See warnings below." +
        s" Query Plan:\n${qe.toKsuFormattedDebugString}"
      )
      lineageWarnings.foreach(w => logWarn(w))
    }

    // Follows Spline's append flag; without a write operation the run is treated as an append.
    val isAppend = maybeSplineWriteOp match {
      case Some(writeOp) => writeOp.append
      case _ => true
    }

    // register the whole "process" = "lineage"
    val (process, processRun, processLineage, lineageRun) = LineageReporter.reportLineageToIngestion(
      combinedInputs,
      outputs,
      dataFlow,
      spark,
      isAppend
    )(environnementProvider, mainEntitiesBatch.Implicits.implicitBatchItemsCont)

    // Register stream listener that will report DataStats on each batch completed event
    StreamingDataStatsReporter.registerStreamLineage(qe, DataLineageReportForModel(
      processLineage = processLineage,
      lineageRun = lineageRun,
      outputDatasource = outputDatasource.ds,
      outputSchema = outputSchema,
      processRun = processRun,
      dependentEventsBatch = mainEntitiesBatch,
      datastatsFuture = None
    ))

    // Taken after the lineage entities are enqueued and before the main batch is reported;
    // statistics are added to this batch.
    val baseBatchToUseWithDatastats = mainEntitiesBatch.mkCopy()

    // With reportBatch false nothing is sent and an already-completed future stands in.
    val reportMainEntitiesFuture = if (reportBatch) {
      mainEntitiesBatch.reportToGarsalixAndLogErrorNonBlocking()
    } else Future.successful({})

    // register LDS names of all inputs and outputs
    (combinedInputs ++ outputs)
      .map(_.extractLdsName(environnementProvider))
      .foreach(ldsName => GarsalixSparkCollector.registerLdsName(spark, ldsName))
    logInfo(s"Main Garsalix entities sent for reporting")

    // True outside on-demand mode, and always true on the toPandas path. Only on-demand mode
    // without toPandas defers extraction into the callback.
    val extractDfsInMainThread = !environnementProvider.unityOnDemandDatastatsMode || disableColumnLineageForToPandas

    // Returns nothing when statistics are unsupported (streaming), so no input DataFrames are
    // built for them.
    def getInputDfs(): Seq[(DatasourceAndSchema, Option[DataFrame])] = {
      if (!dataStatsSupported) {
        Seq.empty
      } else {
        InputDfExtractor.maybeGetInputDfs(
          spark,
          qe,
          combinedInputs,
          dataFrameLineage,
          environnementProvider,
          outputDatasource.origDsPath.sanitizedQualifiedPath
        )(hdfsPathQualifier, environnementProvider)
      }
    }

    // input DFs precomputed in the calling thread
    val nonUnityPrecomputedInputDfs: Seq[(DatasourceAndSchema, Option[DataFrame])] =
      if (extractDfsInMainThread) getInputDfs() else Seq.empty

    // The statistics step, parameterised by the context for its Spark jobs. It can run inline, in
    // a future, or later through the delayed-stats manager.
    val statsCallback: ExecutionContext => Unit = { newStatsEc: ExecutionContext =>
      // Lazy, so deferred extraction happens only when the callback first needs the DataFrames.
      lazy val inputDfs = {
        if (extractDfsInMainThread) nonUnityPrecomputedInputDfs
        else {
          getInputDfs()
        }
      }
      logInfo(s"DataStats callback for output ${outputDatasource.origDsPath.toString} - Extracting input DataFrames...", logStdout = true)

      // Diagnostic row counts per extracted input, indexed from 0. Each count is wrapped in Try,
      // so a failing count is logged as a Failure instead of stopping the loop.
      if (environnementProvider.inputDatastatsFetchRowCounts) {
        {
          val totalInputCount = inputDfs.size
          logWarn(s"Fetching row counts for extracted DataStats input DataFrames in lineage of output ${outputDatasource.origDsPath.qualifiedPath} (resolvedInputCount=$totalInputCount, expectedInputs: ${combinedInputs.size})")
          inputDfs.zipWithIndex.foreach { case ((dsAndSchema, maybeInputDf), i) =>
            maybeInputDf.foreach { inputDf =>
              logWarn(s"Fetching row counts for extracted DataStats input DataFrames (input=$i/$totalInputCount, path=${dsAndSchema.origDsPath.qualifiedPath}")
              val rowCount = Try(inputDf.count())
              logWarn(s"Fetched row count for extracted DataStats input DataFrames (input=$i/$totalInputCount, rowCount=$rowCount, path=${dsAndSchema.origDsPath.qualifiedPath}")
            }
          }
          logWarn(s"FINISHED Fetching all row counts for extracted DataStats input DataFrames in lineage of output ${outputDatasource.origDsPath.qualifiedPath} (resolvedInputCount=$totalInputCount, expectedInputs: ${combinedInputs.size})")
        }
      }

      // Exclusion rules apply to the DataStatsLogic path only; the KPI branch does not receive the
      // input list.
      val (includedStatsInputs, excludedStatsInputs) = inputDfs.partition { case (dsAndSchema, _) =>
        PathExclusionRule.isIncluded(dsAndSchema.origDsPath.qualifiedPath, environnementProvider.datastatsPathExclusionRules)
      }
      if (excludedStatsInputs.nonEmpty) {
        logWarn(s"DataStats computation was disabled for ${excludedStatsInputs.size} datasource paths (due to exclusion rules config): ${excludedStatsInputs.map(_._1.ds.pk.location)}")
      }
      logInfo(s"DataStats callback for output ${outputDatasource.origDsPath.toString} - Starting DataStats computation...", logStdout = true)
      // KPI outputs take a separate statistics path, which still needs statistics to be supported.
      if (KpiDatastatsExtractor.isKpi(outputDatasource.ds) && dataStatsSupported) {
        KpiDatastatsExtractor.gatherKpiOutputDatastats(spark, qe,
          outputDatasource = outputDatasource.ds,
          outputSchemaRef = outputSchema.toRef,
          lineageRunRef = lineageRun.toRef,
          reportBatch = reportBatch || reportDataStatsBatchAlone
        )(baseBatchToUseWithDatastats)
      } else if (dataStatsSupported) {
        new DataStatsLogic(
          spark,
          qe,
          inputDfs = includedStatsInputs,
          outputDatasource = outputDatasource,
          outputSchemaRef = outputSchema.toRef,
          processName = process.pk.qualifiedName,
          lineageRunRef = lineageRun.toRef.compact,
          outputStatsMajorSwitch = outputStatsEnabled,
          reportBatch = reportBatch || reportDataStatsBatchAlone,
          sparkJobsEc = newStatsEc,
          collectorConf = environnementProvider,
          batch = baseBatchToUseWithDatastats
        )(hdfsPathQualifier, remoteConfigApi).gatherDatastats()
        logInfo(s"DataStats callback for output ${outputDatasource.origDsPath.toString} - Finished DataStats computation...", logStdout = true)
      }
    }

    // Chooses how statistics run: inline, deferred, or in a future. Only the deferred case yields
    // None.
    val maybeDatastatsFuture: Option[Future[BatchGarsalixEntitiesApiWrapper]] = {
      val unityStatsWithoutExtraFuture: Boolean = {
        val default = "true"
        // Unset means "true"; any value other than "true", in any letter case, disables the inline
        // toPandas path.
        sys.env.getOrElse("UNITY_STATS_WITHOUT_EXTRA_FUTURE", default).toLowerCase == "true"
      }

      // On-demand toPandas with the flag on runs the callback on the calling thread and wraps the
      // outcome in an already-completed future.
      if (
        environnementProvider.unityOnDemandDatastatsMode &&
          disableColumnLineageForToPandas &&
          unityStatsWithoutExtraFuture
      ) {
        logInfo("Starting to calculate .toPandas DataStats without Future")
        val datastatsTry = Try {
          statsCallback(datastatsSparkJobsEc)
        }
        ReportFailures.reportFailures(datastatsTry)
        logInfo(s"Done calculating .toPandas DataStats without Future=$datastatsTry batch=$baseBatchToUseWithDatastats")
        Some(Future.fromTry(datastatsTry.map(_ => baseBatchToUseWithDatastats)))
      } else if (environnementProvider.unityOnDemandDatastatsMode && !disableColumnLineageForToPandas) {
        DelayedStatsComputationsManager.registerStatsCallbackFn(spark, statsCallback)
        None
      } else {
        val datastatsFuture = {
          Future {
            statsCallback(datastatsSparkJobsEc)
            baseBatchToUseWithDatastats
          }(datastatsSparkJobsEc)
        }
        ReportFailures.reportFailures(datastatsFuture)(scala.concurrent.ExecutionContext.global)
        SparkCollectorActorSystem.registerFutureToAwait(datastatsFuture, s"compute datastats - datastatsFuture")
        Some(datastatsFuture)
      }
    }
    // Registered last, after statistics scheduling, so ingestion of the main entities is also
    // awaited.
    SparkCollectorActorSystem.registerFutureToAwait(reportMainEntitiesFuture, s"reportMainEntitiesFuture - ingestion")

    // On the toPandas path the extracted DataFrames are returned, since extractDfsInMainThread
    // forced their extraction. Otherwise every input is listed with None as its DataFrame.
    DataLineageReportForModel(
      processLineage = processLineage,
      lineageRun = lineageRun,
      outputDatasource = outputDatasource.ds,
      outputSchema = outputSchema,
      processRun = processRun,
      dependentEventsBatch = mainEntitiesBatch.mkCopy(),
      datastatsFuture = maybeDatastatsFuture,
      // the toPandas report reads the input filters from the input DataFrames extracted above
      inputDfs = if (disableColumnLineageForToPandas) nonUnityPrecomputedInputDfs else combinedInputs.map(dsAndSchema => (dsAndSchema, None: Option[DataFrame])).toSeq
    )

  }

}

trait PPrintUtils
