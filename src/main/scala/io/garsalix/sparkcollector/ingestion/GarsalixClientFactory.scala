/*
 * Builds the clients that talk to the ingestion service and the remote-configuration service,
 * using settings read by the configurator classes at the bottom. getApiClient either writes
 * requests to a local append-only file (offline mode) or creates a network ApiInvoker. It then
 * wraps that invoker with the entities API, an execution context and the shared actor system.
 * createRemoteConfClient builds an invoker the same way but targets the host with "-api" removed.
 * The configurator reads most settings when it is constructed, but the token and URL are lazy so
 * that missing keys only fail when an online path first needs them.
 */
package io.garsalix.sparkcollector.ingestion

import java.io.FileOutputStream
import java.nio.file.{Path, Paths}
import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.ManageGarsalixDAMEntitiesApi
import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper
import io.garsalix.sparkcollector.config.{ApacheConfExtractor, ConfKeys, ConfigDebuggerUtil}
import io.garsalix.sparkcollector.config.remote.RemoteConfigApi
import io.garsalix.sparkcollector.system.{DefaultBlockingIOExecutionContext, SparkCollectorActorSystem}
import io.swagger.client.core._
import org.slf4s.Logging
import caldezo.garsalix.com.typesafe.config.ConfigFactory
import caldezo.garsalix.org.apache.commons.configuration.Configuration

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

object GarsalixClientFactory extends Logging {

  import collection.JavaConverters._

  /**
   * Network invokers created by getApiClient are appended here; offline invokers and remote-config
   * invokers are not. It starts empty, and the atomic update keeps concurrent appends from
   * overwriting each other.
   */
  val maybeApiInvokerRefs = new AtomicReference[Seq[ApiInvoker]](Nil)

  private def getExecutionCtx(cfg: BaseGarsalixClientConfigurator, actorSystem: caldezo.garsalix.akka.actor.ActorSystem): ExecutionContext = {
    // When true, a blocking-IO context tied to the actor system is used; otherwise the global pool
    // is used.
    if(cfg.useIoExecContext){
      new DefaultBlockingIOExecutionContext(actorSystem)
    } else {
      ExecutionContext.Implicits.global
    }
  }

  def getApiClient(cfg: BaseGarsalixClientConfigurator, userAgent: String): GarsalixEntitiesApiWrapper = {

    implicit val actorSystem = SparkCollectorActorSystem.getOrCreateActorSystem()
    val executionContext = getExecutionCtx(cfg, actorSystem)

    val invoker = if(cfg.isOffline){
      // With offlineLogsDir Some("logs") and the default name, the path is
      // logs/garsalix-offline.log. With None, the bare name resolves against the working
      // directory.
      val offlineFilePath:Path = cfg.offlineLogsDir.fold(Paths.get(cfg.offlineFileName))(dir => Paths.get(dir, cfg.offlineFileName))
      val f = offlineFilePath.toFile
      // Opened in append mode so that a new run adds to an existing file instead of truncating it.
      val outStream = new FileOutputStream(f,true)

      // The stream stays open for the invoker to write to, so flushing and closing are handed to
      // the actor system's flush and shutdown hooks.
      SparkCollectorActorSystem.registerFlushOutputFn {
        outStream.flush()
      }
      SparkCollectorActorSystem.registerShutdownCleanupFn {
        // close the file
        outStream.close()
      }

      new OfflineApiInvoker(outStream = outStream)
    } else {
      val invoker = createApiInvoker(cfg, userAgent, None)

      maybeApiInvokerRefs.atomicallyUpdate { old =>
        old ++ List(invoker)
      }
      invoker
    }
    // The wrapper and the entities API share the same invoker, so offline mode reaches both.
    new GarsalixEntitiesApiWrapper(
      invoker,
      new ManageGarsalixDAMEntitiesApi(
        compact = cfg.enableEntityCompaction
      )(executionContext, actorSystem, invoker),
      executionContext,
      actorSystem
    )
  }

  def createRemoteConfClient(cfg: BaseGarsalixClientConfigurator, userAgent: String, acceptHeader: Option[String] = None): RemoteConfigApi = {
    implicit val actorSystem = SparkCollectorActorSystem.getOrCreateActorSystem()
    val executionContext = getExecutionCtx(cfg, actorSystem)

    val invoker = createApiInvoker(cfg, userAgent, acceptHeader)

    // the remote configuration is served from the host without the "-api" part
    val serverHost = cfg.serverHost.replace("-api","")
    new RemoteConfigApi(serverHost)(executionContext, actorSystem, invoker)
  }

