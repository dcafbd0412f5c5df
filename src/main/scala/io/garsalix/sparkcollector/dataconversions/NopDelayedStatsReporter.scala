/*
 * A DelayedStatsReporter that does nothing: it gathers no stats and ignores report requests for
 * every schema.
 */
package io.garsalix.sparkcollector.dataconversions

final case class NopDelayedStatsReporter() extends DelayedStatsReporter {
  /**
   * Each call builds a new empty mutable map, so no two callers share one.
   */
  override def getStats(schemaId: String):java.util.Map[String, Double] = new java.util.HashMap[String, Double]()

  override def reportStatsWhenReady(schemaId: String, lineageRunId: String): Unit = ()
}
