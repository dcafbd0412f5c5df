/*
 * Computes per-column summary statistics for a Spark DataFrame and returns them as a flat map from
 * metric name to Double. The entry point is statsForDF, or statsForQE, which first turns a
 * QueryExecution into a DataFrame. statsForDF passes its work through a per-name cache, may
 * coalesce the DataFrame, builds a MetricsSpec of (stat, column) pairs from the schema and
 * StatsConf, then runs one summary query and collects its rows. Each string cell in those rows is
 * parsed and mapped to metric names. The shared state is statsCache, an atomic map keyed by
 * dataset name that keeps whatever Try the computation returned; an empty result map is reported
 * as None.
 */
package io.garsalix.sparkcollector.spark.datastats

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.utils.AtomicRefUtils
import io.garsalix.sparkcollector.logging.{ErrorCapturerUtil, GarsalixLogging}
import io.garsalix.sparkcollector.spark.utils.SparkDatatypesUtil
import io.garsalix.sparkcollector.utils.TimeUtils
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan}
import org.apache.spark.sql.{DataFrame, Row, SparkSession, functions}
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.garsalix.{GarsalixSparkHacks, Spark2_2_0StatFunctions}
import org.apache.spark.sql.types.{DateType, NumericType, TimestampType}

import scala.concurrent.ExecutionContext
import scala.util.control.NonFatal
import scala.util.{Success, Try}

object DataStatsExtractor  extends GarsalixLogging {

  val NOT_NULL_SPARK_STAT = "count"

  val NULL_ROWS_STAT = "nullrows"

  val NUM_ROWS_STAT = "nrows"

  /**
   * Keys are Spark summary stat names and values are the reported names. Both column groups in
   * prepareMetricsSpec include this map, so every column in the schema gets the "count" stat.
   */
  val NULL_ONLY_STATS: Map[String, String] = Map(
    NOT_NULL_SPARK_STAT -> NUM_ROWS_STAT
  )

  val SIMPLE_NUMERIC_STATS: Map[String, String] = Map(
    //          spark -> DAM
    "mean" -> "mean",
    "min" -> "min",
    "max" -> "max"
  )

  val DATETIME_STATS: Map[String, String] = Map(
    "first" -> "first",
    "last" -> "last"
  )

  /**
   * Percentile labels are passed to the summary query as they are; only "50%" is renamed, to
   * "median".
   */
  val NUMERIC_QUANTILES_STATS: Map[String, String] = Map(
    "25%" -> "25%",
    "50%" -> "median",
    "75%" -> "75%"
  )

  val STDDEV_STATS: Map[String, String] = Map(
    "stddev" -> "stddev"
  )

  def ifTrueOrEmpty[K,V](b: Boolean, m: Map[K,V]): Map[K,V] = if(b) m else Map.empty[K,V]

  /**
   * useRemoteConf turns on all three optional groups, whatever their own flags are. For example,
   * with every flag false the result is just Map("count" -> "nrows"); with useRemoteConf true it
   * has eight entries.
   */
  def numericStatNames(conf: StatsConf): Map[String, String] = {
    NULL_ONLY_STATS ++
      ifTrueOrEmpty(conf.computeSimpleNumStats || conf.useRemoteConf, SIMPLE_NUMERIC_STATS) ++
      ifTrueOrEmpty(conf.computeQuantiles || conf.useRemoteConf, NUMERIC_QUANTILES_STATS) ++
      ifTrueOrEmpty(conf.computeStddev || conf.useRemoteConf, STDDEV_STATS)
  }

  def captureDatastatsErrors[T](dsInfo: String = "")(fn: => T): Option[T] = {
    ErrorCapturerUtil.captureErrors(s"Unable to get data stats for $dsInfo")(fn)
  }

  // LEVEL 1 CACHE
  type DataStatsT = Try[Option[Map[String, Double]]]
  val CACHE_DEBUG = true
  val STATS_DEBUG = true
  val STATS_TRACE = false
  /**
   * Marked transient so that serializing the object leaves the cache out.
   */
  @transient
  private val statsCache: AtomicReference[Map[String, DataStatsT]] = {
    new AtomicReference[Map[String, DataStatsT]](Map.empty[String, DataStatsT])
  }

  def getFromCache(dsPath: String): Option[DataStatsT] = statsCache.get().get(dsPath)