  private def createApiInvoker(cfg: BaseGarsalixClientConfigurator, userAgent: String, acceptHeader: Option[String])(implicit actorSystem: caldezo.garsalix.akka.actor.ActorSystem): ApiInvoker = {
    // User-Agent is always sent; Accept is added after it only when acceptHeader is Some.
    val maybeAccept = acceptHeader.map(v => new RawHttpBackendHeader("Accept", v))
    val forcedHeaders = List(
      new RawHttpBackendHeader("User-Agent", userAgent)
    ) ++ maybeAccept
    ApiInvoker.createDefaultInvokerWithForcedHeaders(forcedHeaders, toGarsalixClientConfig(cfg, userAgent))
  }

  private def toGarsalixClientConfig(cfg: BaseGarsalixClientConfigurator, userAgent: String): caldezo.garsalix.com.typesafe.config.Config = {
    // Reading serverHost and authToken here triggers their lazy checks, so a missing URL or token
    // throws at this point. trust-certificates is the negation of verifySSL.
    val cfgMap = Map(
      "dam.uri" -> cfg.serverHost,
      "dam.auth.token" -> cfg.authToken,
      "io.swagger.client.apiRequest.trust-certificates" -> !cfg.verifySSL,
      "io.swagger.client.apiRequest.default-headers.userAgent" -> userAgent
    )
    // The values from the map take precedence, and any key not in the map falls back to the
    // classpath config.
    ConfigFactory.parseMap(cfgMap.asJava)
      .withFallback(ConfigFactory.load(getClass.getClassLoader))
  }
}

/**
 * Supplies the Apache Commons configuration that the base class reads its settings from.
 */
class GarsalixClientConfigurator(val configuration: Configuration) extends BaseGarsalixClientConfigurator

abstract class BaseGarsalixClientConfigurator extends ApacheConfExtractor with ConfigDebuggerUtil {

  import ConfKeys._

  /**
   * If the key is absent, getString gives null, the Option is None, and forall returns true, so
   * the IO context is the default. Any other value selects the global pool.
   */
  val useIoExecContext = Option(configuration.getString(IngestionExecutionContext)).forall {
    case "io-execution-context" => true
    case _ => false
  }
  val isOffline: Boolean = trackConfOrDefault(findConfigBoolean, ReportToFile, false)
  val offlineLogsDir: Option[String] = trackConfWithoutDefault(findConfigString, OfflineLogsDirPath)
  val offlineFileName: String = trackConfOrDefault(findConfigString, OfflineFileName, "garsalix-offline.log")
  /**
   * Defaults to 300 seconds.
   */
  val shutdownTimeoutSeconds : Long = trackConfOrDefault(findConfigLong, ShutdownTimeout, 5*60)
  /**
   * The raw value is read in seconds; the default becomes a 60-second FiniteDuration.
   */
  val ingestionConnectionCheckTimeoutSeconds: FiniteDuration = trackConfOrDefault(findConfigLong, IngestConnCheckTimeout, 60L).seconds
  val ingestionConnectionCheckSynchronous: Boolean = trackConfOrDefault(findConfigBoolean, IngestConnCheckSynchronous, false)

  val verifySSL: Boolean = trackConfOrDefault(findConfigBoolean, VerifySsl, true)
  val enableEntityCompaction: Boolean = trackConfOrDefault(findConfigBoolean, EnableEntityCompaction, true)

  val onlineModeConfMissingMsg =
    s"""
       |
       |When Garsalix agent needs to communicate with Garsalix servers, it is required to provide both $IngestionUrl and $IngestionToken.
       |This would happen in these cases:
       | - using remote agent configuration, i.e. $RemoteConfEnabled=true (default: true)
       | - reporting to Garsalix ingestion servers, i.e. when report_to_file=false
       | - using circuit breakers
       |""".stripMargin

  val maybeIngestionToken: Option[String] = trackConfWithoutDefault(findConfigString, IngestionToken)
  val maybeIngestionHost: Option[String] = trackConfWithoutDefault(findConfigString, IngestionUrl)

  /**
   * Because it is lazy, offline setups without a token can still construct the configurator; the
   * first access with no token throws IllegalArgumentException.
   */
  lazy val authToken: String = maybeIngestionToken
    .getOrElse(throw new IllegalArgumentException(s"Missing configuration key: $IngestionToken. $onlineModeConfMissingMsg"))
  lazy val serverHost: String = maybeIngestionHost
    .getOrElse(throw new IllegalArgumentException(s"Missing configuration key: $IngestionUrl. $onlineModeConfMissingMsg"))
}
