/*
 * Starts Garsalix lineage tracking on Databricks once notebook metadata for a Spark session
 * becomes available. onJobStart reads notebook properties from each job's local properties and
 * stores a DatabricksMetadata value by query execution id, or by session id when no id can be
 * read. trackQE runs after each successful query and looks that metadata up. The first time
 * metadata is found for an unregistered session, it marks the session registered, writes notebook
 * keys into the session conf, loads remote or local configuration and starts tracking. On every
 * call, the query is then passed to the session's event handler if one exists.
 */
package org.apache.spark.sql.garsalix

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.utils.AtomicRefUtils
import io.garsalix.sparkcollector.GarsalixSparkCollector
import io.garsalix.sparkcollector.config.remote.databricks.DatabricksRemoteConf
import io.garsalix.sparkcollector.config.ConfKeys
import io.garsalix.sparkcollector.datasources.naming.DatasourceNamingStrategy
import io.garsalix.sparkcollector.environments.DatabricksCollector
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spark.shutdown.ShutdownHandler
import org.apache.spark.scheduler.{SparkListener, SparkListenerJobStart}
import org.apache.spark.sql.execution.{QueryExecution, SQLExecution}
import org.apache.spark.sql.util.QueryExecutionListener
import org.slf4s.Logging

import scala.util.Try

object GarsalixZeroCodeListener {
  /**
   * Session ids for which initialization has begun; the shown code only adds to this set.
   */
  val registeredForSessionIds = new AtomicReference[Set[String]](Set())
  def isRegistered(sessId: String): Boolean = registeredForSessionIds.get().contains(sessId)
  /**
   * Returns whether the id was already present and adds it if not, so with an empty set the first
   * call for "s1" returns false and later calls return true.
   */
  def getRegisteredAndSet(sessId: String): Boolean = {
    // TODO: make atomic
    val registeredBefore = isRegistered(sessId)
    if (!registeredBefore) {
      AtomicRefUtils.AtomicRefUpdateHelper(registeredForSessionIds).atomicallyUpdate(oldSessIds => oldSessIds ++ Set(sessId))
    }
    registeredBefore
  }

}

class GarsalixZeroCodeListener extends SparkListener with QueryExecutionListener with Logging with GarsalixLogging {
  logInfo(s"Loading GarsalixZeroCode Agent, which will be initialized later on first write operation. Agent: ${GarsalixSparkCollector.getSparkCollectorVersion}", logStdout = true)
  // tracking starts on a query event, which may still be pending when the application returns from main
  ShutdownHandler.jvmExitHook

  /**
   * Read on every call, so the KSU_CONF_FILE environment variable overrides the default file name.
   */
  def confFileName: String = sys.env.getOrElse("KSU_CONF_FILE", "garsalix.conf")

