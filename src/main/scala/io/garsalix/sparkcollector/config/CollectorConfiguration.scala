package io.garsalix.sparkcollector.config

import io.garsalix.sparkcollector.lineage.{GarsalixLineageDispatcher, GarsalixLineageHarvesterFactory}
import io.garsalix.sparkcollector.spline.GarsalixQueryExecutionEventHandler
import org.apache.spark.sql.SparkSession
import org.apache.log4j.Level
import za.co.absa.spline.harvester.conf.DefaultSplineConfigurer

import scala.util.Try
import scala.collection.JavaConverters._
import caldezo.garsalix.org.apache.commons.configuration.{BaseConfiguration, CompositeConfiguration, Configuration, PropertiesConfiguration, SystemConfiguration}
import za.co.absa.spline.harvester.conf.HadoopConfiguration

object ConfKeys {
  val UnityOnDemandMode = "unity_on_demand_mode"
  val UnityDelayedLineage = "unity_delayed_lineage_mode"
  val RemoteConfEnabled = "remote_conf_enabled"
  val RemoteConfTimeout = "remote_conf_timeout_secs"
  val CircuitBreakerEnabled = "remote_circuit_breaker_enabled"
  val CircuitBreakerPrecheckDelay = "remote_circuit_breaker_precheck_delay_secs"
  val DelayBeforeWaitingForGarsalixAgentToComplete = "delay_before_waiting_for_garsalix_agent_to_complete_secs"

  val DataStatsComputeTimeout = "datastats_send_timeout_secs"
  val InputStatsViaRdd = "input_stats_via_rdd"
  val OutputStatsParallel = "output_stats_parallel"
  val IngestConnCheckTimeout = "ingestion_connection_check_timeout_secs"
  val IngestConnCheckSynchronous = "ingestion_connection_check_synchronous"

  val IngestionToken = "garsalix_ingestion_token"
  val IngestionUrl = "garsalix_ingestion_url"
  val ReportToFile = "report_to_file"
  val OfflineLogsDirPath = "offline_report_dir_path"
  val OfflineFileName = "offline_file_name"
  val VerifySsl = "garsalix_api_verify_ssl"
  val IngestionExecutionContext = "ingestion_execution_context"
  val EnableEntityCompaction = "enable_entity_compaction"
  val MockedCollectorTimestamp = "execution_timestamp"

  val ComputeStats = "compute_stats" // true, false, stats_to_compute
  val ComputeInputStats = "compute_input_stats" // true, false, stats_to_compute
  val ComputeOutputStats = "compute_output_stats" // true, false, stats_to_compute
  val InputStatsForOnlyUsedColumns = "input_stats_for_only_used_columns" // true, false
  val ReportInputFiltersPresence = "report_stats_input_filters_presence"
  val InputStatsFallbackToAllColumnsIfNotPresentInLineage = "input_stats_fallback_to_all_columns_if_not_present_in_lineage" // true, false
  val InputStatsKeepFilters = "input_stats_keep_filters"
  val InputStatsPreFetchRowCounts = "input_stats_pre_fetch_row_counts" // comma-separated list of <logical datasource name>=<row count>
  val StatsPathExclusionRules = "stats_path_exclusion_rules" // semicolon (;) separated list of logical data source names (as defined by `logical_data_source_naming_strategy`), for which to exclude stats

  val ShutdownTimeout = "shutdown_timeout_sec"

  val CollectorLogLevel = "collector_log_level"
  val CollectorLogFilePath = "collector_log_file_path"
  val CollectorLogIncludeSparkLogs = "collector_log_include_spark_logs"

  val UseShortDatasourceName = "shorten_data_source_names" // use short format for datasource names, e.g.  `dir1/dir2/file.csv`
  val DatasourceShortNameStrategy = "data_source_naming_strategy" // describe which shortening rule should be used for which datasource `path`. e.g. let only this datasource path to have a full name, and shorten all others
  /**
   * Resolves to "data_source_naming_strategy_rules".
   */
  val DatasourceShortNameStrategyRules = DatasourceShortNameStrategy + "_rules"

  val LogicalDatasourceNameStrategy = "logical_data_source_naming_strategy"
  /**
   * Resolves to "logical_data_source_naming_strategy_rules".
   */
  val LogicalDatasourceNameStrategyRules = LogicalDatasourceNameStrategy + "_rules"

  val DisableColumnLineage = "disable_column_lineage"
  val MissingColumnLineageStrategy = "missing_column_lineage_strategy" // the name of the strategy to use: naive, or no_lineage
  val ColumnLineageMaxBytesSize = "column_lineage_max_bytes_size" // the max admissible bytes size for the col lineage strategy to run (naive only for now)

  // investigating Spark env
  val EnvironmentProviderClassName = "spark_environment_provider" //  a full class name, e.g. "com.mycomp.MyEnvironmentProvider"

  // some additional params for internal purposes
  val UserName = "user_name"
  val CodeRepo = "code_location"
  val CodeVersion = "code_version"
  val RuntimeEnvironment = "environment"
  val ProjectName = "project_name"
  val ProcessName = "process_name"
  val ProcessRunName = "process_run_name"

