/*
 * Initializes Garsalix tracking on a SparkSession and lets DataFrames be reported as datasources.
 * The implicit `initialize` builds a configuration provider and a `CollectorConfigurator`, stores
 * the session's event handler in a JVM-wide map keyed by session id, and optionally enables the
 * lineage listener and the streaming stats listener. Later circuit-breaker calls look that handler
 * up, wait for asynchronous reporting and delayed stats, then ask the remote config API about the
 * logical datasource names gathered through `registerLdsName`. Until `initialize` has run for a
 * session, these lookups find nothing, so the checks return false and the actor shutdown does
 * nothing. DataFrame reporting plans a fake in-memory save and passes it straight to the
 * listener's success callback.
 */
package io.garsalix.sparkcollector

import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper
import io.garsalix.sparkcollector.config.{CollectorConfigurator, GarsalixTrackerConfigurationProvider, RemoteStatsConfig}
import io.garsalix.sparkcollector.datasources.FakeInMemDatasource
import io.garsalix.sparkcollector.datasources.naming.{DatasourceLogicalNameOverrides, DatasourceNameOverrides}
import io.garsalix.sparkcollector.datastats.DelayedStatsComputationsManager
import io.garsalix.sparkcollector.environments.DatabricksUnity
import io.garsalix.sparkcollector.fakedatastats.KpiDatastatsExtractor
import io.garsalix.sparkcollector.ingestion.{IngestionConnValidator, LineageReporter}
import io.garsalix.sparkcollector.logging._
import io.garsalix.sparkcollector.spline.GarsalixQueryExecutionEventHandler
import io.garsalix.sparkcollector.system.SparkCollectorActorSystem
import io.garsalix.sparkcollector.utils.TimeUtils
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.garsalix.{GarsalixSparkHacks, GarsalixStreamMicrobatchStatsListener}
import org.apache.spark.sql.{DataFrame, SparkSession}
import za.co.absa.spline.harvester.SparkLineageInitializer._

import java.util.concurrent.atomic.AtomicReference
import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext

/**
 * JVM-wide state lives here and is shared by every SparkSession: atomic references updated through
 * the `atomicallyUpdate` helper, plus one plain mutable set.
 */
object GarsalixSparkCollector extends GarsalixLogging {

  // set to true once the collector got initialized on this JVM
  val alreadyInitialized = new AtomicReference(false)

  // to activate debug logging for all query executions streamed from Spark-Garsalix listener set env variable GARSALIX_DEBUG_QUERY_EXECUTIONS=true
  var GARSALIX_DEBUG_QUERY_EXECUTIONS: Boolean = sys.env.get("GARSALIX_DEBUG_QUERY_EXECUTIONS").map(_.toLowerCase).contains("true")
  val plansDebugList = new AtomicReference[Seq[(String, QueryExecution, Long)]](Nil)

  val streamQueryIdsToSkip = mutable.HashSet.empty[String]

  /**
   * Logical datasource names are sent with the circuit-breaker query; as a Set, registering the
   * same name twice keeps one entry.
   */
  private val affectedLogicalDSNames = new AtomicReference(Set.empty[String])

  /**
   * A second registration for the same session id replaces the earlier handler, because `++`
   * overwrites an existing key.
   */
  val eventHandlersBySessId = new AtomicReference(Map.empty[String, GarsalixQueryExecutionEventHandler])

  /**
   * Not a pure query: `getAndSet(true)` returns the previous value, so the first call returns
   * false and marks the JVM, and every later call returns true.
   */
  def alreadyInitializedOnThisJvm: Boolean = alreadyInitialized.getAndSet(true)

  def registerGarsalixEventHandler(spark: SparkSession, garsalixHandler: GarsalixQueryExecutionEventHandler) = {
    val sessId = GarsalixSparkHacks.getSessionId(spark)
    eventHandlersBySessId.atomicallyUpdate(_ ++ Map(sessId -> garsalixHandler))
  }