  // Methods for QueryExecutionListener
  def trackQE(triggerFuncName: String, qe: QueryExecution, durationNs: Long): Try[Unit] = {
    val maybeQeId = GarsalixSparkHacks.getQueryExecutionId(qe)
    val sessId = GarsalixSparkHacks.getSessionId(qe.sparkSession)
    val qeInfo = s"Spark session id: ${sessId}, QE.id=$maybeQeId"
    logInfo(s"GarsalixZeroCodeListener: $triggerFuncName " + qeInfo)
    scala.util.Try {
      val spark = qe.sparkSession

      // Lazy, so both stores are read only when the session is not yet registered; the per-query
      // entry is preferred over the per-session one.
      lazy val maybeDatabricksMetadata = maybeQeId.flatMap(qeId => DatabricksMetadataStore.get(qeId)).orElse(OlderDatabricksMetadataStore.get(sessId))
      val registeredBefore = GarsalixZeroCodeListener.isRegistered(sessId)
      if (!registeredBefore) {
        logInfo(s"Trying to initialize GarsalixZeroCodeListener. Agent: ${GarsalixSparkCollector.getSparkCollectorVersion}", logStdout = true)
      }

      // Three outcomes: already registered, wait for metadata on a later query, or initialize now.
      if(registeredBefore) {
        logInfo(s"Garsalix already registered for this notebook (Spark session: ${sessId})")
      } else if (maybeDatabricksMetadata.isEmpty) {
        logInfo(s"Databricks metadata not available, delaying Garsalix registration ($qeInfo)", logStdout = true)
      } else {
        // The session is marked before initialization runs, so if a step below throws, later
        // queries take the already-registered branch and do not retry. The returned flag is
        // ignored.
        GarsalixZeroCodeListener.getRegisteredAndSet(sessId)
        logInfo(s"Starting Garsalix initialization via remote config, " +
          s" ${qeInfo}, maybeDatabricksMetadata=${maybeDatabricksMetadata}", logStdout = true)

        // Missing optional fields are stored as fixed placeholder text, and the URL is taken from
        // notebookUrl, which needs workspaceUrl.
        maybeDatabricksMetadata.foreach { metadata =>
          spark.conf.set(DatabricksCollector.NB_ID_KEY, metadata.notebookId)
          spark.conf.set(DatabricksCollector.NB_URL_KEY, metadata.notebookUrl.getOrElse("unknown url"))
          spark.conf.set(DatabricksCollector.NB_PATH_KEY, metadata.notebookPath.getOrElse("unknown notebook"))
          spark.conf.set(DatabricksCollector.NB_USER_KEY, metadata.notebookUser.getOrElse("unknown user"))
        }

        val databricksConf = DatabricksRemoteConf.fetchRemoteOrLocalConf(maybeDatabricksMetadata, spark.conf, confFileName)

        logInfo(s"Registering Garsalix for Spark session: ${sessId}.", logStdout = true)

        DatabricksCollector.trackWithClassloader(
          spark,
          databricksConf,
          registerListener = false,
          envProviderClass = "io.garsalix.sparkcollector.environments.AutotrackDatabricksEnvironmentProvider",
          databricksConf.overridenProperties.toSeq: _*)

        logInfo(s"Registering Garsalix for ${qeInfo}. GarsalixZeroCodeListener is done.", logStdout = true)
      }

      // Runs on every call, so the query that just triggered initialization is also forwarded once
      // a handler exists for the session.
      val maybeEventHandler = GarsalixSparkCollector.getGarsalixEventHandlerForSession(spark)
      maybeEventHandler match {
        case Some(eventHandler) =>
          logInfo(s"Garsalix auto-track lineage listener trying to delegate ${qeInfo} to main event handler")
          eventHandler.onSuccess(triggerFuncName, qe, durationNs)
        case None => logInfo(s"Garsalix auto-track lineage listener not fully initialized yet, so have to skip this Query execution: ${qeInfo}")
      }
      logInfo(s"Garsalix auto-track lineage listener done with ${qeInfo}")
    }.recover { case e: Exception =>
      // Catch exceptions, not to affect normal execution
      logError(s"An issue occurred inside GarsalixZeroCodeListener: ${e.getMessage}", e)
    }
  }

  /**
   * The Try from trackQE is discarded, so failures are only logged and never reach Spark.
   */
  override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = {
    trackQE(funcName, qe, durationNs)
  }

  def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {
    // do not log anything here for now...
  }

  // Method for SparkEventListener
  override def onJobStart(jobStart: org.apache.spark.scheduler.SparkListenerJobStart): Unit = {
    // Null when the job was not started inside a SQL execution; then nothing is stored.
    val executionIdStr = jobStart.properties.getProperty(SQLExecution.EXECUTION_ID_KEY)
    logInfo(s"Handling onJobStart for QE with id=${Option(executionIdStr)}", logStdout = true)
    val res = scala.util.Try {
      // find the QueryExecution
      if (null != executionIdStr) {
        // A non-numeric id throws here; Try catches it and the failure is logged below.
        val queryExecution = SQLExecution.getQueryExecution(executionIdStr.toLong)
        if (null != queryExecution) {
          def optProp(n: String): Option[String] = Option(jobStart.properties.getProperty(n))

          // Job runs have no notebook id, so the job id stands in as notebookId; with neither
          // property set, nothing is stored.
          optProp("spark.databricks.notebook.id").orElse(optProp("spark.databricks.job.id")).map { notebookId =>
            DatabricksMetadata(
              notebookId = notebookId,
              notebookPath = optProp("spark.databricks.notebook.path"),
              notebookUser = optProp("user"),
              workspaceUrl = optProp("spark.databricks.workspaceUrl"),
              maybeClusterOwnerOrgId = optProp("spark.databricks.clusterUsageTags.clusterOwnerOrgId")
            )
          }.foreach { metadata =>
            val maybeQeId = GarsalixSparkHacks.getQueryExecutionId(queryExecution)
            maybeQeId match {
              case Some(qeId) => DatabricksMetadataStore.add(qeId, metadata)
              case _ => // no query execution id available, fall back to the per-session store
                OlderDatabricksMetadataStore.add(GarsalixSparkHacks.getSessionId(queryExecution.sparkSession), metadata)
            }
          }
        }
      }
    }
    // Errors are logged, not rethrown, so listener failures do not propagate.
    res.failed.foreach(err =>
      logError(s"Failure in onJobStart for QE with id=${Option(executionIdStr)}", err)
    )
  }

}

