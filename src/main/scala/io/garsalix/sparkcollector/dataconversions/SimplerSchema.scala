/*
 * Wraps a client schema as a Java-friendly value holding its GUID, name and field definitions. It
 * forwards stats calls to the shared DelayedStatsReporter under that GUID. attachStatsTo schedules
 * non-blocking reporting against a lineage run, while getStats uses the deprecated path.
 */
package io.garsalix.sparkcollector.dataconversions

import scala.collection.JavaConverters._
import io.garsalix.dam.model.{Schema => ClientSchema}
import io.garsalix.dam.model.{FieldDef => ClientFieldDef}
import io.garsalix.sparkcollector.logging.GarsalixLogging

case class SimplerSchema(
                          id: String,
                          name: String,
                          fields: java.util.List[ClientFieldDef],
                          delayedStats: DelayedStatsReporter
                        ) extends GarsalixLogging {

  def getStats(): java.util.Map[String, Double] ={
    logWarn(s"SimplerSchema.getStats() is deprecated and should not be used", logStdout = true)
    delayedStats.getStats(id)
  }

  def attachStatsTo(lineage_run_id: String): Unit ={
    logWarn(s"SimplerSchema(guid=${id}).attachStatsTo(lin_run=${lineage_run_id}) is scheduling delayed DataStats reporting", logStdout = true)
    delayedStats.reportStatsWhenReady(id, lineage_run_id)
  }
}

object SimplerSchema {
  /**
   * id is taken from the schema key's GUID, the same key under which the reporter groups stats by
   * schema reference.
   */
  def fromClientType(s: ClientSchema, delayedStats: DelayedStatsReporter): SimplerSchema = {
    SimplerSchema(
      id = s.pk.guid,
      name = s.name,
      fields = s.pk.fields.asJava,
      delayedStats = delayedStats
    )
  }
}