  /**
   * The read-modify-write goes through AtomicRefUtils, so concurrent writers to different keys
   * keep each other's entries. A second write for the same key replaces the first. The argument is
   * returned so callers can store and return in one step.
   */
  def setCache(dsPath: String, dataStats: DataStatsT): DataStatsT = {
    AtomicRefUtils.AtomicRefUpdateHelper(statsCache).atomicallyUpdate(oldMap => {
      oldMap ++ Map(dsPath -> dataStats)
    })
    dataStats
  }

  /**
   * fn is by-name and runs only when caching is off or the path is missing. A cached Failure is
   * handed back as well, without being recomputed.
   */
  def cachedStats(dsPath: String, cacheEnabled: Boolean)
                 (fn: => DataStatsT)
                 (implicit ec: ExecutionContext): DataStatsT = {
    if(!cacheEnabled) {
      logWarn(s"DataStats cache is disabled. fetching for path=$dsPath", logStdout = CACHE_DEBUG)
      fn
    } else {
      getFromCache(dsPath) match {
        case Some(_try) =>
          logWarn(s"DataStats for path=$dsPath found in cache " +
            s"(computation completed=${true}, " +
            s"status=${_try.toOption.fold("Failure")(_ => "Success")})", logStdout = CACHE_DEBUG)
          _try
        case None =>
          logWarn(s"DataStats for path=$dsPath NOT found in cache, computing now and will add in cache", logStdout = CACHE_DEBUG)
          // NOTE: this will block and compute it in this Thread
          val statsResult = fn
          setCache(dsPath, statsResult)
          logWarn(s"DataStats cache was updated for path=$dsPath", logStdout = CACHE_DEBUG)
          statsResult
      }
    }
  }

  def statsForQE(statsConf: StatsConf,
                 spark: SparkSession,
                 qe: QueryExecution, dsName: String, inParallel: Boolean = false)(
                  implicit executionContext: ExecutionContext)
  : Try[Option[Map[String, Double]]] = {
    statsForDF(statsConf, GarsalixSparkHacks.toDataFrame(spark, qe), dsName, inParallel)
  }

  lazy val emptyStats = Map.empty[String, Double]

  /**
   * coalesce only lowers the partition count, with no shuffle. Both log lines read the partition
   * count of the original df, not of cDF.
   */
  def maybeCoalesce(df: DataFrame,
                    dsName: String,
                    statsConf: StatsConf): DataFrame = {
    if (statsConf.coalesceEnabled) {
      logInfo(s"About to coalesce the DataFrame of DS $dsName from ${df.rdd.getNumPartitions} to ${statsConf.coalesceWorkers}.")
      val cDF = df.coalesce(statsConf.coalesceWorkers)
      logInfo(s"Done: coalesce the DataFrame of DS $dsName from ${df.rdd.getNumPartitions} to ${statsConf.coalesceWorkers}.")
      cDF
    } else {
      df
    }
  }

  /**
   * Counts Filter nodes in the unoptimized logical plan. transformUp is used only to visit every
   * node, and each node is returned unchanged. For example, df.filter(a > 1).filter(b < 2) gives
   * 2, because the two filters are not yet merged.
   */
  def countDfFilters(df: DataFrame, dsInfo: String): Option[Long] = {
    def countCatalystFilters(lp: LogicalPlan) = {
      var filterCount = 0L
      lp.transformUp {
        case x: Filter ⇒ {
          filterCount += 1
          x
        }
      }
      filterCount
    }
    ErrorCapturerUtil.captureErrors(s"Unable to count extracted filters in $dsInfo") {
      countCatalystFilters(df.queryExecution.logical)
    }
  }

  /**
   * If filters are counted as 3, this adds applied=1.0 and count=3.0; a count of 0 adds 0.0 and
   * 0.0. If counting fails, stats is returned with neither key.
   */
  def maybeAddFiltersPresence(conf: StatsConf,
                              df: DataFrame,
                              dsInfo: String,
                              stats: Map[String, Double]): Map[String, Double] = {
    if(conf.reportInputFiltersPresence) {
      countDfFilters(df, dsInfo)
        .map(filtersCount => stats ++ Map(
          "_ksu_input_filters_applied" -> (if (filtersCount > 0) 1d else 0d),
          "_ksu_input_filters_count" -> filtersCount.toDouble
        )
        )
        .getOrElse(stats)
    } else {
      stats
    }
  }

