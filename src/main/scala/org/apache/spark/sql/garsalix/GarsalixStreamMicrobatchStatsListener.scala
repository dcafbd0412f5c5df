/*
 * Attaches Spark `observe()` aggregations to an output DataFrame so per-column statistics are
 * computed while the query writes. A streaming listener then gathers those observed metrics
 * together with each micro-batch's progress figures and hands them to
 * `StreamingDataStatsReporter`. `addOutputObservations` names each observation with the prefix
 * "ksu_metrics_output", and `onQueryProgress` selects metrics by that same prefix, so the two must
 * stay in step. The listener only receives events after `activate` registers it on a session.
 * Stats are sent at once when the stream's lineage is already known; otherwise they are buffered
 * with their timestamp.
 */
package org.apache.spark.sql.garsalix

import java.time.{LocalDateTime, ZoneOffset}
import java.time.format.DateTimeFormatter

import io.garsalix.sparkcollector.GarsalixSparkCollector
import io.garsalix.sparkcollector.ingestion.streaming.{StreamingDataStatsReporter, UnsentDataStats}
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spark.datastats.{DataStatsExtractor, StatsConf}
import io.garsalix.sparkcollector.spark.streaming.StreamingUtils
import io.garsalix.sparkcollector.utils.TimeUtils
import org.apache.spark.sql.garsalix.SparkV2vsV3Proxy.toTimestampEpochMillis
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.streaming.StreamingQueryListener
import org.apache.spark.sql.streaming.StreamingQueryListener.{QueryProgressEvent, QueryStartedEvent, QueryTerminatedEvent}
import org.apache.spark.sql.{Column, DataFrame, SparkSession, functions}

import scala.collection.JavaConverters._
import scala.util.Try
import scala.util.control.NonFatal

object GarsalixObserveMetrics extends GarsalixLogging {
  implicit class SparkDfWithObserveMetrics(df: DataFrame) {
    def addOutputObservations(computeCountDistinct: Boolean = false): DataFrame = GarsalixObserveMetrics.addOutputObservations(df, computeCountDistinct)
  }

  implicit class KsuSparkColumnOps(c: Column) {
    /**
     * Casting first and then coalescing turns a null aggregate, such as a sum over zero rows, into
     * 0.0 instead of null.
     */
    def orZeroIfNull: Column = functions.coalesce(c.cast("double"), functions.lit(0.0))
  }

  /**
   * Builds one aggregate per statistic, named "<field>.<stat>", plus a trailing "nrows". For
   * example, a numeric column "price" with default flags yields price.min, price.mean, price.max,
   * price.stddev, the null-row and non-null-row counts, then nrows.
   */
  def aggregations(df: DataFrame, computeSimpleNumStats: Boolean = true, computeStddev: Boolean = true, computeCountDistinct: Boolean = false): Array[Column] = {
    // Date and timestamp first/last stats are switched on and off by the same flag as the numeric
    // min/mean/max.
    val computeDatetimeStats: Boolean = computeSimpleNumStats

    // Adds 1 per row. Over an empty input the sum is null, which `orZeroIfNull` turns into 0.0.
    lazy val rowcount = Seq(functions.sum(functions.lit(1)).orZeroIfNull.as("nrows"))

    val aggrs = df.schema.fields.flatMap(f => {
      val sparkColumn = functions.col(f.name)

      val dataType = f.dataType
      def dotStat(suffix: String) = f.name + "." + suffix

      lazy val numeric = if (computeSimpleNumStats) Seq(
        functions.min(sparkColumn).as(dotStat("min")),
        functions.mean(sparkColumn).as(dotStat("mean")),
        functions.max(sparkColumn).as(dotStat("max"))
      ) else Seq.empty
      lazy val maybeStddev = if (computeStddev) Seq(
        functions.stddev(sparkColumn).as(dotStat("stddev"))
      ) else Seq.empty
      lazy val nullrows = Seq(
        functions.count(functions.when(sparkColumn.isNull, 1)).orZeroIfNull.as(dotStat(DataStatsExtractor.NULL_ROWS_STAT))
      )
      lazy val notNullrows = Seq(
        functions.count(sparkColumn).orZeroIfNull.as(dotStat(DataStatsExtractor.NUM_ROWS_STAT))
      )
      lazy val maybeCountDistinct = if (computeCountDistinct) Seq(
        functions.approx_count_distinct(sparkColumn).orZeroIfNull.as(dotStat("nlevels")) // this is an approximation!
      ) else Seq.empty

      lazy val datetimeStats = if (computeDatetimeStats) {
        // The date or timestamp is converted to epoch millis by the proxy helper, so min and max
        // come out as numbers labelled first and last.
        val tsAsEpochMillis: Column = Column(toTimestampEpochMillis(sparkColumn.expr, f.dataType))
        Seq(
          functions.min(tsAsEpochMillis).as(dotStat("first")),
          functions.max(tsAsEpochMillis).as(dotStat("last"))
        )
      } else Seq.empty

      // Any other type, such as strings or booleans, gets only the null/non-null counts and the
      // optional distinct count.
      val typeStats = dataType match {
        case _ : org.apache.spark.sql.types.NumericType => numeric ++ maybeStddev
        case org.apache.spark.sql.types.TimestampType | org.apache.spark.sql.types.DateType =>
          datetimeStats
        case _ => Seq.empty
      }
      typeStats ++ nullrows ++ notNullrows ++ maybeCountDistinct
    })

    (aggrs ++ rowcount).map(c => c.cast("double")) // everything is double
  }

