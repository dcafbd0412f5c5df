/*
 * Runs a rate stream into a memory sink with output observations added. It checks that each
 * micro-batch reports its own stats entry and lineage run, carrying row counts, min and max, null
 * counts and the batch start and end times.
 */
package io.garsalix.sparkcollector.streaming

import io.garsalix.sparkcollector.TrackedSpark
import org.apache.spark.sql.garsalix.GarsalixObserveMetrics._
import org.apache.spark.sql.functions
import org.apache.spark.sql.streaming.Trigger
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class StreamMicrobatchStatsTest {

  @Test
  def eachMicroBatchReportsALineageRunWithItsStats(): Unit = {
    val reported = TrackedSpark.run("compute_stats" -> true, "compute_output_stats" -> true) { (spark, _) =>
      import spark.implicits._
      // even keeps value only when it is even and is null otherwise, so its null count is the
      // number of odd values in a batch.
      val query = spark.readStream.format("rate").option("rowsPerSecond", 20).load()
        .withColumn("even", functions.when($"value" % 2 === 0, $"value")).addOutputObservations()
        .writeStream.format("memory").queryName("rates").trigger(Trigger.ProcessingTime(300))
        .start()
      // Polls until three batches have received rows or the query has stopped, then stops it so
      // the tracked run can end.
      while (query.isActive && query.recentProgress.count(_.numInputRows > 0) < 3) Thread.sleep(100)
      query.stop()
    }
    val stats = reported.dataStats.get.map(_.entity)
    assertTrue(stats.size >= 3, stats.toString)
    val batch = stats.find(_.stats.get("sparkStreamsBatch.numInputRows").exists(_ > 0)).get.stats
    assertEquals(batch("sparkStreamsBatch.numInputRows"), batch("nrows"))
    assertTrue(batch("value.max") >= batch("value.min"), batch.toString)
    assertEquals(0.0, batch("value.nullrows"))
    // Each row is counted once in value and once in even, either as a value or as a null. For
    // example, a 20-row batch with 10 odd values gives even.nrows 10 and even.nullrows 10, summing
    // to nrows.
    assertEquals(Seq(batch("nrows"), batch("nrows")), Seq(batch("value.nrows"), batch("even.nrows") + batch("even.nullrows")))
    assertTrue(batch("even.nullrows") > 0, batch.toString)
    assertTrue(batch("sparkStreamsBatch.end") - batch("sparkStreamsBatch.start") < 60000, batch.toString)
    // Fails if every batch start is a whole second, meaning the times lost their milliseconds.
    assertFalse(stats.forall(_.stats("sparkStreamsBatch.start") % 1000 == 0), "batch starts keep their milliseconds")
    // No two stats entries may share a lineage run reference.
    assertEquals(stats.map(_.pk.lineageRunRef).distinct.size, stats.size)
  }
}
