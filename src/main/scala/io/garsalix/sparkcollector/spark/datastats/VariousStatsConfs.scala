package io.garsalix.sparkcollector.spark.datastats

// data holder for the stats configs of the input and output datasets
final case class VariousStatsConfs(inputDs: StatsConf, outputDs: StatsConf)