  def registerLdsName(spark: SparkSession, ldsName: String) = {
    affectedLogicalDSNames.atomicallyUpdate {
      _ ++ Set(ldsName)
    }
  }

  def getAffectedLdsNames = affectedLogicalDSNames.get()

  /**
   * Returns None for a session on which `initialize` never registered a handler.
   */
  def getGarsalixEventHandlerForSession(spark: SparkSession) = {
    val sessId = GarsalixSparkHacks.getSessionId(spark)
    eventHandlersBySessId.get().get(sessId)
  }

  /**
   * Lazy, so the version string is built once, on first use.
   */
  lazy val getSparkCollectorVersion: String = s"{ ${SparkCollectorProjectInfo.toString} }"

  def maybeLineageDispatcher(spark: SparkSession) = getGarsalixEventHandlerForSession(spark).map(_.lineageDispatcher)

  /**
   * Each step maps over an Option, so an uninitialized session gives None, and
   * `circuitBreakerEnabled` then reads it as false.
   */
  def env(spark: SparkSession) = maybeLineageDispatcher(spark).map(_.environmentProvider_)

  private def circuitBreakerEnabled(spark: SparkSession): Boolean =
    env(spark).exists(_.circuitBreakersEnabled)

  /**
   * Blocks the calling thread in four stages: sleep, await actor reporting, run delayed stats,
   * sleep again, and only then query the remote breaker status. The sleeps and waits are ordered
   * so the query sees stats and ingestion from the last Spark query.
   */
  def _checkIfCircuitBreakerFailed(spark: SparkSession): Boolean = {
    implicit val ec = ExecutionContext.global
    val maybeCircuitBreakerFailed: Option[Boolean] = getGarsalixEventHandlerForSession(spark)
      .map(_.lineageDispatcher)
      .flatMap { dispatcher =>
        val envProv = dispatcher.environmentProvider_
        logInfo(s"Waiting for ${envProv.delayBeforeWaitingForGarsalixAgentToComplete} to make sure the asynchronous Garsalix QueryListener has picked up the last Spark query")
        // The listener runs asynchronously, so this pause lets it pick up the final query before
        // the actor wait starts.
        Thread.sleep(envProv.delayBeforeWaitingForGarsalixAgentToComplete.toMillis)
        logInfo(s"Waiting for GarsalixCollector and DataStats computation to complete...")
        SparkCollectorActorSystem.awaitCollectorReportingToFinish(timeout = envProv.statsComputeTimeout)
        // Delayed stats run only after actor reporting finished or timed out, using the global
        // execution context created above.
        computeDelayedStats(spark, ec)
        // extra delay so that the ingestion can complete
        logInfo(s"Waiting a while to ensure ingestion completed, before checking the circuit breaker status...")
        Thread.sleep(envProv.circuitBreakerPrecheckDelay.toMillis)
        logInfo(s"Checking the circuit breaker status now...")
        dispatcher.remoteConfigApi.map { remoteConfigApi =>
          RemoteStatsConfig.queryIfToBreakExecution(
            remoteConfigApi = remoteConfigApi,
            processName = LineageReporter.getApplicationName(spark, envProv),
            ldsNames = getAffectedLdsNames.toSeq,
            httpTimeout = envProv.remoteConfTimeout
          )
        }
      }
    // Covers both ways of getting None: no handler for the session, or a dispatcher without a
    // `remoteConfigApi`.
    maybeCircuitBreakerFailed getOrElse {
      logInfo(s"circuit breakers check was ignored, as Garsalix agent is not initialized (remoteConfigApi)")
      false
    }
  }

  def computeDelayedStats(spark: SparkSession, ec: ExecutionContext = scala.concurrent.ExecutionContext.global): Unit = {
    DelayedStatsComputationsManager.runDelayedComputationsForSession(spark, ec)
  }

