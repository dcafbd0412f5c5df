/*
 * Pairs a Spark statistic with a column and names its result column by joining them, so column
 * price with stat max gives price__max.
 */
package io.garsalix.sparkcollector.spark.datastats

final case class StatAndColumn(sparkStatName: String, colName: String) {
  val dfColumnAlias = colName + "__" + sparkStatName
}
