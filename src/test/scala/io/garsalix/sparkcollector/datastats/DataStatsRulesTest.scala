/*
 * Unit checks for the stats settings. They cover how path exclusion rules are parsed and applied
 * in order. They also cover how a remote metric response for one logical data source replaces the
 * local stats flags.
 */
package io.garsalix.sparkcollector.datastats

import io.garsalix.sparkcollector.config.remote.{LdsEntry, RemoteMetricConfResponse, RemoteStatsConfEntry}
import io.garsalix.sparkcollector.datasources.PathExclusionRule
import io.garsalix.sparkcollector.spark.datastats.{DataStatsExtractor, StatAndColumnInfo, StatsConf}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DataStatsRulesTest {

  @Test
  def firstFullyMatchingExclusionRuleDecidesAndMalformedRulesAreDropped(): Unit = {
    // The third entry lacks the regexp-match prefix and is dropped.
    val rules = PathExclusionRule.parseRuleList(Seq("regexp-match:.*/raw/keep->>include", "regexp-match:.*/raw/.*->>exclude", "raw->>exclude"))
    assertEquals(2, rules.size)
    assertEquals(Seq(true, false, true, true), Seq("s3://b/raw/keep", "s3://b/raw/x", "s3://b/clean/x", "s3://b/raw").map(PathExclusionRule.isIncluded(_, rules)))
  }

  @Test
  def remoteActiveMetricsReplaceTheLocalFlags(): Unit = {
    // Every local flag is off except simple numeric stats, so anything beyond them must come from
    // the remote entry.
    val local = StatsConf(computeSimpleNumStats = true, computeQuantiles = false, cachePerPath = false, coalesceEnabled = false, computeStddev = false,
      globalDatastatsEnabled = false)
    val response = RemoteMetricConfResponse("p", Some(Seq(
      RemoteStatsConfEntry(LdsEntry(Some("sales"), None), useDefaultConfig = false, Some(Seq("amount.median", "amount.nullrows"))),
      RemoteStatsConfEntry(LdsEntry(Some("silent"), None), useDefaultConfig = false, Some(Nil)))), None)
    val remote = local.withRemoteConf(response.getByLdsName("sales"))
    assertTrue(remote.statsEnabled)
    // Asking for a median brings in the quantiles, and stddev appears too, although the local
    // flags have both off.
    assertEquals(Set("count", "mean", "min", "max", "25%", "50%", "75%", "stddev"), DataStatsExtractor.numericStatNames(remote).keySet)
    val wanted = Seq(StatAndColumnInfo("median", "50%", "amount"), StatAndColumnInfo("nrows", "count", "amount"), StatAndColumnInfo("min", "min", "amount"))
      .map(_.needsComputing(remote))
    assertEquals(Seq(true, true, false), wanted, "the not-null count is needed for nullrows")
    // An entry with an empty active-metric list turns stats off.
    assertFalse(local.withRemoteConf(response.getByLdsName("silent")).statsEnabled, "no active metrics")

    // A name with no entry falls back to the local flags: no quantiles or stddev, and stats off.
    val unknown = local.withRemoteConf(response.getByLdsName("other"))
    assertFalse(unknown.statsEnabled, "local settings")
    assertEquals(Set("count", "mean", "min", "max"), DataStatsExtractor.numericStatNames(unknown).keySet)
  }
}
