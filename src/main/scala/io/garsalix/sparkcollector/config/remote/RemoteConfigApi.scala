/*
 * Sends a process's list of logical datasources to a remote server and models the reply, which
 * says which metrics each datasource should collect. RemoteConfigApi builds a POST request
 * carrying a RemoteConfRequest and returns a Future of RemoteMetricConfResponse. The response
 * indexes its entries by datasource name. For a name it does not hold, it falls back to a default
 * entry that enables every metric.
 */
package io.garsalix.sparkcollector.config.remote

import io.swagger.client.core._

import scala.collection.Seq
import scala.concurrent.{ExecutionContext, Future}

class RemoteConfigApi(val serverHost: String)(implicit ec: ExecutionContext, actorSystem: caldezo.garsalix.akka.actor.ActorSystem, apiInvoker: ApiInvoker) {
  import io.swagger.client.core.ApiInvoker._

  val jsonContentType = "application/json"

  def fetchRemoteConf(body: RemoteConfRequest) : Future[RemoteMetricConfResponse] = {
    
    // Only status 200 is mapped to a successful result, and the body is sent uncompressed.
    ApiRequest[RemoteMetricConfResponse](ApiMethods.POST, serverHost, "/api/services/v2/logical-datasources/configuration/processes/metrics", jsonContentType, gzipBody = false)
      .withBody(body)
      .withSuccessResponse[RemoteMetricConfResponse](200).result
  }
}

case class LdsEntry(ldsName: Option[String], ldsPath: Option[String]) {
  def isValid = ldsName.isDefined || ldsPath.isDefined
  /**
   * Prefers ldsName, then ldsPath; if both are None this throws NoSuchElementException, so call it
   * only when isValid holds.
   */
  def getLdsName = ldsName.getOrElse(ldsPath.get)
}
case class RemoteConfRequest(processName: String, requestedInfo: String, logicalDataSources: Seq[LdsEntry]) extends ApiModel[RemoteConfRequest] {
  override def compact = this
}

object RequestedConfInfo extends Enumeration {
  type EntryType = Value
  val METRICS_CONFIG, BREAKERS, ALL = Value
}

case class RemoteStatsConfEntry(logicalDataSource: LdsEntry, useDefaultConfig: Boolean, activeMetrics: Option[Seq[String]] = None) {
  val activeMetricNames = activeMetrics.toSeq.flatten.toSet
  /**
   * When useDefaultConfig is true, any name counts as enabled; for example,
   * useDefault.metricEnabled("x") is true.
   */
  def metricEnabled(m: String) = useDefaultConfig || activeMetricNames.contains(m)
  /**
   * Setting a list also clears useDefaultConfig; otherwise the list would be ignored by
   * metricEnabled.
   */
  def withActiveMetrics(m: Seq[String]) = this.copy(activeMetrics = Some(m), useDefaultConfig = false)
  def toShortString =
    if(useDefaultConfig) "useAgentConfig"
    else "remote-conf:" + activeMetricNames.mkString(",")
  def configSourceString = if(useDefaultConfig) "Garsalix agent Local configuration" else "Garsalix agent Remote configuration"
}
object RemoteStatsConfEntry {
  def useDefault = RemoteStatsConfEntry(LdsEntry(None, None), useDefaultConfig = true, None)
}

case class RemoteMetricConfResponse(processName: String, metricsConfiguration: Option[Seq[RemoteStatsConfEntry]], breakProcessExecutionNow: Option[Boolean]) extends ApiModel[RemoteMetricConfResponse] {
  override def compact = this
  /**
   * Drops entries whose datasource has neither a name nor a path, and keeps the first entry when
   * names repeat. It is lazy, so it is built on the first lookup.
   */
  private lazy val metricsConfByLdsName: Map[String, RemoteStatsConfEntry] =
    metricsConfiguration.getOrElse(List())
      .filter(l => l.logicalDataSource.isValid)
      .groupBy(l => l.logicalDataSource.getLdsName)
      .mapValues(_.head)
  /**
   * An unknown name prints a message and returns a new default entry instead of failing.
   */
  def getByLdsName(s: String) = metricsConfByLdsName.getOrElse(s,
  {
    // TODO: use proper logging?
    println(s"using default conf for $s")
    RemoteStatsConfEntry.useDefault
  })
}
