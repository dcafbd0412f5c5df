package io.garsalix.sparkcollector.spark.datastats

import io.garsalix.sparkcollector.config.remote.RemoteStatsConfEntry

final case class StatsConf(
                     computeSimpleNumStats: Boolean,
                     computeQuantiles: Boolean,
                     cachePerPath: Boolean,
                     coalesceEnabled: Boolean,
                     coalesceWorkers: Int = 1,
                     computeStddev: Boolean,
                     // TODO this property has basically doubled role:
                     //   - when remote conf is disabled, stats are computed-reported iff this config is true
                     //   - when remote conf is active, IT'S NOT USED at all to decide on stats computing
                     globalDatastatsEnabled: Boolean = true,
                     remoteConf: RemoteStatsConfEntry = RemoteStatsConfEntry.useDefault,
                     reportInputFiltersPresence: Boolean = false
                   ) {
  def withRemoteConf(r: RemoteStatsConfEntry): StatsConf =
      this.copy(remoteConf = r)
  /**
   * Remote conf decides only when it does not ask for the default config.
   */
  lazy val useRemoteConf: Boolean = !remoteConf.useDefaultConfig
  def metricEnabled(m: String): Boolean = remoteConf.metricEnabled(m)
  /**
   * With remote conf active, stats are on only if at least one metric is active;
   * globalDatastatsEnabled is then ignored.
   */
  lazy val statsEnabled: Boolean = {
    if (useRemoteConf) {
      remoteConf.activeMetricNames.nonEmpty
    } else {
      globalDatastatsEnabled
    }
  }
}
