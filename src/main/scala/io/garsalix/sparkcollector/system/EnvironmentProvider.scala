/*
 * Defines the configuration surface the collector reads at startup, plus a factory that picks the
 * concrete provider class at runtime. The trait leaves user, project, code version and runtime
 * details to implementations, and turns configuration keys into typed settings held in vals. Those
 * settings cover remote configuration, circuit breakers, data statistics, datasource naming and
 * column lineage. Each val is computed once when an implementation is constructed, in the order
 * written, so later settings such as inputDatastatsEnabled and statsConfs build on earlier ones.
 * EnvironmentProvider.create builds the implementation by reflection from a class name in the
 * configuration.
 */
package io.garsalix.sparkcollector.system

import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.model._
import io.garsalix.sparkcollector.config.{ApacheConfExtractor, ConfKeys}
import io.garsalix.sparkcollector.datasources.naming.DatasourceNamingStrategy.DatasourceNamingStrategy
import io.garsalix.sparkcollector.datasources.naming.{DatasourceLogicalNameOverrides, DatasourceNamingStrategy, PathBasedNamingRule}
import io.garsalix.sparkcollector.datasources.PathExclusionRule
import io.garsalix.sparkcollector.environments.DatabricksUnity
import io.garsalix.sparkcollector.ingestion.{BaseGarsalixClientConfigurator, BatchGarsalixEntitiesApiWrapper}
import io.garsalix.sparkcollector.lineage.utils.{ColumnNameMatcherStrategy, LineageFallbackStrategy}
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spark.datastats.{StatsConf, VariousStatsConfs}
import caldezo.garsalix.org.apache.commons.configuration.Configuration
import org.apache.spark.sql.RuntimeConfig

import scala.concurrent.duration.DurationLong
import scala.concurrent.duration.FiniteDuration

/**
 * Implementations supply configuration and the abstract getters; every val below reads through
 * configuration during construction, so configuration must already be usable when the trait body
 * runs.
 */
trait EnvironmentProvider extends BaseGarsalixClientConfigurator with ApacheConfExtractor {

  def configuration: Configuration

  def getUser: Option[User]

  def getCodeVersion: Option[CodeVersion]

  def getProject: Option[ProjectRef]

  def getRuntimeEnvironment: Option[String]

  def getProjectName: Option[String]

  def explicitProcessName: Option[String]

  val remoteConfEnabled: Boolean = trackConfOrDefault(findConfigBoolean, ConfKeys.RemoteConfEnabled, !isOffline)
  /**
   * The key holds a number of seconds, so the default of 300 gives a five-minute FiniteDuration.
   */
  val remoteConfTimeout: FiniteDuration = trackConfOrDefault(findConfigLong, ConfKeys.RemoteConfTimeout, 300l).seconds
  val circuitBreakersEnabled = trackConfOrDefault(findConfigBoolean, ConfKeys.CircuitBreakerEnabled, !isOffline)
  val circuitBreakerPrecheckDelay = trackConfOrDefault(findConfigLong, ConfKeys.CircuitBreakerPrecheckDelay, 300l).seconds
  val delayBeforeWaitingForGarsalixAgentToComplete: FiniteDuration = trackConfOrDefault(findConfigLong, ConfKeys.DelayBeforeWaitingForGarsalixAgentToComplete, 5l).seconds
  val statsComputeTimeout: FiniteDuration = trackConfOrDefault(findConfigLong, ConfKeys.DataStatsComputeTimeout, 3600l).seconds
  val inputStatsViaRdd: Boolean = trackConfOrDefault(findConfigBoolean, ConfKeys.InputStatsViaRdd, false)
  val outputStatsParallel: Boolean = trackConfOrDefault(findConfigBoolean, ConfKeys.OutputStatsParallel, true)

  @deprecated
  val autoDatastatsEnabled: Boolean = trackConfOrDefault(findConfigBoolean, ConfKeys.ComputeStats, false)
  /**
   * With no key set, on-demand mode follows DatabricksUnity.isUnityCached.
   */
  val unityOnDemandDatastatsMode = trackConfOrDefault(findConfigBoolean, ConfKeys.UnityOnDemandMode, DatabricksUnity.isUnityCached)