  /**
   * The whole body is the by-name argument to cachedStats, keyed by dsName rather than by plan.
   * Two DataFrames with the same name therefore share one cached result.
   */
  def statsForDF(conf: StatsConf, df: DataFrame, dsName: String, inParallel: Boolean = false)(
    implicit ec: ExecutionContext): Try[Option[Map[String, Double]]] = cachedStats(dsName, conf.cachePerPath){

    val startTs = now
    logInfo(s"Preparing (statsForDF) to calculate ALL DataStats at $startTs for $dsName")

    lazy val statsF: Try[Map[String, Double]] = {
      calcColumnStats(conf, maybeCoalesce(df, dsName, conf), dsName)
    } recover {
      case NonFatal(err) =>
        logError(s"Error while computing ALL DataStats for DS $dsName " +
          s"in ${TimeUtils.formatDuration(startTs)} with message: ${err.getMessage}", err)
        emptyStats
    }

    statsF map { stats =>
      logInfo(s"Finished calculating ALL DataStats in ${TimeUtils.formatDuration(startTs)} for $dsName")
      // An empty map becomes None. A failed computation and a dataset with nothing to compute
      // therefore look the same to callers.
      if (stats.nonEmpty) {
        Some(maybeAddFiltersPresence(conf, df, dsName, stats))
      } else None
    }
  }

  private def now: Long = System.currentTimeMillis()

  case class MetricsSpec(nrowsEnabled: Boolean, enabledStatsAndColumns: Set[StatAndColumnInfo]){
    /**
     * True only when no (stat, column) pair is left and nrows is not enabled; in that case no
     * Spark query runs.
     */
    lazy val isDisabled = enabledStatsAndColumns.isEmpty && !nrowsEnabled

    lazy val overview = s"enabledStatsAndColumns: $enabledStatsAndColumns, nrowsEnabled: $nrowsEnabled"
  }

  /**
   * Numeric columns get the configured numeric stats and all other columns get count. Date and
   * timestamp columns also get first and last. For example, with simple stats on, (age Int, ts
   * Timestamp) gives age: count, mean, min, max and ts: count, first, last.
   */
  def prepareMetricsSpec(conf: StatsConf, df: DataFrame, dsName: String) = {
    logInfo(s"Preparing (calcColumnStats) which stats will have to be computed for DS  $dsName")

    val numericFields = SparkDatatypesUtil.numericFieldNames(df.schema)
    logInfo(s"Found Numerical fields in DS  $dsName: ${numericFields.size}")
    val numericStats = numericStatNames(conf)
    logInfo(s"Found Numerical stats that could be computed for DS $dsName: ${numericStats.size}")
    // Work only on non numeric fields
    val categoricalFields = df.schema.fields.filterNot(_.dataType.isInstanceOf[NumericType]).map(_.name)
    logInfo(s"Found NON Numerical fields in DS  $dsName: ${categoricalFields.size}")
    val categoricalStats = NULL_ONLY_STATS
    logInfo(s"Found NON Numerical stats to compute for DS  $dsName: ${categoricalStats.size}")

    val datetimeFields = df.schema.fields.filter(f => {
      f.dataType.isInstanceOf[TimestampType] || f.dataType.isInstanceOf[DateType]
    }).map(_.name)

    def mkStatsSet(statInfo: Map[String, String], colNames: Array[String]) = {
      statInfo.flatMap{
        case (sparkStat, damStat) => colNames.map(c => StatAndColumnInfo(damStat, sparkStat, c))
      }.toSet
    }

    val enabledStatsAndColumnsOrig: Set[StatAndColumnInfo] = (
      mkStatsSet(numericStats, numericFields) ++
        mkStatsSet(categoricalStats, categoricalFields) ++
        mkStatsSet(DATETIME_STATS, datetimeFields)
      )

    // Outside the default remote config, each pair is kept only if its needsComputing check passes
    // for conf.
    val enabledStatsAndColumns = if (conf.remoteConf.useDefaultConfig) {
      enabledStatsAndColumnsOrig
    } else {
      enabledStatsAndColumnsOrig.filter(m => m.needsComputing(conf))
    }

    logWarn(s"enabledStatsAndColumns for DS $dsName: ${enabledStatsAndColumns.take(50).map(x => x.colName + "." + x.statName)} " +
      s"(first 50 only of total ${enabledStatsAndColumns.size})")

    MetricsSpec(conf.metricEnabled(NUM_ROWS_STAT), enabledStatsAndColumns)
  }