object DatabricksMetadataStore {

  val qeMap = new AtomicReference(Map[Long, DatabricksMetadata]())

  /**
   * Adding under an existing id replaces the earlier metadata, because the right-hand map wins in
   * ++.
   */
  def add(qeId:Long, data: DatabricksMetadata): Unit = AtomicRefUtils.AtomicRefUpdateHelper(qeMap).atomicallyUpdate(mOld => mOld ++ Map(qeId -> data))

  def get(qeId:Long): Option[DatabricksMetadata] = qeMap.get().get(qeId)
}

// Fall-back store keyed by Spark session id, used when onJobStart has no SQL query execution id
object OlderDatabricksMetadataStore {
  /**
   * Same replace-on-duplicate rule as the per-query store, keyed by session id.
   */
  val perSessionMap = new AtomicReference(Map[String, DatabricksMetadata]())
  def add(sessId: String, data: DatabricksMetadata): Unit =
    AtomicRefUtils.AtomicRefUpdateHelper(perSessionMap).atomicallyUpdate(mOld => mOld ++ Map(sessId -> data))
  def get(sessId: String): Option[DatabricksMetadata] = perSessionMap.get().get(sessId)
}

case class DatabricksMetadata(
                               notebookId: String,
                               notebookPath: Option[String],
                               notebookUser: Option[String],
                               workspaceId: Option[String] = None,
                               workspaceUrl: Option[String] = None,
                               maybeNotebookName: Option[String] = None,
                               maybeClusterOwnerOrgId: Option[String] = None,
                             ) {
  lazy val uniqueApplicationId = notebookId

  /**
   * An org id adds an o query parameter before the notebook fragment; without workspaceUrl the
   * result is None.
   */
  lazy val notebookUrl: Option[String] = {
    val maybeOrg = maybeClusterOwnerOrgId.map(clusterOwnerOrgId => s"?o=${clusterOwnerOrgId}").getOrElse("")
    workspaceUrl.map(workspace => s"https://$workspace/$maybeOrg#notebook/$notebookId")
  }

  /**
   * Falls back to the last path segment, so "/Shared/etl/load" gives "load", and to the
   * unknown-notebook text when there is no path.
   */
  lazy val notebookName = maybeNotebookName.
    orElse(notebookPath.flatMap(_.split("/").lastOption)).getOrElse(DatabricksConfigDefaults.UNKNOWN_DATABRICKS_NOTEBOOK)
  lazy val notebookPathOrUnknown = notebookPath.getOrElse(DatabricksConfigDefaults.UNKNOWN_DATABRICKS_NOTEBOOK)

  /**
   * Later maps win in ++, so notebook-derived names override any matching common default, and
   * UserName is added only when a user is known.
   */
  lazy val defaultAgentConfig = DatabricksConfigDefaults.commonAgentConfigDefaults ++ Map(
    ConfKeys.ProjectName -> notebookName,
    ConfKeys.ProcessName -> notebookName,
    ConfKeys.CodeRepo -> notebookPathOrUnknown,
  ) ++ notebookUser.map { user =>
    ConfKeys.UserName -> user
  }
}

object DatabricksConfigDefaults {

  val UNKNOWN_DATABRICKS_NOTEBOOK = "Unknown Databricks Notebook"
  /**
   * A def, so CodeVersion is the time at which the map is built, and each call yields a new
   * timestamp.
   */
  def commonAgentConfigDefaults: Map[String, String] = Map[String, String](
    ConfKeys.CodeVersion -> java.util.Calendar.getInstance().getTime.toString,
    ConfKeys.ComputeStats -> "true",
    ConfKeys.ComputeOutputStats -> "true",
    ConfKeys.LogicalDatasourceNameStrategy -> DatasourceNamingStrategy.FullPath.toString
  )

  /**
   * The common defaults come last here, so they win on any key both maps share.
   */
  def agentConfDefaultsIfDatabricksInfoUnknown: Map[String, String] = Map(
    ConfKeys.ProjectName -> UNKNOWN_DATABRICKS_NOTEBOOK,
    ConfKeys.ProcessName -> UNKNOWN_DATABRICKS_NOTEBOOK,
    ConfKeys.CodeRepo -> UNKNOWN_DATABRICKS_NOTEBOOK
  ) ++ commonAgentConfigDefaults
}
