/*
 * Holds the entities queued for one batch report and the means to fill that batch from several
 * threads. Each entity kind has a wrapper case class that pairs the entity with its enqueue
 * timestamp, and BatchEntityReport keeps one optional list of such wrappers per kind.
 * BatchEntityReportProxy owns the mutable part: an AtomicReference to an immutable report, which
 * enque replaces with an updated copy. BatchHelpers builds proxies and reads reports back out of
 * them.
 */
package io.garsalix.dam.model

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper
import io.swagger.client.core.ApiModel

/**
 * An entity with the time it was enqueued at.
 */
trait BatchWithTS[E] {
  /**
   * The proxy's currentTimestamp decides the unit; the default clocks in this file give epoch
   * milliseconds.
   */
  def timestamp: Long
  def entity: E
}

/**
 * compact keeps the timestamp and compacts only the wrapped entity, so the queue order survives
 * compaction.
 */
final case class BatchProject(timestamp: Long, entity: Project) extends BatchWithTS[Project] with ApiModel[BatchProject] { def compact = copy(entity = entity.compact) }
final case class BatchProcess(timestamp: Long, entity: Process) extends BatchWithTS[Process] with ApiModel[BatchProcess] { def compact = copy(entity = entity.compact) }
final case class BatchProcessRun(timestamp: Long, entity: ProcessRun) extends BatchWithTS[ProcessRun] with ApiModel[BatchProcessRun] { def compact = copy(entity = entity.compact) }
final case class BatchProcessRunStats(timestamp: Long, entity: ProcessRunStats) extends BatchWithTS[ProcessRunStats] with ApiModel[BatchProcessRunStats] { def compact = copy(entity = entity.compact) }
final case class BatchProcessLineage(timestamp: Long, entity: ProcessLineage) extends BatchWithTS[ProcessLineage] with ApiModel[BatchProcessLineage] { def compact = copy(entity = entity.compact) }
final case class BatchLineageRun(timestamp: Long, entity: LineageRun) extends BatchWithTS[LineageRun] with ApiModel[BatchLineageRun] { def compact = copy(entity = entity.compact) }
final case class BatchSchema(timestamp: Long, entity: Schema) extends BatchWithTS[Schema] with ApiModel[BatchSchema] { def compact = copy(entity = entity.compact) }
final case class BatchSchemaFieldTag(timestamp: Long, entity: SchemaFieldTag) extends BatchWithTS[SchemaFieldTag] with ApiModel[BatchSchemaFieldTag] { def compact = copy(entity = entity.compact) }
final case class BatchPhysicalLocation(timestamp: Long, entity: PhysicalLocation) extends BatchWithTS[PhysicalLocation] with ApiModel[BatchPhysicalLocation] { def compact = copy(entity = entity.compact) }
final case class BatchDataSource(timestamp: Long, entity: DataSource) extends BatchWithTS[DataSource] with ApiModel[BatchDataSource] { def compact = copy(entity = entity.compact) }
final case class BatchCodeVersion(timestamp: Long, entity: CodeVersion) extends BatchWithTS[CodeVersion] with ApiModel[BatchCodeVersion] { def compact = copy(entity = entity.compact) }
final case class BatchCodeBase(timestamp: Long, entity: CodeBase) extends BatchWithTS[CodeBase] with ApiModel[BatchCodeBase] { def compact = copy(entity = entity.compact) }
final case class BatchUser(timestamp: Long, entity: User) extends BatchWithTS[User] with ApiModel[BatchUser] { def compact = copy(entity = entity.compact) }
final case class BatchDataStats(timestamp: Long, entity: DataStats) extends BatchWithTS[DataStats] with ApiModel[BatchDataStats] { def compact = copy(entity = entity.compact) }
final case class BatchModel(timestamp: Long, entity: Model) extends BatchWithTS[Model] with ApiModel[BatchModel] { def compact = copy(entity = entity.compact) }
final case class BatchModelTraining(timestamp: Long, entity: ModelTraining) extends BatchWithTS[ModelTraining] with ApiModel[BatchModelTraining] { def compact = copy(entity = entity.compact) }
final case class BatchModelMetrics(timestamp: Long, entity: ModelMetrics) extends BatchWithTS[ModelMetrics] with ApiModel[BatchModelMetrics] { def compact = copy(entity = entity.compact) }

/**
 * Entities reported together, each list in the order it was enqueued.
 */