  def addOutputObservations(df: DataFrame, computeCountDistinct: Boolean = false): DataFrame = {
    // When the session has no event handler, or output stats are disabled, the DataFrame is
    // returned unchanged with no observation attached.
    GarsalixSparkCollector.getGarsalixEventHandlerForSession(df.sparkSession).map(eventHandler => {
      val conf = eventHandler.lineageDispatcher.environmentProvider_
      val statsConf: StatsConf = conf.statsConfs.outputDs
      if (conf.outputDatastatsEnabled){
        val aggrs = aggregations(df, statsConf.computeSimpleNumStats, statsConf.computeStddev, computeCountDistinct)
        // `observe` takes its first column as a separate argument, so the list is split into head
        // and tail here.
        aggrs.toList match {
          case firstAggr :: otherAggrs => {
            // Appending the current millis gives each call its own observation name while keeping
            // the prefix the listener filters on.
            df.observe(s"ksu_metrics_output_${System.currentTimeMillis()}", firstAggr, otherAggrs: _*)
          }
          case _ => df
        }
      }else{
        logInfo("Garsalix output stats not enabled - not adding output observations")
        df
      }
    }).getOrElse{
      logInfo("Garsalix spark collector is not initialized yet - can not add output observations")
      df
    }
  }
}

class GarsalixStreamMicrobatchStatsListener extends StreamingQueryListener with GarsalixLogging {

  override def onQueryStarted(event: QueryStartedEvent): Unit = {}

