/*
 * Computes per-path statistics for input datasets and memoizes them as futures in a process-wide
 * map keyed by path, which is replaced atomically on each write. statsForRDDs sends only the paths
 * not yet cached to RDDFastMultiStats in one background future and drops null values.
 * cachedMultiStats chooses those paths, stores the shared batch future under each of them, evicts
 * it if it fails, and merges every awaited result into one map. Because futures rather than
 * results are cached, a caller that arrives after a future is stored awaits it instead of starting
 * another computation.
 */
package io.garsalix.sparkcollector.rdd

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.utils.AtomicRefUtils
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spark.datastats.{DataStatsExtractor, StatsConf}
import io.garsalix.sparkcollector.utils.TimeUtils
import org.apache.spark.sql.DataFrame

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

object RDDStatsCache extends GarsalixLogging {

  /**
   * Outer key is the dataset path; the inner map holds that path's statistic values.
   */
  type RddDataStatsEntriesT = Map[String, Map[String, Double]]

  type RddDataStatsT = Future[RddDataStatsEntriesT]

  @transient private val rddMultiStatsCache: AtomicReference[Map[String, RddDataStatsT]] = new AtomicReference[Map[String, RddDataStatsT]](Map.empty)

  def emptyMap: Map[String, Map[String, Double]] = Map.empty

  def statsForRDDs(conf: StatsConf,
                   inputPaths: Seq[String],
                   outputPath: String,
                   spark: org.apache.spark.sql.SparkSession,
                   dsType: RddDatasourceType.Value,
                   maybeDataFrames: Map[String, DataFrame] = Map.empty
                  )
                  (implicit ec: ExecutionContext)
  : Future[RddDataStatsEntriesT] = {
    val startTs = TimeUtils.now()
    logInfo(s"Preparing (statsForRDDs) to fetch ${dsType.toString} DataStats for multiple RDDs at ${startTs} for output ${outputPath} (inputCount=${inputPaths.size})")
    // When conf.cachePerPath is false, every path is recomputed on every call.
    cachedMultiStats(inputPaths, outputPath,
      conf.cachePerPath
    ) { notYetCachedPaths =>
      Future {
        val bodyStartTs = TimeUtils.now()
        logInfo(s"Starting to calculate RDD ${dsType.toString} DataStats for multiple RDDs at ${bodyStartTs} for output ${outputPath} (inputCount=${inputPaths.size}, notYetCachedPaths=${notYetCachedPaths.size})")
        // A None result counts as no statistics. Null values are then dropped and the rest are
        // unboxed, so ("count", 5.0), ("max", null) becomes Map("count" -> 5.0).
        val res: RddDataStatsEntriesT = RDDFastMultiStats.computeStatsByPath(
          paths = notYetCachedPaths,
          spark = spark,
          partitions = conf.coalesceWorkers,
          coalesce = conf.coalesceEnabled,
          dsType = dsType,
          maybeDataFrames = maybeDataFrames
        ).getOrElse(Map.empty)
        // remove nulls
        .mapValues(arrayOfJDoubles => arrayOfJDoubles.filter(_._2 != null).map(a => a._1 -> (a._2: Double)).toMap)
        logInfo(s"Finished calculating RDD ${dsType.toString} DataStats for multiple RDDs in ${TimeUtils.formatDuration(bodyStartTs)} at ${bodyStartTs} for output ${outputPath} (inputCount=${inputPaths.size}, notYetCachedPaths=${notYetCachedPaths.size}, statsCount=${res.size}), will wait for the rest from the cache")
        res
      }
    }
  }

  /**
   * The returned future may still be running or may have failed.
   */
  def getFromRddCache(dsPath: String): Option[RddDataStatsT] = {
    rddMultiStatsCache.get().get(dsPath)
  }

  /**
   * Adds or replaces the entry for dsPath and returns the same future, so the caller can chain on
   * it.
   */
  def setRddCache(dsPath: String, dataStats: RddDataStatsT): RddDataStatsT = {
    import AtomicRefUtils._
    rddMultiStatsCache.atomicallyUpdate(_ ++ Map(dsPath -> dataStats))
    dataStats
  }

  def cachedMultiStats(dsPaths: Seq[String], outDsPath: String, cacheEnabled: Boolean)
                      (fetchMultiFn: Seq[String] => Future[RddDataStatsEntriesT])
                      (implicit ec: ExecutionContext)
  : Future[RddDataStatsEntriesT] = {
    // This branch neither reads nor writes the cache.
    if (!cacheEnabled) {
      logWarn(s"RDD DataStats cache is disabled", DataStatsExtractor.CACHE_DEBUG)
      fetchMultiFn(dsPaths)
    } else {
      // only fetch the ones not in cache
      val (pathsInCache, pathsToCompute) = dsPaths.partition(getFromRddCache(_).nonEmpty)
      logWarn(s"[multiRdd] DataStats for ${pathsInCache.size} inputPaths found in cache, while stats for another ${pathsToCompute.size} paths need to be computed now for lineage with output ${outDsPath}", DataStatsExtractor.CACHE_DEBUG)

      // batch-compute stats for uncached paths
      val toComputeFutures = {
        if (pathsToCompute.nonEmpty) {
          // compute it once, and put the future in the cache...
          val uncompletedCurrentStats: Future[RddDataStatsEntriesT] = fetchMultiFn(pathsToCompute).recover({
            // The error is only logged and then rethrown, so the future still fails and the
            // eviction below still runs.
            case NonFatal(ex) =>
              logError(s"[multiRdd] Error computing DataStats for ${pathsToCompute.size} paths (and ${pathsInCache.size} inputPaths found in cache) for lineage with output ${outDsPath}", ex)
              throw ex
          })
          // Every uncomputed path maps to the same batch future, so one fetch serves them all. A
          // failed batch leaves the cache, so that later calls compute its paths again.
          pathsToCompute.foreach(setRddCache(_, uncompletedCurrentStats))
          uncompletedCurrentStats.failed.foreach { _ =>
            import AtomicRefUtils._
            // The identity check (eq) removes only the entries that point to this batch's future.
            // Entries that a later call has stored for the same paths are kept.
            rddMultiStatsCache.atomicallyUpdate(_.filterNot(_._2 eq uncompletedCurrentStats))
          }
          Seq(uncompletedCurrentStats)
        } else {
          Nil
        }
      }

      // await all if there is anything to await for...
      val earlierStatsToAwait = pathsInCache.flatMap(x => getFromRddCache(x)).toSet.map(
        (f: Future[Map[String, Map[String, Double]]]) => f.recover({
        // A failed earlier batch adds an empty map, so it does not fail this call. A failure in
        // this call's own batch is not recovered here, so the returned future fails.
        case NonFatal(_) => emptyMap
      })
      )
      // toSet merges paths that share one batch future, so each future is awaited and merged once.
      val pendingStatsToAwait = earlierStatsToAwait ++ toComputeFutures.toSet
      // Whole batch maps are merged, so the result can include paths that were not requested. When
      // the same path appears in more than one map, the later map in the fold wins, and the set's
      // order is not fixed.
      Future
        .sequence(pendingStatsToAwait)
        // combine the maps into one map
        .map(seqOfMaps => seqOfMaps.foldLeft(Map.empty[String, Map[String, Double]])(_ ++ _))
    }
  }
}
