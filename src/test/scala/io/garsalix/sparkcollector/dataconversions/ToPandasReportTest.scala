/*
 * Exercises the toPandas lineage report the Python side requests. A filtered Parquet read becomes
 * a report of its single input, that input's schema and its pushed filters. The input's stats are
 * then attached to a lineage run named by the caller. The process and run GUIDs read from the
 * session during the run must match those the server receives.
 */
package io.garsalix.sparkcollector.dataconversions

import io.garsalix.sparkcollector.TrackedSpark
import io.garsalix.sparkcollector.pyspark.{ProcessRunInfo, PySparkUtils}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration

class ToPandasReportTest {

  /** As the Python side calls it through Py4J: every argument given, Java collections back. */
  @Test
  def toPandasReportGivesInputsSchemasFiltersAndSendsStatsAgainstThePythonRun(): Unit = {
    // A session that has not run tracked work has no process or run GUID yet.
    assertNull(PySparkUtils.getProcessAndRunGuid(TrackedSpark.session()))
    var run: ProcessRunInfo = null
    val reported = TrackedSpark.run("process_name" -> "pandas-job", "compute_stats" -> true, "remote_conf_enabled" -> false) { (spark, dir) =>
      import spark.implicits._
      Seq((1, 2.5), (2, 3.5), (3, 1.0)).toDF("id", "amount").write.parquet(s"$dir/sales")
      val df = spark.read.parquet(s"$dir/sales").filter($"amount" > 2)
      val report = SparkToPandasConversionTracker.fetchToPandasReport(df, "pd1", None, Duration("60 seconds"))
      val Seq(input) = report.lineage.asScala
      assertTrue(input.ds.pk.location.endsWith("/sales"))
      assertEquals(Seq("id", "amount"), input.schema.fields.asScala.map(_.name))
      // The predicate is rendered as SQL text, with the not-null check Spark adds for the
      // comparison placed ahead of it.
      assertEquals(Seq(Seq("( ( amount IS NOT NULL )  AND ( amount > 2.0 ) )")), report.getInputFilters.asScala.values.map(_.asScala).toSeq)
      run = PySparkUtils.getProcessAndRunGuid(spark)
      input.schema.getStats() // waits for the stats
      input.schema.attachStatsTo("k-python-lineage-run")
      Thread.sleep(500) // attachStatsTo sends from another thread
    }
    assertEquals((Seq(run.processGuid), Seq(run.processRunGuid)),
      (reported.processes.get.map(_.entity.pk.guid).distinct, reported.processRuns.get.map(_.entity.pk.guid).distinct))
    val attached = reported.dataStats.get.map(_.entity).filter(_.pk.lineageRunRef.byGUID.contains("k-python-lineage-run"))
    // Two of the three rows have amount above 2 (2.5 and 3.5), so the stats attached to the named
    // run count 2 rows.
    assertEquals(Seq(2d), attached.map(_.stats("nrows")))
  }
}
