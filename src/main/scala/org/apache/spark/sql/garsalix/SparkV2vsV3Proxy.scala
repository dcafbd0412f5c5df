/*
 * Wraps Spark session, query-execution and listener APIs in small helper methods. The timestamp
 * helper turns a date or timestamp column expression into an epoch-millisecond double expression,
 * parsing each type with its own pattern.
 */
package org.apache.spark.sql.garsalix

import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.expressions.{Expression, Literal, UnixTimestamp}
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.types.{DataType, DateType, DoubleType, TimestampType}
import org.apache.spark.sql.util.QueryExecutionListener

object SparkV2vsV3Proxy {

  def getSessionId(spark: org.apache.spark.sql.SparkSession): String = spark.sessionUUID.toString

  def getQueryExecutionId(qe: QueryExecution): Option[Long] = Some(qe.id)

  def listListeners(spark: org.apache.spark.sql.SparkSession): Array[QueryExecutionListener] = spark.listenerManager.listListeners()

  def toTimestampEpochMillis(colExpr: Expression, dataType: DataType): Expression = dataType match {
    case _: DateType => toMillisTs("yyyy-MM-dd", colExpr)
    case _: TimestampType => toMillisTs("yyyy-MM-dd HH:mm:ss", colExpr)
    // Any other column type yields a null literal instead of failing.
    case _ => Literal(null)
  }

  /**
   * unix_timestamp gives seconds, so scaling by 1000.0 turns, for example, 1700 seconds into
   * 1700000.0 milliseconds.
   */
  private def toMillisTs(fmt: String, colExpr: Expression) = {
    // CAST(unix_timestamp(colExpr, fmt) AS DOUBLE) * 1000.0
    (Column(Spark2_2_0StatFunctions.garsalixCast(UnixTimestamp(colExpr, Literal(fmt), None, false), DoubleType)) * lit(1000.0)).expr
  }
}
