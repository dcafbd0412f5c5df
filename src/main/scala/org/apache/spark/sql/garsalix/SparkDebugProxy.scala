/*
 * Adds an implicit method that renders a query execution's plan explanation in Spark's formatted
 * explain mode.
 */
package org.apache.spark.sql.garsalix

import org.apache.spark.sql.execution.{FormattedMode, QueryExecution}

object SparkDebugProxy {
  final implicit class QueryExecutionDebugImplicits(qe: QueryExecution) {
    def toKsuFormattedDebugString: String = qe.explainString(FormattedMode)
  }
}
