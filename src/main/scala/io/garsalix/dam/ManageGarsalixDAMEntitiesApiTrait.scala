/*
 * Declares one reporting operation per kind of DAM entity, generic over the wrapper type Resp that
 * implementations choose for their results. Each single-entity method takes an unsaved model value
 * and returns its Stored counterpart inside Resp. reportEntityBatch instead maps a
 * BatchEntityReport to a BatchEntityReportResult.
 */
package io.garsalix.dam

import io.garsalix.dam.model._

trait ManageGarsalixDAMEntitiesApiTrait[Resp[_]]{

  /**
   * Implementations supply this flag; nothing in this trait reads it.
   */
  def enableCompaction: Boolean

  def reportCodeBase(body: CodeBase): Resp[StoredCodeBase]

  def reportCodeVersion(body: CodeVersion): Resp[StoredCodeVersion]

  def reportDataSource(body: DataSource): Resp[StoredDataSource]

  def reportDataStats(body: DataStats): Resp[StoredDataStats]

  def reportEntityBatch(body: BatchEntityReport): Resp[BatchEntityReportResult]

  def reportLineageRun(body: LineageRun): Resp[StoredLineageRun]

  def reportModel(body: Model): Resp[StoredModel]

  def reportModelMetrics(body: ModelMetrics): Resp[StoredModelMetrics]

  def reportModelMonitor(body: ModelMonitor): Resp[StoredModelMonitor]

  def reportModelTraining(body: ModelTraining): Resp[StoredModelTraining]

  def reportPhysicalLocation(body: PhysicalLocation): Resp[StoredPhysicalLocation]

  def reportProcess(body: Process): Resp[StoredProcess]

  def reportProcessLineage(body: ProcessLineage): Resp[StoredProcessLineage]

  def reportProcessRun(body: ProcessRun): Resp[StoredProcessRun]

  def reportProcessRunStats(body: ProcessRunStats): Resp[StoredProcessRunStats]

  def reportProject(body: Project): Resp[StoredProject]

  def reportSchema(body: Schema): Resp[StoredSchema]

  def reportSchemaFieldTag(body: SchemaFieldTag): Resp[StoredSchemaFieldTag]

  def reportUser(body: User): Resp[StoredUser]

}