  /**
   * The whole body runs inside `Try`, and non-fatal errors are only logged, so a failure here does
   * not propagate out of the listener callback.
   */
  override def onQueryProgress(event: QueryProgressEvent): Unit = {
    Try {
      logInfo("Garsalix got a Spark stream progress report, will try to report datastats")
      val p = event.progress
      // note that `p.id` is the streamId that remains the same when the stream is restarted from checkpoints
      // `p.runId` is a random UUID that changes when a streaming query is restarted from checkpoints
      val streamId = StreamingUtils.getStreamId(p.id.toString, p.runId.toString)
      val numSinkRows = p.sink.numOutputRows.toDouble

      // Several matching observations are flattened into one map. If two of them share a stat
      // name, the later entry overwrites the earlier one.
      val statsFromObserve = p.observedMetrics.asScala.filterKeys(_.startsWith("ksu_metrics_output")).flatMap{
        case (metricLabel, row: GenericRowWithSchema) =>
          logInfo("found some stats from observe")
          val statNames = row.schema.fields.map(_.name)
          // Values that are not `Double`, for example a null result, are dropped rather than
          // reported.
          statNames.flatMap(f => row.get(row.fieldIndex(f)) match {
            case d: Double => Some(f -> d)
            case _ => None
          })
        case (metricLabel, anyOther) => logInfo("found some stats from observe, but Row didn't contain schema"); Map.empty

      }.toMap

      // eventTime: Statistics of event time seen in this batch. It may contain the following keys:
      // [max -> "2016-12-05T20:54:20.827Z", min -> "2016-12-05T20:54:20.827Z", avg -> "2016-12-05T20:54:20.827Z", watermark -> "2016-12-05T20:54:20.827Z"]
      // All timestamps are in ISO8601 format, i.e. UTC timestamps.
      logInfo(s"found some stream stats from observe: ${statsFromObserve}")
      // Event-time entries that fail to parse as ISO8601 are skipped, so only the parsable ones
      // become eventTime.* stats.
      val statsFromEventTime = p.eventTime.asScala.flatMap{ case (eventTimeType /*max,min,avg,etc*/, value) =>
        // since stats are double anyway thus we try to parse timestamp into Double
        maybeParseToTimestampMillisDouble(value).map(ts => (s"eventTime.${eventTimeType}", ts))
      }.toMap

      // The batch end is the start plus `batchDuration` in millis. For example, a start of 1000
      // and a duration of 250 give an end of 1250. If the timestamp does not parse, both entries
      // are omitted.
      val batchStartEndTs = maybeParseToTimestampMillisDouble(p.timestamp).map{(batchStartTsMillis: Double) =>
        Map(
          ("sparkStreamsBatch.start" -> batchStartTsMillis),
          ("sparkStreamsBatch.end" -> (batchStartTsMillis + p.batchDuration*1.0/*millis*/)),
        )
      }.getOrElse(Map.empty)

      // stats that are common for all streams from micro-batch streaming query progress
      val statsData = Map(
        "sparkStreamsBatch.numInputRows" -> p.numInputRows.toDouble,
        "sparkStreamsBatch.sink_numOutputRows" -> numSinkRows,
        "sparkStreamsBatch.inputRowsPerSecond" -> p.inputRowsPerSecond,
        "sparkStreamsBatch.processedRowsPerSecond" -> p.processedRowsPerSecond
      ) ++ statsFromEventTime ++ batchStartEndTs ++ statsFromObserve

      // This one timestamp is used both for immediate reporting and for buffered stats, so it
      // records when the progress event was handled.
      val ts = TimeUtils.getCurrentTimestamp(asMillis = true)

      // send stats or buffer for later (till lineage is processed)
      StreamingDataStatsReporter.maybeStreamLineage(streamId).orElse {
        // Returning `None` after buffering leaves nothing for the following `foreach`, so buffered
        // stats are not also sent now.
        logInfo("Lineage for stream was not processed yet, datastats will be reported only after lineage processing succeeded")
        StreamingDataStatsReporter.registerStatsForSendingLater(streamId, UnsentDataStats(ts, statsData))
        None
      }.foreach(l => {
        logInfo("Reporting stream datastats")
        StreamingDataStatsReporter.reportDatastatsToGarsalix(l, statsData, ts)
        logInfo("Stream datastats were enqueued for reporting")
      })

      p.sources // these are sources
    }.recover{case NonFatal(err) => logError("failure in Stream onQueryProgress", err)}
  }

  /**
   * The recover block logs and then rethrows, so the `Try` stays failed and `toOption` yields
   * `None` for any unparsable string.
   */
  private def maybeParseToEpochMillis(s: String): Option[Long] = {
    Try {
      // spark in json uses ISO8601 e.g. "timestamp" : "2016-12-05T20:54:20.827Z"
      java.time.Instant.parse(s).toEpochMilli
    }.recover {
      case NonFatal(err) =>
        logInfo(s"Unable to Parse Spark ISO8601 timestamp value: ${s}")
        throw err
    }.toOption
  }

  private def maybeParseToTimestampMillisDouble(s: String): Option[Double] = {
    maybeParseToEpochMillis(s).map(_.toDouble)
  }

  override def onQueryTerminated(event: QueryTerminatedEvent): Unit = {}

}

object GarsalixStreamMicrobatchStatsListener {
  def activate(sparkSession: SparkSession) = {
    // activate Stream stats Listener for Garsalix to report data-stats of Streaming processes
    val garsalixStreamListener = new GarsalixStreamMicrobatchStatsListener()
    // Progress events reach the listener only after this registration, and each call adds a
    // further listener instance.
    sparkSession.streams.addListener(garsalixStreamListener)
  }
}
