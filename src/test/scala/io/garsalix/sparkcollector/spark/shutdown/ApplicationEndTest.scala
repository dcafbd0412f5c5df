/*
 * Launches TrackedApplication as a separate Java process in one of two tracking modes. It checks
 * that the process ends on its own without spark.stop(), and that its offline report holds the
 * last write with its row count. The parent writes a config sending offline reports to a temp
 * directory and passes it through KSU_CONF_FILE. It starts the child with the same class path,
 * waits up to two minutes, then reads and merges every batch in the report file.
 */
package io.garsalix.sparkcollector.spark.shutdown

import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.{Files, Paths}
import java.util.concurrent.TimeUnit

import io.garsalix.sparkcollector.GarsalixSparkCollector._
import io.garsalix.sparkcollector.TrackedSpark
import io.garsalix.sparkcollector.ingestion.offlinefile.OfflineIngestionFile
import io.garsalix.sparkcollector.utils.experimental.BatchFileNormalizer._
import org.apache.spark.sql.garsalix.GarsalixZeroCodeListener
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ApplicationEndTest {

  /** Runs TrackedApplication in a JVM of its own, which must end by itself with its write and its stats in the offline file. */
  private def assertEndsAndReportsItsWrite(mode: String): Unit = {
    val dir = Files.createTempDirectory("garsalix-app").toFile
    val conf = new File(dir, "garsalix.conf")
    Files.write(conf.toPath, s"report_to_file=true\noffline_report_dir_path=$dir\n".getBytes("UTF-8"))
    val java = Paths.get(sys.props("java.home"), "bin", "java").toString
    // Copies this JVM's --add-opens flags so the child gets the same module access as the JVM
    // running the tests.
    val opens = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.filter(_.startsWith("--add-opens"))
    // A Scala object's runtime class name ends in $; stripping it gives the companion class that
    // carries the static main forwarder.
    val builder = new ProcessBuilder((Seq(java) ++ opens ++ Seq("-cp", sys.props("java.class.path"), TrackedApplication.getClass.getName.stripSuffix("$"), mode, dir.getPath)).asJava)
    builder.environment().put("KSU_CONF_FILE", conf.getPath)
    val log = new File(dir, "app.log")
    val app = builder.redirectErrorStream(true).redirectOutput(log).start()
    val ended = app.waitFor(120, TimeUnit.SECONDS)
    // If the wait timed out, this kills the child before the assertion below fails, so it does not
    // outlive the test.
    app.destroyForcibly()
    assertTrue(ended, s"the application didn't end; its log: $log")
    // Each batch line is read raw, without normalizing or zeroing timestamps, and all are merged
    // with combineWith so the checks see every entity whatever batch it came in.
    val reported = OfflineIngestionFile.readFileOfBatches(new File(dir, "garsalix-offline.log").getPath, normalize = false, zeroTimestamp = false).reduce(_ combineWith _)
    assertTrue(reported.dataSources.get.exists(_.entity.pk.location.endsWith("/out")), reported.dataSources.toString)
    // Exactly one stats entry for /out is expected, and its nrows must equal the 5 rows written.
    assertEquals(Seq(5.0), TrackedSpark.statsOf(reported, "/out").map(_("nrows")))
  }

  @Test
  def anApplicationReturningWithoutStoppingSparkEndsAndItsLastWriteIsReportedWithStats(): Unit =
    assertEndsAndReportsItsWrite("track")

  @Test
  def zeroCodeTrackingStartedByTheLastWriteReportsItBeforeTheApplicationEnds(): Unit =
    assertEndsAndReportsItsWrite("zero-code")
}

/** TrackedApplication <track|zero-code> <dir>: its last write puts 5 rows into <dir>/out, tracked; it returns without spark.stop(). */
object TrackedApplication {
  def main(args: Array[String]): Unit = {
    // The arguments are the mode and the output directory; any other count fails this pattern
    // match with a MatchError.
    val Array(mode, dir) = args
    if (mode == "track") {
      val spark = TrackedSpark.session()
      spark.track()("report_to_file" -> true, "offline_report_dir_path" -> dir, "compute_stats" -> true, "compute_output_stats" -> true,
        "input_stats_via_rdd" -> true)
      // an earlier write whose input's stats run on the collector's RDD stats thread, which then waits for more
      spark.range(2).write.parquet(s"$dir/in")
      spark.read.parquet(s"$dir/in").write.parquet(s"$dir/earlier")
      // Lets the earlier write's reports complete before the last write, so that write is the one
      // still pending when main returns.
      TrackedSpark.awaitReports()
      spark.range(5).write.parquet(s"$dir/out")
    } else {
      val listener = classOf[GarsalixZeroCodeListener].getName
      val spark = TrackedSpark.session("spark.extraListeners" -> listener, "spark.sql.queryExecutionListeners" -> listener)
      // Set on the main thread's local properties, so it applies to the write that follows.
      spark.sparkContext.setLocalProperty("spark.databricks.job.id", "42")
      spark.range(5).write.parquet(s"$dir/out")
    }
  }
}
