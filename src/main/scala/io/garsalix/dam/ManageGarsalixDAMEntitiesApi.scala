/*
 * Sends every kind of entity to the DAM server through one private helper, send, which each public
 * report method calls with its entity and the Stored type that the 200 response is read as. The
 * last segment of the URL comes from the entity's runtime class name unless a path is given, as it
 * is for batches. The compaction flag is fixed at construction and applies to every call, and the
 * implicit invoker supplies the base URI.
 */
package io.garsalix.dam

import io.garsalix.dam.model._
import io.swagger.client.core.ApiInvoker._
import io.swagger.client.core.{ApiInvoker, ApiMethods, ApiModel, ApiRequest}
import caldezo.garsalix.akka.actor.ActorSystem

import scala.concurrent.{ExecutionContext, Future}

/**
 * Reports entities through the invoker: online each one is POSTed as JSON to
 * `{dam.uri}/api/v1/entities/<kebab-case entity name>` (a batch to `.../entities/batch`), offline it
 * is appended to the invoker's file.
 */
class ManageGarsalixDAMEntitiesApi(compact: Boolean)(implicit ec: ExecutionContext, actorSystem: ActorSystem, invoker: ApiInvoker)
  extends ManageGarsalixDAMEntitiesApiTrait[Future] {

  /**
   * Exposes the constructor flag so callers can see whether bodies are sent with their references
   * reduced to GUIDs.
   */
  def enableCompaction: Boolean = compact

  private def send[R: Manifest](body: ApiModel[_ <: AnyRef], path: String = ""): Future[R] = {
    // A hyphen goes only between a lowercase letter and the uppercase letter after it, and then
    // everything is lowercased: ProcessRunStats becomes process-run-stats and CodeBase becomes
    // code-base.
    val entityPath = if (path.nonEmpty) path else body.getClass.getSimpleName.replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase
    ApiRequest[R](ApiMethods.POST, invoker.damUri, s"/api/v1/entities/$entityPath", "application/json")
      .withBody(if (compact) body.compact else body)
      .withSuccessResponse[R](200).result
  }

  def reportCodeBase(body: CodeBase) = send[StoredCodeBase](body)
  def reportCodeVersion(body: CodeVersion) = send[StoredCodeVersion](body)
  def reportDataSource(body: DataSource) = send[StoredDataSource](body)
  def reportDataStats(body: DataStats) = send[StoredDataStats](body)
  /**
   * Without the explicit path, the class name would give batch-entity-report.
   */
  def reportEntityBatch(body: BatchEntityReport) = send[BatchEntityReportResult](body, "batch")
  def reportLineageRun(body: LineageRun) = send[StoredLineageRun](body)
  def reportModel(body: Model) = send[StoredModel](body)
  def reportModelMetrics(body: ModelMetrics) = send[StoredModelMetrics](body)
  def reportModelMonitor(body: ModelMonitor) = send[StoredModelMonitor](body)
  def reportModelTraining(body: ModelTraining) = send[StoredModelTraining](body)
  def reportPhysicalLocation(body: PhysicalLocation) = send[StoredPhysicalLocation](body)
  def reportProcess(body: Process) = send[StoredProcess](body)
  def reportProcessLineage(body: ProcessLineage) = send[StoredProcessLineage](body)
  def reportProcessRun(body: ProcessRun) = send[StoredProcessRun](body)
  def reportProcessRunStats(body: ProcessRunStats) = send[StoredProcessRunStats](body)
  def reportProject(body: Project) = send[StoredProject](body)
  def reportSchema(body: Schema) = send[StoredSchema](body)
  def reportSchemaFieldTag(body: SchemaFieldTag) = send[StoredSchemaFieldTag](body)
  def reportUser(body: User) = send[StoredUser](body)
}
