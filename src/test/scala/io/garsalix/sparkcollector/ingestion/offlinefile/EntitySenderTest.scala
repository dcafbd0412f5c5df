package io.garsalix.sparkcollector.ingestion.offlinefile

import io.garsalix.dam.model.SampleBatch
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

class EntitySenderTest {

  @Test
  def dayShiftedCopiesReferToEntitiesThatExist(): Unit = {
    val original = SampleBatch().batch.compact
    // as EntitySender builds the copies of one offset
    val copies = new EntityAnonymizer(original, mutable.HashMap.empty, mutable.HashMap.empty).createLineageRunsWithStats(timeOffset = 2).batch

    assertEquals(original.lineageRuns.get.head.entity.pk.timestamp + 2 * 24 * 3600 * 1000L, copies.lineageRuns.get.head.entity.pk.timestamp)
    assertTrue(SampleBatch.entityGuids(copies).intersect(SampleBatch.entityGuids(original)).isEmpty)
    assertTrue(SampleBatch.referencedGuids(copies).subsetOf(SampleBatch.entityGuids(original) ++ SampleBatch.entityGuids(copies)))
  }
}