final case class BatchEntityReport(projects: Option[Seq[BatchProject]] = None,
                                   processes: Option[Seq[BatchProcess]] = None,
                                   processRuns: Option[Seq[BatchProcessRun]] = None,
                                   processRunStats: Option[Seq[BatchProcessRunStats]] = None,
                                   processLineages: Option[Seq[BatchProcessLineage]] = None,
                                   lineageRuns: Option[Seq[BatchLineageRun]] = None,
                                   schemas: Option[Seq[BatchSchema]] = None,
                                   schemaFieldTags: Option[Seq[BatchSchemaFieldTag]] = None,
                                   physicalLocations: Option[Seq[BatchPhysicalLocation]] = None,
                                   dataSources: Option[Seq[BatchDataSource]] = None,
                                   codeVersions: Option[Seq[BatchCodeVersion]] = None,
                                   codeBases: Option[Seq[BatchCodeBase]] = None,
                                   users: Option[Seq[BatchUser]] = None,
                                   dataStats: Option[Seq[BatchDataStats]] = None,
                                   models: Option[Seq[BatchModel]] = None,
                                   modelTrainings: Option[Seq[BatchModelTraining]] = None,
                                   modelMetrics: Option[Seq[BatchModelMetrics]] = None) extends ApiModel[BatchEntityReport] {
  /**
   * Compacts each element; None stays None and Some(Nil) stays Some(Nil), so absent lists and
   * empty lists remain distinct in the output.
   */
  private def c[B <: ApiModel[B]](xs: Option[Seq[B]]) = xs.map(_.map(_.compact))

  /**
   * Arguments are positional and must follow the constructor's order; every list has its own
   * element type, so a misplaced argument fails to compile.
   */
  def compact: BatchEntityReport = BatchEntityReport(c(projects), c(processes), c(processRuns), c(processRunStats), c(processLineages),
    c(lineageRuns), c(schemas), c(schemaFieldTags), c(physicalLocations), c(dataSources), c(codeVersions), c(codeBases), c(users),
    c(dataStats), c(models), c(modelTrainings), c(modelMetrics))
}

/**
 * A batch being filled: entities are appended atomically, stamped by currentTimestamp.
 */
class BatchEntityReportProxy(initial: BatchEntityReport, currentTimestamp: () => Long) {
  /**
   * Holds the current immutable report; every update replaces it whole through compare-and-set, so
   * readers never see a half-applied addition.
   */
  val batchRef = new AtomicReference(initial)

  /**
   * Returns the report at this moment; later enqueues produce new reports and do not alter a
   * report already returned.
   */
  def batch: BatchEntityReport = batchRef.get()

  /**
   * A snapshot: later additions to either proxy don't reach the other.
   */
  def copy(): BatchEntityReportProxy = new BatchEntityReportProxy(batch, currentTimestamp)

  /**
   * Builds a third proxy from the two current snapshots and changes neither input; the result
   * keeps this proxy's clock.
   */
  def combinedWith(other: BatchEntityReportProxy): BatchEntityReportProxy = {
    // Puts this side's list before the other's and keeps None only when both are None:
    // Some(Seq(p1)) with None gives Some(Seq(p1)), and Some(Seq(p1)) with Some(Seq(p2)) gives
    // Some(Seq(p1, p2)).
    def j[B](x: Option[Seq[B]], y: Option[Seq[B]]) = (x.toSeq ++ y).reduceOption(_ ++ _)
    val (a, b) = (batch, other.batch)
    new BatchEntityReportProxy(BatchEntityReport(j(a.projects, b.projects), j(a.processes, b.processes), j(a.processRuns, b.processRuns),
      j(a.processRunStats, b.processRunStats), j(a.processLineages, b.processLineages), j(a.lineageRuns, b.lineageRuns),
      j(a.schemas, b.schemas), j(a.schemaFieldTags, b.schemaFieldTags), j(a.physicalLocations, b.physicalLocations),
      j(a.dataSources, b.dataSources), j(a.codeVersions, b.codeVersions), j(a.codeBases, b.codeBases), j(a.users, b.users),
      j(a.dataStats, b.dataStats), j(a.models, b.models), j(a.modelTrainings, b.modelTrainings), j(a.modelMetrics, b.modelMetrics)), currentTimestamp)
  }

  def enque(add: (BatchEntityReport, Long) => BatchEntityReport): Unit = {
    // The timestamp is taken once, before the retry loop, so an entity keeps the same stamp even
    // if the compare-and-set has to run add again; for that reason add must do nothing beyond
    // building the new report.
    val ts = currentTimestamp()
    batchRef.atomicallyUpdate(add(_, ts))
  }
}

object BatchHelpers {
  /**
   * Seeds only the process-run, lineage-run and data-stats lists; every other kind starts as None.
   */
  def newBatch(currentTimestamp: () => Long = () => System.currentTimeMillis(),
               processRuns: Option[Seq[BatchWithTS[ProcessRun]]] = None,
               lineageRuns: Option[Seq[BatchWithTS[LineageRun]]] = None,
               dataStats: Option[Seq[BatchWithTS[DataStats]]] = None): BatchEntityReportProxy =
    // Any BatchWithTS implementation is rebuilt as the concrete wrapper that the report's field
    // type needs, keeping its timestamp and entity.
    new BatchEntityReportProxy(BatchEntityReport(
      processRuns = processRuns.map(_.map(x => BatchProcessRun(x.timestamp, x.entity))),
      lineageRuns = lineageRuns.map(_.map(x => BatchLineageRun(x.timestamp, x.entity))),
      dataStats = dataStats.map(_.map(x => BatchDataStats(x.timestamp, x.entity)))
    ), currentTimestamp)

  /**
   * Wraps an existing report in a proxy that stamps later additions with the wall clock in
   * milliseconds.
   */
  implicit class ToProxy(b: BatchEntityReport) {
    def proxy(): BatchEntityReportProxy = new BatchEntityReportProxy(b, () => System.currentTimeMillis())
  }

  /**
   * Additions made to the proxy after this call are not reflected in the returned report.
   */
  def fromProxy(p: BatchEntityReportProxy): BatchEntityReport = p.batch
}
