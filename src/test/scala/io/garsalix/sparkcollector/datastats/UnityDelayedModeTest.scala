/*
 * Shows that in Unity on-demand mode a write reports nothing until computeDelayedStats runs. After
 * that call its lineage run and output stats arrive together.
 */
package io.garsalix.sparkcollector.datastats

import io.garsalix.sparkcollector.{GarsalixSparkCollector, TrackedSpark}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class UnityDelayedModeTest {

  @Test
  def lineageAndStatsWaitForComputeDelayedStats(): Unit = {
    val server = new TrackedSpark.Server("{}")
    try {
      val spark = server.tracked("unity_on_demand_mode" -> true, "compute_stats" -> true, "compute_output_stats" -> true, "remote_conf_enabled" -> false)
      import spark.implicits._
      Seq((1, "Ada"), (2, null)).toDF("id", "name").write.parquet(s"${server.dir}/customers")
      // Nothing has reached the server after the write.
      assertEquals(None, server.reported().lineageRuns)
      GarsalixSparkCollector.computeDelayedStats(spark)
      val reported = server.reported()
      assertEquals(1, reported.lineageRuns.get.size)
      // Two rows written, one of them with a null name, still count as 2.
      assertEquals(Seq(2d), TrackedSpark.statsOf(reported, "/customers").map(_("nrows")))
    } finally server.stop()
  }
}