  val unityDelayedLineageMode = trackConfOrDefault(findConfigBoolean, ConfKeys.UnityDelayedLineage, true)
  val streamingDatastatsListenerEnabled = trackConfOrDefault(findConfigBoolean, "streaming_datastats_listener_enabled", true)
  @deprecated
  val inputDiscoveryEnabled: Boolean = trackConfOrDefault(findConfigBoolean, ConfKeys.ComputeInputStats, true)
  val inputDatastatsEnabled = autoDatastatsEnabled && inputDiscoveryEnabled
  /**
   * The key is read as a Long and narrowed with toInt; with no key the limit is 300 fields.
   */
  val maxSchemaSize: Int = trackConfOrDefaultMapped(findConfigLong, "schema_max_fields_number")({
    x: Long => x.toInt
  })(300)
  @deprecated
  val outputDatastatsEnabled = autoDatastatsEnabled && trackConfOrDefault(findConfigBoolean, ConfKeys.ComputeOutputStats, false)
  val outputDatastatsViaFastRdd: Boolean = trackConfOrDefault(findConfigBoolean, "output_stats_compute_via_fast_rdd", false)
  val statsBatchSizeLimit: Int = trackConfOrDefaultMapped(findConfigLong, "stats_ingestion_batch_size")({ x: Long => x.toInt })(50)

  val statsWaitUntilSent: Boolean = trackConfOrDefault(findConfigBoolean, "stats_wait_for_ingestion_response", false)
  val statsWaitSendSeconds: Long = trackConfOrDefault(findConfigLong, "stats_wait_for_ingestion_response_seconds", 300l)
  val inputDatastatsForOnlyLineageCols: Boolean = trackConfOrDefault(findConfigBoolean, ConfKeys.InputStatsForOnlyUsedColumns, false)
  val inputDatastatsFetchRowCounts: Boolean = trackConfOrDefault(findConfigBoolean, ConfKeys.InputStatsPreFetchRowCounts, false)
  val inputDatastatsAllColumnsFallbackWhenNoLineage: Boolean = trackConfOrDefault(findConfigBoolean, ConfKeys.InputStatsFallbackToAllColumnsIfNotPresentInLineage, true)
  val inputDatastatsKeepFilters: Boolean = trackConfOrDefault(findConfigBoolean, ConfKeys.InputStatsKeepFilters, true)

  val datastatsPathExclusionRules: Seq[PathExclusionRule] =
    // The key has no default, so when it is absent the Option is None and toSeq.flatten gives an
    // empty rule list.
    trackConfWithoutDefaultMapped(findConfigStringSeq, ConfKeys.StatsPathExclusionRules)(PathExclusionRule.parseRuleList).toSeq.flatten

  val useShortDatasourceNames = trackConfOrDefault(findConfigBoolean, ConfKeys.UseShortDatasourceName, true)
  val datasourceShortNameStrategy: DatasourceNamingStrategy = DatasourceNamingStrategy.withName(
    trackConfOrDefault(findConfigString, ConfKeys.DatasourceShortNameStrategy, DatasourceNamingStrategy.LastFolderAndFile.toString)
  )
  /**
   * Unlike the short-name strategy, this one stays None when unset, and
   * getDatasourceLogicalCategory then produces no strategy-based name.
   */
  val logicalDatasourceNameStrategy: Option[DatasourceNamingStrategy] = trackConfWithoutDefaultMapped(
    findConfigString, ConfKeys.LogicalDatasourceNameStrategy
  )(DatasourceNamingStrategy.withName)

  val isColumnLineageDisabled: Boolean = trackConfOrDefault(findConfigBoolean, ConfKeys.DisableColumnLineage, false)

  val skipExtractionOfRddInputDataframesFromPlan = trackConfOrDefault(findConfigBoolean,
    "column_lineage_skip_logical_plan_from_input_data_source", default = isColumnLineageDisabled)
  /**
   * When lineage is disabled the default cap is 1 input field per data source; otherwise it is
   * effectively unlimited (Integer.MAX_VALUE).
   */
  val maxInputFieldsPerInput: Int = trackConfOrDefaultMapped(findConfigLong,
    "column_lineage_max_no_input_fields_per_data_source")({ x: Long => x.toInt })(if (isColumnLineageDisabled) 1 else Integer.MAX_VALUE)