  /**
   * Does nothing when the session has no handler; otherwise it destroys the actor system with 60
   * seconds for each timeout, longer than the 30-second resource default of `shutdown`.
   */
  def shutdownGarsalixActorNow(spark: SparkSession) = {
    env(spark).foreach{ e =>
      logWarn("Some Garsalix circuit breaker got activated - going to shutting down the Garsalix actors")
      shutdown(60 seconds, 60 seconds)
      logWarn("Some Garsalix circuit breaker got activated - shutting down Garsalix actors done")
    }
  }

  /**
   * When breakers are disabled or the session is uninitialized, this returns false at once,
   * skipping the waits in `_checkIfCircuitBreakerFailed`.
   */
  def checkIfCircuitBreakersFailed(spark: SparkSession): Boolean = {
    if (circuitBreakerEnabled(spark)){
      val isFailed = _checkIfCircuitBreakerFailed(spark)
      if(isFailed) {
        logInfo("Some Garsalix circuit breaker failed.")
      } else {
        logInfo("Garsalix circuit breaker check was successful - no actived failing circuit breakers found.")
      }
      isFailed
    } else {
      logInfo("Garsalix circuit breaker check is not active.")
      false
    }
  }

  /**
   * Garsalix actors are shut down only when a breaker failed, and only if a handler exists for the
   * session.
   */
  def checkIfCircuitBreakersFailedAndPrepShutdown(spark: SparkSession): Boolean = {
    val res = checkIfCircuitBreakersFailed(spark)
    if (res) {
      shutdownGarsalixActorNow(spark)
    }
    res
  }

  /**
   * `System.exit` does not return, so the whole JVM ends with `exitCode` (254 by default) once the
   * breaker check reports a failure.
   */
  def killAppIfCircuitBreakerFailed(spark: SparkSession, exitCode: Int=254)= {
    if (checkIfCircuitBreakersFailed(spark)) {
      // try stopping gracefully the output datastats and other async spark execs in progress first
      logWarn("Shutting down the Spark due to Garsalix circuit breaker")
      spark.stop()
      logWarn(s"Killing the app with exitCode=$exitCode due to Garsalix circuit breaker")
      System.exit(exitCode)
    }
  }

  def shutdown(actorSystemTimeout: Duration = 60 seconds, collectorResourcesTimeout: Duration = 30 seconds) = {
    SparkCollectorActorSystem.destroyActorSystem(actorSystemTimeout, collectorResourcesTimeout)
  }

