/*
 * Runs two tracked writes with report_to_file set. It then compares what the server received with
 * what the offline log holds.
 */
package io.garsalix.sparkcollector.ingestion

import java.nio.file.Files

import io.garsalix.dam.model.BatchEntityReport
import io.garsalix.sparkcollector.TrackedSpark
import io.garsalix.sparkcollector.ingestion.offlinefile.OfflineIngestionFile
import io.garsalix.sparkcollector.utils.experimental.BatchFileNormalizer._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class OfflineTrackingTest {

  @Test
  def writesAreReportedToTheOfflineFileOnly(): Unit = {
    val offlineDir = Files.createTempDirectory("offline")
    val atServer = TrackedSpark.run("report_to_file" -> true, "offline_report_dir_path" -> offlineDir.toString) { (spark, dir) =>
      import spark.implicits._
      Seq((1, "Ada")).toDF("id", "name").write.parquet(s"$dir/in")
      spark.read.parquet(s"$dir/in").select($"name").write.csv(s"$dir/out")
    }
    // The server gets an empty report.
    assertEquals(BatchEntityReport(), atServer)
    // The default file name is garsalix-offline.log. Its batches are merged into one report with
    // combineWith.
    val inFile = OfflineIngestionFile.readFileOfBatches(offlineDir.resolve("garsalix-offline.log").toString, normalize = false, zeroTimestamp = false).reduce(_ combineWith _)
    assertTrue(inFile.dataSources.get.exists(_.entity.pk.location.endsWith("/out")), inFile.dataSources.toString)
    // One lineage run for each of the two writes.
    assertEquals(2, inFile.lineageRuns.get.size)
  }
}
