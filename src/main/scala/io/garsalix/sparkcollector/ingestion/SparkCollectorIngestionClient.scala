package io.garsalix.sparkcollector.ingestion

import io.garsalix.sparkcollector.SparkCollectorProjectInfo
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.config.remote.RemoteConfigApi
import caldezo.garsalix.org.apache.commons.configuration.{BaseConfiguration, Configuration}
// Garsalix ingestion client
object SparkCollectorIngestionClient extends GarsalixLogging {

  /**
   * The jar name becomes the user agent: "garsalix-dam-spark-collector-1.2.jar" gives
   * "garsalix-dam-spark-collector/1.2".
   */
  def collectorUserAgent = SparkCollectorProjectInfo.assembly_assemblyJarName.replace("garsalix-dam-spark-collector-", "garsalix-dam-spark-collector/").replace(".jar","")

  /**
   * Returns the configurator with the client so callers can reuse the parsed settings.
   */
  def create(configuration: Configuration): (GarsalixClientConfigurator, GarsalixEntitiesApiWrapper) = {
    val clientCfg = new GarsalixClientConfigurator(configuration)
    clientCfg -> GarsalixClientFactory.getApiClient(clientCfg, collectorUserAgent)
  }

  def create(clientCfg: BaseGarsalixClientConfigurator): GarsalixEntitiesApiWrapper = GarsalixClientFactory.getApiClient(clientCfg, collectorUserAgent)

  /**
    * Creates an http client for the remote config API, accepting JSON responses
    * @param clientCfg
    * @return
    */
  def createRemoteConfApi(clientCfg: BaseGarsalixClientConfigurator) : Option[RemoteConfigApi]= {
    logInfo(s"Initializing http client for remote config")
    // This always yields Some; the Option never comes back empty here.
    Some(GarsalixClientFactory.createRemoteConfClient(clientCfg, collectorUserAgent, Some("application/json")))
  }

  // Creates a client from an empty configuration
  def create(): (GarsalixClientConfigurator, GarsalixEntitiesApiWrapper) = create(new BaseConfiguration())
}