  final implicit class GarsalixSparkDataFrame(df: DataFrame) {
    /**
     * Always returns the same DataFrame; if `getFakeSaveQe` yields None, nothing is reported.
     */
    def reportAsGarsalixDatasource(location: String, datasourceType: String = "in-memory-dataframe", customName: Option[String] = None, logicalDatasource: Option[String] = None): DataFrame = {
      getFakeSaveQe(location, datasourceType, customName, logicalDatasource).foreach { fakeSaveQe =>
        GarsalixSparkHacks.callSparkListenerOnSuccess("save", fakeSaveQe)
      }
      df
    }

    @deprecated
    def getFakeSaveQe(
                          location: String
                          , datasourceType: String
                          , customName: Option[String]
                          , logicalDatasource: Option[String]
                        ): Option[QueryExecution] = {
      // A `def`, so the message string is built only when it is used.
      def methodInfo = s"df.getFakeSaveQe(location='$location', datasourceType='$datasourceType', name='$customName')"

      // The block yields a QueryExecution, and `captureErrors` turns it into the Option result,
      // logging errors under the given message.
      ErrorCapturerUtil.captureErrors(s"Error in $methodInfo") {
        logInfo(s"SparkDataFrameDAMWrapper: $methodInfo")
        // register the custom names for this location, as given and qualified (as the write reports it)
        val keys = Seq(location, scala.util.Try(io.garsalix.sparkcollector.rdd.RDDTrackers.getQualifiedPath(df.sparkSession.sparkContext, location)).getOrElse(location)).distinct
        customName.foreach(name => keys.foreach(DatasourceNameOverrides.addOverride(_, name)))
        logicalDatasource.foreach(name => keys.foreach(DatasourceLogicalNameOverrides.addOverride(_, name)))
        // create fake in-mem save plan for the location
        val fakeSavePlan = FakeInMemDatasource.createFakeInMemSaveCommand(df, location, datasourceType)
        // plan the fake in memory save command without running it (Spark runs commands eagerly, which would report it twice)
        df.sparkSession.sessionState.executePlan(fakeSavePlan, org.apache.spark.sql.execution.CommandExecutionMode.SKIP)
      }
    }

    def reportAsGarsalixJdbcDatasource(
                              dbType: String
                              , schemaName: String
                              , tableName: String
                              , maybeDatabaseName: Option[String] = None
                              , customName: Option[String] = None
                              , logicalDatasource: Option[String] = None): DataFrame = {
      // For example, no database, schema "sales" and table "orders" give "sales.orders"; with
      // database "db" it is "db.sales.orders". Empty parts are dropped, so an empty schema gives
      // "db.orders".
      val schemaAndTableName = (maybeDatabaseName ++ List(schemaName, tableName)).filter(_.nonEmpty).mkString(".")
      reportAsGarsalixDatasource(s"$dbType: $schemaAndTableName", dbType, customName, logicalDatasource)
    }

    def reportAsKPI(name: String, logicalName: String, datasourceType: String = KpiDatastatsExtractor.DEFAULT_KPI_DATASOURCE_TYPE): DataFrame = {
      val path = s"in-memory-data://$name" // in-memory location named after the KPI
      KpiDatastatsExtractor.tagAsKpi(path)
      reportAsGarsalixDatasource(path, datasourceType, Some(name), Some(logicalName))
    }
  }

