/*
 * Checks how EntitySender multiplies data. An anonymizer builds day-shifted copies of a batch with
 * fresh GUIDs. The sender, started as its own JVM, sends a file followed by copies to a tracked
 * server.
 */
package io.garsalix.sparkcollector.ingestion.offlinefile

import java.io.File
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

import io.garsalix.dam.model.SampleBatch
import io.garsalix.sparkcollector.TrackedSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

class EntitySenderTest {

  @Test
  def dayShiftedCopiesReferToEntitiesThatExist(): Unit = {
    val original = SampleBatch().batch.compact
    // as EntitySender builds the copies of one offset
    val copies = new EntityAnonymizer(original, mutable.HashMap.empty, mutable.HashMap.empty).createLineageRunsWithStats(timeOffset = 2).batch

    // An offset of 2 moves the timestamp by 2 × 86,400,000 = 172,800,000 ms.
    assertEquals(original.lineageRuns.get.head.entity.pk.timestamp + 2 * 24 * 3600 * 1000L, copies.lineageRuns.get.head.entity.pk.timestamp)
    assertTrue(SampleBatch.entityGuids(copies).intersect(SampleBatch.entityGuids(original)).isEmpty)
    // Copies may point at entities of the original but hold none of its GUIDs.
    assertTrue(SampleBatch.referencedGuids(copies).subsetOf(SampleBatch.entityGuids(original) ++ SampleBatch.entityGuids(copies)))
  }

  @Test
  def sendsTheFileThenTheAskedNumberOfCopies(): Unit = {
    val server = new TrackedSpark.Server("{}")
    try {
      val file = new File(server.dir, "batches.log").getPath
      OfflineIngestionFile.writeToJsonlFile(file, Seq(SampleBatch().batch.compact))
      val java = Paths.get(sys.props("java.home"), "bin", "java").toString
      // The Scala object's class name ends in $, which is stripped to get the launchable class
      // name. The test's own class path is reused.
      val sender = new ProcessBuilder(java, "-cp", sys.props("java.class.path"), EntitySender.getClass.getName.stripSuffix("$"), file, "2", "1", "1")
      // The ingestion URL and token reach the child process through environment variables.
      sender.environment().put("KSU_GARSALIX_INGESTION_URL", server.url)
      sender.environment().put("KSU_GARSALIX_INGESTION_TOKEN", TrackedSpark.Token)
      val run = sender.inheritIO().start()
      assertTrue(run.waitFor(120, TimeUnit.SECONDS) && run.exitValue == 0)
      val days = OfflineIngestionFile.readFileOfBatches(server.store.getPath, normalize = false, zeroTimestamp = false)
        .map(b => (b.lineageRuns.get.head.entity.pk.timestamp - 1000L) / (24 * 3600 * 1000L))
      assertEquals(Seq(0L, 1L, 2L), days)
    } finally server.stop()
  }
}
