/*
 * Builds remote-config requests from a process name and logical data source names, then blocks on
 * the remote API's future. queryIfToBreakExecution asks for breaker status and treats a missing
 * flag as false. query fetches the metrics config only when remote mode is enabled and a client
 * exists. Otherwise it returns a locally built response that marks each source to use the default
 * config. Both calls wait at most httpTimeout, and Await.result rethrows a timeout or a failed
 * future.
 */
package io.garsalix.sparkcollector.config
import io.garsalix.sparkcollector.config.remote.{LdsEntry, RemoteConfRequest, RemoteConfigApi, RemoteMetricConfResponse, RemoteStatsConfEntry, RequestedConfInfo}
import io.garsalix.sparkcollector.logging.GarsalixLogging
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext}

//  remote-conf related :
object RemoteStatsConfig extends GarsalixLogging {

  /**
   * Only the name is filled in; the path stays None.
   */
  def toLdsEntry(ldsName: String): LdsEntry =   LdsEntry(
    ldsName = Some(ldsName),
    ldsPath = None
  )

  def queryIfToBreakExecution( remoteConfigApi: RemoteConfigApi,
                               processName: String,
                               ldsNames: Seq[String],
                               httpTimeout: Duration
                              )
                             (implicit
                              ec: ExecutionContext): Boolean = {
    // The mapping runs on the implicit ExecutionContext and keeps the optional
    // breakProcessExecutionNow flag.
    val fut = remoteConfigApi.fetchRemoteConf(
      RemoteConfRequest(
        processName = processName,
        requestedInfo = RequestedConfInfo.BREAKERS.toString,
        logicalDataSources = ldsNames.map(toLdsEntry))
    ).map(_.breakProcessExecutionNow)

    // Blocks the calling thread and throws if the future fails or does not finish within
    // httpTimeout.
    val res = Await.result(fut, httpTimeout)

    logInfo(s"Received circuit breakers status: ${res}")

    // A response without the flag counts as "do not break".
    res.getOrElse({
      logInfo(s"checkCircuitBreakers didn't return a result, assuming no need to break app")
      false
    })

  }
  def query(remoteEnabled: Boolean,
            processName: String,
            ldsNames: Seq[String],
            maybeRemoteConfigApi: Option[RemoteConfigApi], httpTimeout: Duration)
           (implicit ec: ExecutionContext): RemoteMetricConfResponse = {
    // Lazy, so it is built only in the fallback branches; it sets no breaker flag.
    lazy val fallbackConfig = RemoteMetricConfResponse(
      processName = processName,
      metricsConfiguration = Some(
        ldsNames.map { e =>
          (RemoteStatsConfEntry(logicalDataSource = toLdsEntry(e)
            ,useDefaultConfig = true))
        }
      ),
      breakProcessExecutionNow = None
    )
    (remoteEnabled, maybeRemoteConfigApi) match {
      // The remote response is returned as-is and is not merged with the fallback.
      case (true, Some(remoteConfigApi)) =>
        val request = RemoteConfRequest(
          processName = processName,
          requestedInfo = RequestedConfInfo.METRICS_CONFIG.toString,
          logicalDataSources = ldsNames.map(toLdsEntry))
        logInfo(s"remoteConf=true, sending a request to fetch metrics conf: $request")
        val fut = remoteConfigApi.fetchRemoteConf(request)
        val res = Await.result(fut, httpTimeout)
        logInfo(s"Received remote conf: ${res}")
        res
      case (true, None) =>
        logInfo(s"remoteConf=true but remote-conf client not initialized...")
        fallbackConfig
      // With remote mode off, the fallback is used whether or not a client exists.
      case _ =>
        fallbackConfig
    }
  }
}
