/*
 * Declares how a schema's DataStats get reported once they are ready, plus a deprecated getter for
 * stat maps.
 */
package io.garsalix.sparkcollector.dataconversions

abstract class DelayedStatsReporter {
  def reportStatsWhenReady(schemaId: String, lineageRunId: String): Unit

  @deprecated
  def getStats(schemaId: String): java.util.Map[String, Double]
}
