package io.garsalix.sparkcollector.config

import io.garsalix.sparkcollector.TrackedSpark
import io.garsalix.sparkcollector.TrackedSpark.statsOf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RemoteMetricsConfigTest {

  @Test
  def activeMetricsOfTheServerReplaceTheLocalSettingsAndAFailedAnswerDropsTheStats(): Unit = {
    val server = new TrackedSpark.Server("""{"processes": {"sales-job": {"metricsConfiguration": {
      "x/sales": {"activeMetrics": ["nrows", "amount.mean", "amount.nullrows"]}, "x/customers": {"useDefaultConfig": true}}}}}""")
    try {
      val spark = server.tracked("process_name" -> "sales-job", "compute_stats" -> true)
      import spark.implicits._
      val dir = server.dir
      Seq((1, "Ada"), (2, null)).toDF("id", "name").write.parquet(s"$dir/x/customers")
      Seq((1, 2.5), (2, 3.5)).toDF("id", "amount").write.parquet(s"$dir/x/sales")
      spark.read.parquet(s"$dir/x/sales").join(spark.read.parquet(s"$dir/x/customers"), "id").write.parquet(s"$dir/x/report")
      val before = server.reported()
      // These are the local default stats for a two-column input.
      val local = Set("nrows", "id.nrows", "id.nullrows", "id.min", "id.max", "id.mean", "name.nrows", "name.nullrows")
      // Keys starting with _ksu are left out before comparing.
      assertEquals(Seq(local), statsOf(before, "/x/customers").map(_.keySet.filterNot(_.startsWith("_ksu"))), "input only: local settings")
      // Sales is expected to get two stats, one as an output and one as an input of the join, both
      // limited to the three active metrics.
      assertEquals(Seq.fill(2)(Set("nrows", "amount.mean", "amount.nullrows")), statsOf(before, "/x/sales").map(_.keySet.filterNot(_.startsWith("_ksu"))),
        "output and input: remote metrics, though output stats are off locally")
      // The mean of 2.5 and 3.5 is 3.0.
      assertEquals(3d, statsOf(before, "/x/sales").head("amount.mean"))

      // The settings are no longer valid JSON, so the next metrics answer cannot be read.
      server.answer("not json")
      spark.read.parquet(s"$dir/x/sales").write.parquet(s"$dir/x/late")
      val after = server.reported()
      // Still two sales stats: the late read adds none, although its lineage is reported.
      assertEquals(2, statsOf(after, "/x/sales").size)
      assertTrue(after.dataSources.get.exists(_.entity.pk.location.endsWith("/x/late")), "lineage still sent")
    } finally server.stop()
  }
}