  /**
   * When column lineage is disabled, the fallback default names the fully-disabled strategy;
   * otherwise the default is None. A configured name is passed to LineageFallbackStrategy.withName
   * together with maxInputFieldsPerInput, which must therefore be declared first.
   */
  val columnLineageFallbackStrategy: Option[ColumnNameMatcherStrategy] = trackConfOrElseFlatMapped(
    findConfigString, ConfKeys.MissingColumnLineageStrategy,
    if (isColumnLineageDisabled) Some(LineageFallbackStrategy.ColumnLineageFullyDisabledStatName) else None,
    LineageFallbackStrategy.withName(_, maxInputFieldsPerInput)
  )
  /**
   * The default limit is 20 * 1000 * 1000 = 20,000,000 bytes.
   */
  val maxLineageSizeLimitBytes: Option[Long] = trackConfOrElse(
    findConfigLong, ConfKeys.ColumnLineageMaxBytesSize, Option(20 * 1000 * 1000L)
  )
  val logicalDsNamePathBasedRules: Seq[PathBasedNamingRule] = trackConfOrDefaultMapped[Seq[String], Seq[PathBasedNamingRule]](
    findConfigStringSeq, ConfKeys.LogicalDatasourceNameStrategyRules)(PathBasedNamingRule.parseRuleList)(Seq())
  val shortDsNamePathBasedRules: Seq[PathBasedNamingRule] = trackConfOrDefaultMapped[Seq[String], Seq[PathBasedNamingRule]](
    findConfigStringSeq, ConfKeys.DatasourceShortNameStrategyRules)(PathBasedNamingRule.parseRuleList)(Seq())

  /**
   * A per-path override wins; only without one is the configured logical strategy applied with the
   * path rules. Either result gets the "logical::" prefix, so a name of "sales" becomes
   * "logical::sales". The result is None when there is no override and no strategy.
   */
  def getDatasourceLogicalCategory(path: String): Option[String] = {
    DatasourceLogicalNameOverrides.maybeOverridenValue(path)
      .orElse(logicalDatasourceNameStrategy.flatMap({ st => DatasourceNamingStrategy.convert(st, path, logicalDsNamePathBasedRules) }))
      .map("logical::" + _)
  }

  /*
  Logical datasource names are carried as categories prefixed with "logical::".
   */
  def getLdsNameFromLdsCategory(ldsCats: Seq[String]): Option[String] = {
    // Only the first matching entry counts: Seq("raw", "logical::sales", "logical::x") gives
    // Some("sales"), and a list with no prefixed entry gives None.
    ldsCats.collectFirst({case s if s.startsWith("logical::") => s.stripPrefix("logical::")})
  }

  /**
   * Returns None when no project name is configured. Otherwise it trims the name, builds a Project
   * keyed by it, queues it on the API wrapper's batch and returns the reference.
   */
  def getProjectFromConfig(apiWrapper: BatchGarsalixEntitiesApiWrapper): Option[ProjectRef] = {
    getProjectName.map(projectName => Project(
      ProjectPK(projectName.trim())
    ).enqueToBatch(apiWrapper.Implicits.implicitBatchItemsCont).toRef)
  }

  def explicitProcessRunName: Option[String] = findConfigString(ConfKeys.ProcessRunName)

  /**
   * Positionally, the defaults read as simple numeric stats on, quantiles off, per-path cache off,
   * and stddev off. Input has coalescing on with 1 worker and reports filter presence; output has
   * coalescing off with 100 workers. Each is then subject to per-type key overrides.
   */
  val statsConfs: VariousStatsConfs = VariousStatsConfs(
    readStatsConf(
      ConfKeys.DataStatsConf.StatsDsType.Input,
      StatsConf(true, false, false, true, 1, false, globalDatastatsEnabled = inputDatastatsEnabled, reportInputFiltersPresence = true)
    ),
    readStatsConf(
      ConfKeys.DataStatsConf.StatsDsType.Output,
      StatsConf(true, false, false, false, 100, false, globalDatastatsEnabled = outputDatastatsEnabled)
    )
  )

