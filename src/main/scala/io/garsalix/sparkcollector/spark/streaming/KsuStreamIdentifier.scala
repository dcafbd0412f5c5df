/*
 * Case class naming a streaming run by query id and run id.
 */
package io.garsalix.sparkcollector.spark.streaming

case class KsuStreamIdentifier(queryId: String, runId: String){
  override def toString: String = queryId + "-" + runId
}