  /**
   * Separator for multi-valued settings such as stats_path_exclusion_rules.
   */
  val ValuesSeparator = ";"

  object DataStatsConf {
    sealed abstract class StatsDsType(val value: String) extends Product with Serializable
    object StatsDsType extends Serializable {
      case object Input extends StatsDsType("input")
      case object Output extends StatsDsType("output")
    }

    sealed abstract class StatsName(val value: String)
    object StatsName {
      case object SimpleNumStats extends StatsName("compute_simple_num")
      case object Quantiles extends StatsName("compute_quantiles")
      case object StdDev extends StatsName("compute_std_dev")
      case object CacheByPath extends StatsName("cache_by_path")
      case object CoalesceEnabled extends StatsName("coalesce_enabled")
      case object CoalesceWorkers extends StatsName("coalesce_workers")
    }
    /**
     * Builds per-direction stats keys, e.g. build(Input, Quantiles) gives
     * "input_stats_compute_quantiles".
     */
    def build(dsType: StatsDsType, statsName: StatsName): String = s"${dsType.value}_stats_${statsName.value}"
  }


}

class GarsalixTrackerConfigurationProvider(sparkSession: SparkSession) extends ApacheConfExtractor {

  private def parseFileDebugConf(s: String): Option[Level] = {
    val allowed = Set("INFO", "DEBUG", "WARN")
    // The check ignores case, so "debug" is DEBUG, while "ERROR" or "TRACE" yield None and no
    // collector log level is set.
    if (!allowed.contains(s.toUpperCase)) return None
    Try { Level.toLevel(s.toUpperCase, Level.INFO) }.toOption
  }

  // TODO - should we consider having this configurable as well?
  def findCollectorLogLevel: Option[Level] = findConfigString(ConfKeys.CollectorLogLevel).flatMap(parseFileDebugConf)
  /**
   * A relative default, so the log file is written under the JVM's working directory.
   */
  def getCollectorLogFilePath: String = findConfigString(ConfKeys.CollectorLogFilePath).getOrElse("garsalix-collector.log")

  /**
   * Spark's own logs are left out unless this key is explicitly true.
   */
  def includeSparkLogsInCollectorLog: Boolean = findConfigBoolean(ConfKeys.CollectorLogIncludeSparkLogs).getOrElse(false)
  def findMockedCollectorTimestamp: Option[Long] = findConfigLong(ConfKeys.MockedCollectorTimestamp)

  val propertiesFileName = "garsalix-spark-collector.properties"
  /**
   * The properties file is optional. If it is missing or cannot be loaded, this is None and is
   * dropped from the composite, leaving only Hadoop and system settings.
   */
  val propFileConfOpt = Try {
    new PropertiesConfiguration(propertiesFileName)
  }.toOption
  val systemConfOpt = Some(new SystemConfiguration())
  val hadoopConfOpt = Some(new HadoopConfiguration(sparkSession.sparkContext.hadoopConfiguration))
  private val runtimeConf = new BaseConfiguration()

  // TODO - confs could be provided also within Spark's conf - e.g. spark.driver.extraJavaOptions="-Dconfig.absolut.path=..."
  val conf = new CompositeConfiguration(
    List(Some(runtimeConf), hadoopConfOpt, systemConfOpt, propFileConfOpt).flatten.asJava
  )
  /**
   * Lookups go through the composite in list order: values set at runtime, then Hadoop
   * configuration, then JVM system properties, then the properties file. The first source holding
   * a key wins, so a Hadoop setting overrides the same key in the file.
   */
  override val configuration = conf

  // adding properties at runtime
  def updateConf(k: String, v: Any) = runtimeConf.setProperty(k, v)
  /**
   * Sets values at runtime on top of the sources loaded above, in the composite's first layer; a
   * later value replaces an earlier one.
   */
  def setIngestionUrl(url: String) = updateConf(ConfKeys.IngestionUrl, url)
  def setIngestionToken(token: String) = updateConf(ConfKeys.IngestionToken, token)
  def setCurrentUser(user: String) = updateConf(ConfKeys.UserName, user)
  def setCurrentCode(repository: String, version: String) = {
    updateConf(ConfKeys.CodeRepo, repository)
    updateConf(ConfKeys.CodeVersion, version)
  }

}

class CollectorConfigurator(conf: Configuration, sparkSession: SparkSession)
  extends DefaultSplineConfigurer(sparkSession, conf) {

  /**
   * Each call creates a new handler, but all of them share the same lazily built harvester factory
   * and dispatcher.
   */
  override def queryExecutionEventHandler: GarsalixQueryExecutionEventHandler = {
    new GarsalixQueryExecutionEventHandler(harvesterFactory, lineageDispatcher)
  }

  /**
   * Lazy, so the dispatcher is created on first use with this collector's conf rather than the
   * default Spline one.
   */
  override lazy val lineageDispatcher: GarsalixLineageDispatcher = new GarsalixLineageDispatcher(conf, sparkSession)

  /**
   * Lazy, so it is built on the first handler request instead of while this object is still being
   * constructed.
   */
  private lazy val harvesterFactory = new GarsalixLineageHarvesterFactory(sparkSession, splineMode, ignoredWriteDetectionStrategy, userExtraMetadataProvider)
}
