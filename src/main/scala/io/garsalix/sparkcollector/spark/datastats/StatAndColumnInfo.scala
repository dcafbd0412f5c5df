/*
 * Links one Spark statistic on a column to its metric names. It uses a StatsConf to decide whether
 * the statistic must be computed, and turns a computed value into named metrics. Only the not-null
 * statistic also yields a derived metric.
 */
package io.garsalix.sparkcollector.spark.datastats

final case class StatAndColumnInfo(statName: String, sparkStatName: String, colName: String)  {
  lazy val toStatAndColumn: StatAndColumn = StatAndColumn(sparkStatName, colName)
  lazy val dfColumnAlias: String = toStatAndColumn.dfColumnAlias
  lazy val garsalixMetricName: String = s"$colName.$statName"

  /** the not-null count also yields a derived null-rows metric */
  lazy val maybeDerivedGarsalixMetricName: Option[String] =
    if (DataStatsExtractor.NOT_NULL_SPARK_STAT == sparkStatName) Some(s"$colName.${DataStatsExtractor.NULL_ROWS_STAT}") else None

  def needsComputing(conf: StatsConf): Boolean =
    // The statistic is computed when either the direct metric or the derived null-rows metric is
    // enabled, so the not-null count still runs when only null rows are wanted.
    conf.metricEnabled(this.garsalixMetricName) || this.maybeDerivedGarsalixMetricName.exists(conf.metricEnabled)

  def getGarsalixMetrics(totalNrows: Double, statValueDouble: Double): Seq[(String, Double)] = {
    val res = Seq(garsalixMetricName -> statValueDouble)
    maybeDerivedGarsalixMetricName match {
      // Null rows are total minus not-null, so 100 rows with 80 not-null give 20. Any pair whose
      // value is NaN is dropped afterwards.
      case Some(derivedName) => res ++ Seq(derivedName -> (totalNrows - statValueDouble))
      case None => res
    }
  }.filterNot(_._2.isNaN) // don't report strict NaNs
}
