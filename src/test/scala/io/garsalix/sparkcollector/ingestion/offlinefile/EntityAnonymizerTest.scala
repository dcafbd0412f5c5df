/*
 * Writes a sample batch to a JSONL file and anonymizes it batch by batch. The test then checks
 * that names and GUIDs are replaced while every reference still resolves inside the output.
 */
package io.garsalix.sparkcollector.ingestion.offlinefile

import java.nio.file.Files

import io.garsalix.dam.model.SampleBatch
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

class EntityAnonymizerTest {

  @Test
  def namesAndGuidsReplacedAndReferencesPointIntoTheOutput(): Unit = {
    val dir = Files.createTempDirectory("anon")
    val (in, out) = (dir.resolve("in.log").toString, dir.resolve("out.log").toString)
    val original = SampleBatch().batch.compact
    OfflineIngestionFile.writeToJsonlFile(in, Seq(original))

    // what main does between reading and printing the GUID map
    val (names, guids) = (mutable.HashMap.empty[String, String], mutable.HashMap.empty[String, String])
    val batches = OfflineIngestionFile.readFileOfBatches(in, normalize = false, zeroTimestamp = false)
    OfflineIngestionFile.writeToJsonlFile(out, batches.map(new EntityAnonymizer(_, names, guids).anonimize()))
    val Seq(anon) = OfflineIngestionFile.readFileOfBatches(out, normalize = false, zeroTimestamp = false)

    val text = new String(Files.readAllBytes(dir.resolve("out.log")), "UTF-8")
    Seq("daily-job", "/data/in.csv", "alice", "app-1", "schema of").foreach(s => assertFalse(text.contains(s), s))
    // Physical location GUIDs are left unchanged, so they are kept out of the GUID map.
    val kept = original.physicalLocations.get.map(_.entity.pk.guid).toSet // passed through as they are
    assertEquals(SampleBatch.entityGuids(original) -- kept, guids.keySet)
    assertEquals(SampleBatch.entityGuids(anon) -- kept, guids.values.toSet)
    // Every GUID referenced in the output belongs to an entity of the output.
    assertTrue(SampleBatch.referencedGuids(anon).subsetOf(SampleBatch.entityGuids(anon)))
  }
}
