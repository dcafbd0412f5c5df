/*
 * Builds a small report batch for tests and gives two sets to compare: the GUIDs of the entities a
 * batch holds, and the GUIDs its entities refer to through byGUID.
 */
package io.garsalix.dam.model

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.OfflineApiInvoker.AllDefaultFormats
import caldezo.garsalix.org.json4s.{Extraction, JString}

/**
 * The entities a job that copies a CSV file to Parquet reports, enqueued as the collector does.
 */
object SampleBatch {

  def apply(processName: String = "daily-job", ts: Long = 1000L): BatchEntityReportProxy = {
    // batchRef is implicit in scope for each enqueToBatch call below, and its final value is
    // returned. ts serves as the batch's time source and as the lineage run's timestamp.
    implicit val batchRef: AtomicReference[BatchEntityReportProxy] = new AtomicReference(BatchHelpers.newBatch(() => ts))
    val location = PhysicalLocation("unknown", 0.0, 0.0, PhysicalLocationPK("unknown", "unknown")).enqueToBatch
    // Each call enqueues a data source at path and a two-field schema on it, both tied to the one
    // location.
    def schema(path: String, format: String) = {
      val ds = DataSource(path, Some(format), Some(Seq("logical::sales")), DataSourcePK(path, location.toRef)).enqueToBatch
      Schema(s"schema of $path", SchemaPK(ds, Seq(FieldDef("id", "long", nullable = false), FieldDef("name", "string", nullable = true)))).enqueToBatch
    }
    val in = schema("/data/in.csv", "csv")
    val out = schema("/data/out.parquet", "parquet")
    val user = User(UserPK("alice")).enqueToBatch
    val process = Process(ProcessPK(processName)).enqueToBatch
    val run = ProcessRun(ProcessRunPK(process, "app-1"), Some(user.toRef), None, Some("local"), None).enqueToBatch
    // Each of id and name maps to a one-element list holding the same name.
    val deps = SchemaLineageDependencyDef(in, out, Some(Map("id" -> Seq("id"), "name" -> Seq("name"))), None)
    val lineage = ProcessLineage("Generate out from in", Some("APPEND"), ProcessLineagePK(process, Seq(deps))).enqueToBatch
    val lineageRun = LineageRun(LineageRunPK(run, lineage.toRef, ts)).enqueToBatch
    DataStats(DataStatsPK(out.toRef, lineageRun.toRef), Map("id.nrows" -> 2.0, "id.25%" -> 1.0)).enqueToBatch
    batchRef.get
  }

  /**
   * Every Some(Seq) field of the report is flattened, each entity's pk is read by reflection and
   * its guid is taken. A pk that is not a GenUID throws ClassCastException.
   */
  def entityGuids(b: BatchEntityReport): Set[String] = b.productIterator.collect { case Some(xs: Seq[_]) => xs }.flatten.map { x =>
    val e = x.asInstanceOf[BatchWithTS[AnyRef]].entity
    e.getClass.getMethod("pk").invoke(e).asInstanceOf[GenUID[_]].guid
  }.toSet

  /**
   * Compacts the report, turns it into JSON and collects the string under every byGUID field at
   * any depth.
   */
  def referencedGuids(b: BatchEntityReport): Set[String] =
    Extraction.decompose(b.compact)(AllDefaultFormats).filterField(_._1 == "byGUID").collect { case (_, JString(g)) => g }.toSet
}
