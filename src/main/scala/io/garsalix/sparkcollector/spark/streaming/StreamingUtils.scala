/*
 * Singleton of the streaming helpers; adds a check for whether an execution is incremental
 * (streaming).
 */
package io.garsalix.sparkcollector.spark.streaming

import org.apache.spark.sql.execution.streaming.IncrementalExecution
import org.apache.spark.sql.execution.QueryExecution

object StreamingUtils extends StreamingUtilsProxy {

  def isStreamingQe(qe: QueryExecution) = {
    qe match {
      case _:IncrementalExecution => true
      case _ => false
    }
  }
}
