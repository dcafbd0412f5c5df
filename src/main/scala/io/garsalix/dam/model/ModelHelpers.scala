/*
 * Adds enqueue and reference shortcuts to entities through implicit conversions. Each helper class
 * passes its entity and a function that appends a timestamped wrapper to the matching list of a
 * report. enqueToBatch then hands that function to the proxy held in an AtomicReference, usually
 * an implicit one in scope. Plain implicit defs turn some entities directly into PK-based
 * references.
 */
package io.garsalix.dam.model

import java.util.concurrent.atomic.AtomicReference

object ModelHelpers {

  /**
   * Appends at the end so lists keep their enqueue order, and None starts a new list: add(None, x)
   * gives Some(Seq(x)), and add(Some(Seq(a)), x) gives Some(Seq(a, x)).
   */
  private def add[B](xs: Option[Seq[B]], x: B): Option[Seq[B]] = Some(xs.getOrElse(Nil) :+ x)

  /**
   * enqueToBatch appends the entity to the batch in the reference and returns the entity.
   */
  abstract class EnqueHelper[E](e: E, add: (BatchEntityReport, Long) => BatchEntityReport) {
    /**
     * Reads the proxy from the reference at call time, so replacing the proxy there sends later
     * enqueues to the new batch; returning the entity lets the call be chained inside an
     * expression.
     */
    def enqueToBatch()(implicit batchRef: AtomicReference[BatchEntityReportProxy]): E = {
      batchRef.get().enque(add)
      e
    }

    /**
     * DummyImplicit gives this overload an erased signature that differs from the
     * implicit-parameter one, which lets a reference be passed explicitly.
     */
    def enqueToBatch(batchRef: AtomicReference[BatchEntityReportProxy])(implicit d: DummyImplicit): E = enqueToBatch()(batchRef)
  }

  /**
   * These conversions let an entity be passed where its reference is expected, and the resulting
   * reference always points by PK.
   */
  implicit def processRefHelper(e: Process): ProcessRef = ProcessRef(byPK = Some(e.pk))
  implicit def processRunRefHelper(e: ProcessRun): ProcessRunRef = ProcessRunRef(byPK = Some(e.pk))
  implicit def dataSourceRefHelper(e: DataSource): DataSourceRef = DataSourceRef(byPK = Some(e.pk))
  implicit def schemaRefHelper(e: Schema): SchemaRef = SchemaRef(byPK = Some(e.pk))
  implicit def codeBaseRefHelper(e: CodeBase): CodeBaseRef = CodeBaseRef(byPK = Some(e.pk))

  implicit class PhysicalLocationHelper(e: PhysicalLocation) extends EnqueHelper(e, (b, t) => b.copy(physicalLocations = add(b.physicalLocations, BatchPhysicalLocation(t, e)))) {
    def toRef: PhysicalLocationRef = PhysicalLocationRef(byPK = Some(e.pk))
  }
  /**
   * The Process, CodeBase, DataStats and ModelMetrics helpers define no toRef; for Process and
   * CodeBase, the implicit conversions above supply the reference.
   */
  implicit class ProcessHelper(e: Process) extends EnqueHelper(e, (b, t) => b.copy(processes = add(b.processes, BatchProcess(t, e))))
  implicit class ProcessRunHelper(e: ProcessRun) extends EnqueHelper(e, (b, t) => b.copy(processRuns = add(b.processRuns, BatchProcessRun(t, e)))) {
    def toRef: ProcessRunRef = processRunRefHelper(e)
  }
  implicit class UserHelper(e: User) extends EnqueHelper(e, (b, t) => b.copy(users = add(b.users, BatchUser(t, e)))) {
    def toRef: UserRef = UserRef(byPK = Some(e.pk))
  }
  implicit class CodeBaseHelper(e: CodeBase) extends EnqueHelper(e, (b, t) => b.copy(codeBases = add(b.codeBases, BatchCodeBase(t, e))))
  implicit class CodeVersionHelper(e: CodeVersion) extends EnqueHelper(e, (b, t) => b.copy(codeVersions = add(b.codeVersions, BatchCodeVersion(t, e)))) {
    def toRef: CodeVersionRef = CodeVersionRef(byPK = Some(e.pk))
  }
  implicit class ProcessLineageHelper(e: ProcessLineage) extends EnqueHelper(e, (b, t) => b.copy(processLineages = add(b.processLineages, BatchProcessLineage(t, e)))) {
    def toRef: ProcessLineageRef = ProcessLineageRef(byPK = Some(e.pk))
  }
  implicit class LineageRunHelper(e: LineageRun) extends EnqueHelper(e, (b, t) => b.copy(lineageRuns = add(b.lineageRuns, BatchLineageRun(t, e)))) {
    def toRef: LineageRunRef = LineageRunRef(byPK = Some(e.pk))
  }
  implicit class SchemaHelper(e: Schema) extends EnqueHelper(e, (b, t) => b.copy(schemas = add(b.schemas, BatchSchema(t, e)))) {
    def toRef: SchemaRef = schemaRefHelper(e)
  }
  implicit class DataSourceHelper(e: DataSource) extends EnqueHelper(e, (b, t) => b.copy(dataSources = add(b.dataSources, BatchDataSource(t, e)))) {
    def toRef: DataSourceRef = dataSourceRefHelper(e)
  }
  implicit class DataStatsHelper(e: DataStats) extends EnqueHelper(e, (b, t) => b.copy(dataStats = add(b.dataStats, BatchDataStats(t, e))))
  implicit class ProjectHelper(e: Project) extends EnqueHelper(e, (b, t) => b.copy(projects = add(b.projects, BatchProject(t, e)))) {
    def toRef: ProjectRef = ProjectRef(byPK = Some(e.pk))
  }
  implicit class ModelHelper(e: Model) extends EnqueHelper(e, (b, t) => b.copy(models = add(b.models, BatchModel(t, e)))) {
    def toRef: ModelRef = ModelRef(byPK = Some(e.pk))
  }
  implicit class ModelTrainingHelper(e: ModelTraining) extends EnqueHelper(e, (b, t) => b.copy(modelTrainings = add(b.modelTrainings, BatchModelTraining(t, e)))) {
    def toRef: ModelTrainingRef = ModelTrainingRef(byPK = Some(e.pk))
  }
  implicit class ModelMetricsHelper(e: ModelMetrics) extends EnqueHelper(e, (b, t) => b.copy(modelMetrics = add(b.modelMetrics, BatchModelMetrics(t, e))))
}
