/*
 * Computes the requested column statistics of a DataFrame in a single aggregation, built from
 * Spark expressions.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.sparkcollector.spark.datastats.StatAndColumn
import org.apache.spark.sql.{Column, DataFrame, functions}
import org.apache.spark.sql.catalyst.expressions.{Cast, Expression}
import org.apache.spark.sql.types.DataType

object Spark2_2_0StatFunctions {

  def garsalixCast(child: Expression, dataType: DataType): Expression = Cast(child, dataType)

  /**
   * One row, computed in a single aggregation: "total_row_count" and one column per stat named
   * `dfColumnAlias` (e.g. "price__max"). Every value is a string, like Spark's own summary.
   */
  def summary(ds: DataFrame, stats: Set[StatAndColumn]): DataFrame = {
    val aggs = stats.toSeq.map { sac =>
      val c = functions.col(sac.colName)
      // This is lazy, so the column's data type is looked up only for first and last, which take
      // the min or max of the values as epoch millis.
      lazy val epochMillis = Column(SparkV2vsV3Proxy.toTimestampEpochMillis(c.expr, ds.schema(sac.colName).dataType))
      val agg = sac.sparkStatName match {
        case "count" => functions.count(c)
        case "mean" => functions.avg(c)
        case "min" => functions.min(c)
        case "max" => functions.max(c)
        case "stddev" => functions.stddev_samp(c)
        case "first" => functions.min(epochMillis)
        case "last" => functions.max(epochMillis)
        case p if p.endsWith("%") => functions.percentile_approx(c, functions.lit(p.stripSuffix("%").trim.toDouble / 100), functions.lit(10000))
        // An unknown statistic throws while the aggregation is being built, before any Spark job
        // runs.
        case other => throw new IllegalArgumentException(s"$other is not a recognised statistic")
      }
      agg.cast("string").as(sac.dfColumnAlias)
    }
    // count of a literal counts every row, while the "count" statistic above skips nulls in its
    // column.
    ds.agg(functions.count(functions.lit(1)).cast("string").as("total_row_count"), aggs: _*)
  }
}