  // per datasource type overrides of the stats settings, falling back to the given defaults
  def readStatsConf(dsType: ConfKeys.DataStatsConf.StatsDsType,
                    default: StatsConf
                   ): StatsConf = {

    // Keys are built from the datasource type and stat name, so input and output read separate
    // keys for the same setting.
    def getBoolStatConf(confName: ConfKeys.DataStatsConf.StatsName,
                        enabled: Boolean
                       ): Boolean = {
      val key = ConfKeys.DataStatsConf.build(dsType, confName)
      trackConfOrDefault(findConfigBoolean, key, enabled)
    }

    def getIntStatConf(confName: ConfKeys.DataStatsConf.StatsName,
                       value: Int
                      ): Int = {
      val key = ConfKeys.DataStatsConf.build(dsType, confName)
      // Like the other integer settings, the Long value is narrowed with toInt.
      trackConfOrDefaultMapped(findConfigLong, key)({ x: Long => x.toInt })(value)
    }

    val simpleNumStats = getBoolStatConf(
      ConfKeys.DataStatsConf.StatsName.SimpleNumStats, default.computeSimpleNumStats
    )
    val quantiles = getBoolStatConf(ConfKeys.DataStatsConf.StatsName.Quantiles, default.computeQuantiles)
    val stddev = getBoolStatConf(ConfKeys.DataStatsConf.StatsName.StdDev, default.computeStddev)
    val cachePerPath = getBoolStatConf(ConfKeys.DataStatsConf.StatsName.CacheByPath, default.cachePerPath)
    val coalesceEnabled = getBoolStatConf(
      ConfKeys.DataStatsConf.StatsName.CoalesceEnabled, default.coalesceEnabled
    )
    val coalesceWorkers = getIntStatConf(
      ConfKeys.DataStatsConf.StatsName.CoalesceWorkers, default.coalesceWorkers
    )
    // The global switch is never read from a per-type key; it always comes from the default passed
    // in.
    val globalDatastatsEnabled = default.globalDatastatsEnabled
    // Only input stats consult ReportInputFiltersPresence; output always gets false, whatever the
    // default says.
    val reportInputFiltersPresence = if(ConfKeys.DataStatsConf.StatsDsType.Input == dsType) {
      trackConfOrDefault(findConfigBoolean,
        ConfKeys.ReportInputFiltersPresence, default.reportInputFiltersPresence)
    } else false
    StatsConf(
      simpleNumStats, quantiles, cachePerPath, coalesceEnabled, coalesceWorkers, stddev,
      globalDatastatsEnabled, reportInputFiltersPresence = reportInputFiltersPresence
    )
  }

}

/**
 * Chooses and builds the concrete provider; the trait itself cannot be built directly.
 */
object EnvironmentProvider extends GarsalixLogging {

  def create(
              configuration: Configuration,
              entitiesApiBatch: BatchGarsalixEntitiesApiWrapper,
              sparkConf: RuntimeConfig
            ): EnvironmentProvider = {
    // When the key is unset, DefaultSparkEnvironmentProvider is used.
    val environnementProviderClassName = configuration.getString(
      ConfKeys.EnvironmentProviderClassName,
      classOf[DefaultSparkEnvironmentProvider].getCanonicalName
    )
    logWarn(s"Creating EnvironnementProvider ${environnementProviderClassName}")
    // Requires a public constructor taking exactly (Configuration, BatchGarsalixEntitiesApiWrapper,
    // RuntimeConfig). A missing class or constructor, or a class that is not an
    // EnvironmentProvider, fails here with a reflection or cast exception.
    Class
      .forName(environnementProviderClassName)
      .getConstructor(classOf[Configuration], classOf[BatchGarsalixEntitiesApiWrapper], classOf[RuntimeConfig])
      .newInstance(configuration, entitiesApiBatch, sparkConf)
      .asInstanceOf[EnvironmentProvider]
  }
}
