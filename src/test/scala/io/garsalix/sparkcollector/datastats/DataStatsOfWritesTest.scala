/*
 * Runs one tracked job with output stats, quantiles, standard deviation and used-column-only input
 * stats turned on. It then compares three sets of reported figures. The first is for a written
 * Parquet file, the second for that file read back as a filtered input. The third is for an input
 * excluded by a path rule.
 */
package io.garsalix.sparkcollector.datastats

import java.sql.Timestamp

import io.garsalix.sparkcollector.TrackedSpark
import io.garsalix.sparkcollector.TrackedSpark.statsOf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DataStatsOfWritesTest {

  @Test
  def writesReportStatsOfTheirOutputsAndOfTheUsedColumnsOfTheirInputs(): Unit = {
    val (t1, t2) = (Timestamp.valueOf("2020-01-01 10:00:00"), Timestamp.valueOf("2020-01-02 10:00:00"))
    val reported = TrackedSpark.run("compute_stats" -> true, "compute_output_stats" -> true, "remote_conf_enabled" -> false,
      "output_stats_compute_quantiles" -> true, "output_stats_compute_std_dev" -> true, "input_stats_for_only_used_columns" -> true,
      "stats_path_exclusion_rules" -> "regexp-match:.*/skipped->>exclude") { (spark, dir) =>
      import spark.implicits._
      Seq((1, "a", t1), (2, null, t2), (4, "c", null)).toDF("id", "name", "ts").write.parquet(s"$dir/events")
      Seq((2, 7)).toDF("id", "w").write.parquet(s"$dir/skipped")
      spark.read.parquet(s"$dir/events").filter($"id" > 1).join(spark.read.parquet(s"$dir/skipped"), "id").select($"id", $"ts", $"w")
        .write.parquet(s"$dir/out")
    }
    // The output stats of events are the entry that has no input-filter count.
    val Seq(events) = statsOf(reported, "/events").filterNot(_.contains("_ksu_input_filters_count"))
    // For ids 1, 2 and 4 the quartiles are values of the column (1, 2 and 4). Name and ts each
    // have one null among three rows. ts first and last are the epoch milliseconds of t1 and t2.
    val expected = Map("nrows" -> 3d, "id.nrows" -> 3d, "id.nullrows" -> 0d, "id.min" -> 1d, "id.max" -> 4d, "id.25%" -> 1d, "id.median" -> 2d,
      "id.75%" -> 4d, "name.nrows" -> 2d, "name.nullrows" -> 1d, "ts.nrows" -> 2d, "ts.nullrows" -> 1d, "ts.first" -> t1.getTime.toDouble, "ts.last" -> t2.getTime.toDouble)
    assertEquals(expected, events -- Seq("id.mean", "id.stddev"))
    // The mean is (1 + 2 + 4) / 3 = 7/3. The squared deviations sum to 16/9 + 1/9 + 25/9 = 14/3,
    // and dividing by n - 1 = 2 gives a variance of 7/3, so the stddev is its square root.
    assertEquals(7d / 3, events("id.mean"), 1e-9)
    assertEquals(math.sqrt(7d / 3), events("id.stddev"), 1e-9)

    val Seq(eventsAsInput) = statsOf(reported, "/events").filter(_.contains("_ksu_input_filters_count"))
    // As an input only id and ts are used by the query, so name has no stats. The filter id > 1
    // leaves 2 of 3 rows and counts as one applied filter.
    assertEquals(Set("nrows", "id", "ts", "_ksu_input_filters_applied", "_ksu_input_filters_count"), eventsAsInput.keySet.map(_.split('.').head))
    assertEquals(Seq(2d, 1d), Seq(eventsAsInput("nrows"), eventsAsInput("_ksu_input_filters_applied")))
    // The exclusion rule matches skipped, so no input stats carrying the filter count are reported
    // for it.
    assertFalse(statsOf(reported, "/skipped").exists(_.contains("_ksu_input_filters_count")), "excluded input")
    assertEquals(1, statsOf(reported, "/out").size)
  }
}
