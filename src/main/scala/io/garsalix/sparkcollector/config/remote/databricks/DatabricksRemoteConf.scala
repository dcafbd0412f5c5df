/*
 * Picks the agent configuration loader for a Databricks run, preferring a remote config and
 * falling back to a local file. fetchRemoteOrLocalConf chooses default values, then calls
 * fetchRemoteConf only when Databricks metadata is present. fetchRemoteConf reads cluster settings
 * from the Spark runtime config, requests the remote config, and wraps the decoded bytes in a
 * loader. Failure paths end in fetchDefaultLocalConfWithOverrides, which falls back to an empty
 * loader.
 */
package io.garsalix.sparkcollector.config.remote.databricks

import io.garsalix.sparkcollector.config.remote.{PatAuthSdk, RemoteAgentConfRequest, RemoteAgentConfRequestMeta}
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.sdk.{BytearrayPropertiesLoader, ConnectHelper, EmptyPropertiesLoader, GarsalixPropertiesLoader}
import org.apache.spark.sql.RuntimeConfig
import org.apache.spark.sql.garsalix.{DatabricksConfigDefaults, DatabricksMetadata}

import scala.util.{Failure, Success, Try}

object DatabricksRemoteConf extends GarsalixLogging {

  val logStdout = true

  /**
   * If building the file-backed helper throws, the error is logged and an EmptyPropertiesLoader
   * keeps the same overrides and defaults.
   */
  def fetchDefaultLocalConfWithOverrides(fallbackLocalConfFile: String, overrides: Map[String, Any], customDefaults:Map[String,String]): GarsalixPropertiesLoader = {
    val localConfLoader = Try(new ConnectHelper(fallbackLocalConfFile, overrides, customDefaultProperties=customDefaults))
    localConfLoader.failed.foreach(logError(s"Unable to load local default agent configuration file: $fallbackLocalConfFile", _))
    localConfLoader.getOrElse({
      logInfo(s"Loading empty conf, with overrides: $overrides")
      new EmptyPropertiesLoader(overrides, customDefaultProperties = customDefaults)
    })
  }

  def fetchRemoteOrLocalConf(
                              maybeDatabricksInfo: Option[DatabricksMetadata],
                              sparkConf: RuntimeConfig,
                              fallbackLocalConfFile: String
                            ): GarsalixPropertiesLoader = {

    // Without metadata, generic defaults replace the per-application defaultAgentConfig; this one
    // map feeds every local fallback.
    val defaultConfigValues: Map[String, String] = maybeDatabricksInfo.map(_.defaultAgentConfig).getOrElse(
      DatabricksConfigDefaults.agentConfDefaultsIfDatabricksInfoUnknown
    )

    // None when metadata is absent or fetchRemoteConf yields None; the local loader is passed
    // partially applied, waiting only for the overrides from the remote response.
    lazy val maybeRemoteConf: Option[GarsalixPropertiesLoader] = maybeDatabricksInfo.flatMap(databricksInfo => {
      fetchRemoteConf(
        databricksInfo
        , sparkConf
        , fetchDefaultLocalConfWithOverrides(fallbackLocalConfFile, _, defaultConfigValues)
      )
    })

    // Reached only when the remote path yields nothing, so no overrides are applied.
    maybeRemoteConf.getOrElse({
      logInfo("Using local Garsalix agent config instead of remote one", logStdout)
      fetchDefaultLocalConfWithOverrides(fallbackLocalConfFile, Map.empty, defaultConfigValues)
    })
  }

  def fetchRemoteConf(
                       meta: DatabricksMetadata,
                       sparkConf: RuntimeConfig,
                       defaultConfLoaderFn: (Map[String, Any]) => GarsalixPropertiesLoader
                     ): Option[GarsalixPropertiesLoader] = {
    // A Failure here skips the remote request and ends as None at the bottom.
    val triedClustersConf = ClustersConf.readFromSparkConf(sparkConf)
    val tryRes = triedClustersConf.flatMap(clustersConf => {
      logInfo(s"Retrieving remote agent config for Databricks", logStdout)
      Try {
        val garsalixToken = clustersConf.garsalixToken
        val garsalixApiHost = clustersConf.garsalixApiHost
        val remoteConf = new PatAuthSdk(garsalixApiHost, garsalixToken).fetchRemoteConf(
          RemoteAgentConfRequest(
            applicationType = RemoteAgentConfRequest.APP_TYPE_DATABRICKS
            , applicationId = meta.uniqueApplicationId
            , applicationName = meta.notebookPath.getOrElse(DatabricksConfigDefaults.UNKNOWN_DATABRICKS_NOTEBOOK)
            , meta = Some(RemoteAgentConfRequestMeta(
              link = meta.notebookUrl
              , workspaceId = meta.workspaceId
            ))
          )
        )
        // Decoding may yield no bytes or throw; both cases are handled below.
        val triedLoadingRemoteConfLoader = Try({
          remoteConf.maybeDecodedConfBytes.map(confBytes => {
            new BytearrayPropertiesLoader(confBytes, remoteConf.overridenProperties, meta.defaultAgentConfig)
          })
        })
        triedLoadingRemoteConfLoader match {
          case Success(Some(props)) =>
            logInfo(s"Retrieved remote agent config for Databricks: ${props.properties}", logStdout)
            Some(props)
          // Empty and failed bodies still return Some, so the remote overridden properties are
          // layered onto the local file rather than being lost in the caller's no-override
          // fallback.
          case Success(None) =>
            logInfo("Retrieved remote agent config for Databricks, but it was empty, will load a local conf", logStdout)
            Some(defaultConfLoaderFn(remoteConf.overridenProperties))
          case Failure(err) =>
            logError("Failed to load remote agent configuration, will load a local conf with remote garsalix uri + token", err)
            Some(defaultConfLoaderFn(remoteConf.overridenProperties))
        }
      }
    })
    // Errors from reading cluster settings or from the request are logged and become None, sending
    // the caller to its local fallback.
    tryRes.failed.foreach(logError(s"Unable to fetch remote agent configuration", _))
    tryRes.toOption.flatten
  }

}