  private def calcColumnStats(conf: StatsConf, df: DataFrame, dsName: String)
                             (implicit ec: ExecutionContext)
  : Try[Map[String, Double]] = {

    val startTs = now

    val metricsSpec = prepareMetricsSpec(conf, df, dsName)

    if (metricsSpec.isDisabled) {
      logFailure(s"Skipped calculating stats for DS $dsName because couldn't find any stats to compute, metricsSpec=$metricsSpec)")
      Success(Map.empty[String, Double])
    } else {

      logWarn(s"About to prepare the calculation of (next call: extractGarsalixStatsFromSpark) stats for DS $dsName " +
        s"at statTs= $startTs for metricsSpec=${metricsSpec.overview})")

      extractGarsalixStatsFromSpark(conf, df, metricsSpec, dsName, startTs)
    }
  }

  private def extractGarsalixStatsFromSpark(conf: StatsConf, df: DataFrame,
                                         metricsSpec: MetricsSpec, dsName: String, startTs: Long)
                                        (implicit ec: ExecutionContext): Try[Map[String, Double]] = {

      // For some reason, when using `summary` we get strings in general
      fetchStatsFromSpark(df, dsName, metricsSpec.enabledStatsAndColumns).map(statRows => {

        // Every pair plus nrows is built from each returned row, then anything metricEnabled
        // rejects is dropped. If more than one row comes back, later rows overwrite earlier keys
        // in toMap.
        val ksuStats: Map[String, Double] =  statRows.flatMap((row: Row) => {
          // The summary returns strings, so the value is parsed here. A null or non-numeric value
          // throws, and Try.map turns that into a Failure for the whole result.
          val totalNrows = row.getAs[String]("total_row_count").toDouble
          (metricsSpec.enabledStatsAndColumns.flatMap( entry => {
            toGarsalixStat(row, entry, totalNrows)
          }) ++
            Seq(NUM_ROWS_STAT -> totalNrows)
          ).filter(t => conf.metricEnabled(t._1))
        }).toMap

        logInfo(s"Finished calculating ALL DataStats in ${TimeUtils.formatDuration(startTs)} for $dsName")
        ksuStats
      })
  }

  private def fetchStatsFromSpark(df: DataFrame, dsName: String,
                          enabledStatsAndColumns: Set[StatAndColumnInfo])
                         (implicit ec: ExecutionContext): Try[Array[Row]] = {

    val startTs = now

    logInfo(s"About to schedule the computation of the columns stats for DS $dsName at $startTs")

    Try {
      val initComputeTs = now
      logInfo(s"Starting the computation of the columns stats for DS $dsName " +
        s"at $initComputeTs (${TimeUtils.formatDuration(startTs)} after its scheduling))")
      // Only the columns named by at least one enabled pair are selected, and each one only once,
      // so the summary scans no unused columns.
      val fieldNamesOkForStats = enabledStatsAndColumns.map(_.colName).toSeq.distinct

      val projectedDf = df.select(fieldNamesOkForStats.map(functions.col):_*)

      // All pairs go into one query, so a single Spark job computes every stat. Nothing runs until
      // collect.
      val statsQuery = Spark2_2_0StatFunctions.summary(projectedDf, enabledStatsAndColumns.map(_.toStatAndColumn))
      if (STATS_TRACE) {
        statsQuery.show()
        statsQuery.explain()
      }
      // Brings every summary row to the driver; any exception from the job becomes a Failure of
      // the enclosing Try.
      val r = statsQuery.collect()
      logInfo(s"Finished the computation (and collect) of the columns stats for DS $dsName " +
        s"- took ${TimeUtils.formatDuration(initComputeTs)} to compute (${TimeUtils.formatDuration(startTs)} after its scheduling))")
      r
    }
  }

  private def toGarsalixStat(row: Row,
                  entry: StatAndColumnInfo,
                  totalNrows: Double
                         ): Seq[(String, Double)] = {

    // Any error for one entry, such as a missing alias column, an unparsable value or a failure in
    // getGarsalixMetrics, yields an empty Seq. Only that entry is dropped; the others are kept.
    Try {
      val statValue = row.getAs[String](entry.dfColumnAlias)

      parseDouble(statValue)
        .toSeq
        .flatMap(statValueDouble => {
          entry.getGarsalixMetrics(totalNrows, statValueDouble)
        })

    }.toOption.toSeq.flatten
  }

  /**
   * "12.5" gives Some(12.5), while "abc" or null gives None, because the thrown exception is
   * caught.
   */
  def parseDouble(s: String): Option[Double] = try { Some(s.toDouble) } catch { case NonFatal(_) => None }

}