  final implicit class GarsalixSparkSession(sparkSession: SparkSession) {

    type Version = String

    /**
     * Stored in the session's runtime conf, so the guard is per SparkSession, while
     * `alreadyInitialized` is per JVM.
     */
    val CONF_INITIALIZED_KEY = "io.garsalix.sparkcollector.initialized"

    /**
     * Basic Garsalix tracking initialization
     *
     */
    def track(ingestionUrl: Option[String] = None
              , ingestionToken: Option[String] = None
             )(newProperties: (String, Any)*): SparkSession = {
      // Always registers the lineage listener; use `initialize` with `registerListener = false` to
      // skip it.
      initialize(ingestionUrl, ingestionToken, true)(newProperties:_*)
      sparkSession
    }

    /**
     * More advanced Garsalix tracking initialization
     *
     */
    def initialize(ingestionUrl: Option[String] = None
                   , ingestionToken: Option[String] = None
                   , registerListener: Boolean = true
                  )(newProperties: (String, Any)*): SparkSession = {

      // A repeat on the same session returns here before any state changes, so it cannot reload
      // configuration.
      val initializedBeforeOnSameSparkSession = sparkSession.conf.getOption(CONF_INITIALIZED_KEY).contains("true")
      if (initializedBeforeOnSameSparkSession) {
        println(
          """Skipping repeated Garsalix Spark collector initialization.
             |Garsalix was already initialized earlier on for the same SparkSession & JVM,
             |and thus this repeated initialization will not take any effect.
             | If you want to reload the Garsalix configuration file, please restart the JVM.""".stripMargin)
        return sparkSession
      }

      // Set before any other step, so if a later step throws, a retry on this session is still
      // skipped by the guard above.
      sparkSession.conf.set(CONF_INITIALIZED_KEY, "true")

      // Unlike the session guard, a repeat on the JVM only prints a warning and initialization
      // goes on.
      val initializedBeforeOnJVM = GarsalixSparkCollector.alreadyInitializedOnThisJvm
      if (initializedBeforeOnJVM)
        println(
          """Garsalix Spark collector was already initialized earlier on for this JVM,
             |and this subsequent initialization may not take a full effect, e.g.
             |if you intended to change some configuration (if so please restart the JVM).""".stripMargin)

      DatabricksUnity._isUnity = Some(DatabricksUnity.detectUnity(sparkSession))

      val confProvider = new GarsalixTrackerConfigurationProvider(sparkSession)

      // override initial stuff if requested
      ingestionUrl.foreach(confProvider.setIngestionUrl)
      // Explicit URL and token are applied first, then every entry of `newProperties` goes through
      // `updateConf` in the order given.
      ingestionToken.foreach(confProvider.setIngestionToken)

      // now add all other properties available at that step
      for ((k, v) <- newProperties) {
        confProvider.updateConf(k, v)
      }

      // Set up logging to file now - should happen only once, otherwise multiple-duplicate logger will be created
      if (!initializedBeforeOnJVM) {
        // Only the empty case does anything here: it prints that file logging is off. Activation
        // happens in the `foreach` below.
        confProvider.findCollectorLogLevel.fold(ifEmpty = println(s"Collector's log file not enabled")) { level =>
        }

        // Guarded by the JVM check because each call would add another file logger and duplicate
        // log lines.
        confProvider.findCollectorLogLevel.foreach { level =>
          println(s"Activating collector's logging to file: ${confProvider.getCollectorLogFilePath} (include_spark_logs: ${confProvider.includeSparkLogsInCollectorLog})")
          SparkLog4jHacks.addCollectorFileLogger(sparkSession, confProvider.getCollectorLogFilePath, newLevel = level, captureSparkLogs = confProvider.includeSparkLogsInCollectorLog)
        }
      }

      println(s"Spark version: ${sparkSession.version}")
      println(s"Collector version: ${GarsalixSparkCollector.getSparkCollectorVersion}")

      // A mocked timestamp is installed before the configurator is built.
      confProvider.findMockedCollectorTimestamp.foreach { mockTimestamp =>
        println(s"Activating custom collector's execution_timestamp: ${mockTimestamp}")
        TimeUtils.setMockedTime(mockTimestamp)
      }

      val collectorConfigurator = new CollectorConfigurator(confProvider.conf, sparkSession)
      val appId = sparkSession.sparkContext.applicationId
      val eventHandler = collectorConfigurator.queryExecutionEventHandler
      val lineageDispatcher = collectorConfigurator.lineageDispatcher
      val apiWrapper = lineageDispatcher.apiWrapper
      // The handler is registered even when `registerListener` is false, so circuit-breaker checks
      // and `env` still find it.
      GarsalixSparkCollector.registerGarsalixEventHandler(sparkSession, eventHandler)
      if (registerListener) {
        sparkSession.enableLineageTracking(collectorConfigurator)
      }

      // track extra configs
      val envProvider = lineageDispatcher.environmentProvider_
      envProvider.trackExtraConf()

      envProvider.logCollectorConfDebugMessages()

      // Both flags must be on; either one off skips the streaming listener, and so does a stopping app, whose
      // listener bus takes no new listener (zero-code tracking initialized on the app's last writes).
      if (envProvider.streamingDatastatsListenerEnabled && envProvider.outputDatastatsEnabled && !sparkSession.sparkContext.isStopped) {
        logInfo(s"Activating experimental Spark streams datastats tracking listener")
        GarsalixStreamMicrobatchStatsListener.activate(sparkSession)
        logInfo(s"Done activating experimental Spark streams datastats tracking listener")
      } else {
        logInfo(s"Garsalix output stats not enabled - not enabling experimental Spark streams datastats tracking listener")
      }

      // Ingestion validation runs last, once the handlers, listeners and extra configuration are
      // in place.
      IngestionConnValidator.validateIngestion(sparkSession, envProvider)

      sparkSession
    }

  }

}
