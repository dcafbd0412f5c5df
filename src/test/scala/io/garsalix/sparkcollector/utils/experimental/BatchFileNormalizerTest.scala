/*
 * Writes a batch and a scrambled copy of it to an offline JSONL file and reads both back. It
 * merges them and checks that normalizing the merge equals normalizing the original alone.
 */
package io.garsalix.sparkcollector.utils.experimental

import java.nio.file.Files

import io.garsalix.dam.model.SampleBatch
import io.garsalix.sparkcollector.ingestion.offlinefile.OfflineIngestionFile
import io.garsalix.sparkcollector.utils.experimental.BatchFileNormalizer._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class BatchFileNormalizerTest {

  @Test
  def combinedBatchesNormalizeToOneSortedCopyWhateverTheirOrder(): Unit = {
    val a = SampleBatch().batch.compact
    // the same entities reordered, repeated, with another format case and another percentile
    val b = a.copy(
      dataSources = a.dataSources.map(ds => (ds ++ ds).reverse.map(x => x.copy(entity = x.entity.copy(format = x.entity.format.map(_.toUpperCase))))),
      schemas = a.schemas.map(_.reverse),
      dataStats = a.dataStats.map(_.map(x => x.copy(entity = x.entity.copy(stats = x.entity.stats + ("id.25%" -> 7.0))))))
    val file = Files.createTempFile("batches", ".log").toString
    OfflineIngestionFile.writeToJsonlFile(file, Seq(b, a))
    // Read back raw, so normalization is applied only once, after merging.
    val Seq(b1, a1) = OfflineIngestionFile.readFileOfBatches(file, normalize = false, zeroTimestamp = false)

    // Equality with the normalized original means the repeated sources, upper-case formats,
    // reversed schemas and the added id.25% stat all vanish here.
    val normalized = b1.combineWith(a1).ignoreChangingFields(0L)
    assertEquals(a.ignoreChangingFields(0L), normalized)
    assertEquals(normalized.schemas.get.map(_.entity.name).sorted, normalized.schemas.get.map(_.entity.name))
    // After normalization the first stats entry holds exactly two values, 0.01 and 2.0 once
    // sorted.
    assertEquals(Some(Seq(0.01, 2.0)), normalized.dataStats.map(_.head.entity.stats.values.toSeq.sorted))
  }
}
