/*
 * Defines the entity model sent to the DAM server, with each kind split into the entity, its
 * primary key, and a reference type that points at an entity by GUID or by PK. Every model
 * implements compact, which walks nested keys and references and replaces each reference with its
 * GUID-only form, while value fields stay as they are. PK takes its GUID input from the JSON of
 * that compacted form, so a key's identity depends only on GUIDs and plain values.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel
import caldezo.garsalix.org.json4s.{DefaultFormats, Extraction, JObject}
import caldezo.garsalix.org.json4s.jackson.JsonMethods.{render, compact => compactJson}

/**
 * A primary key. Its GUID hashes the entity type and the JSON of the compacted fields, so a key
 * holding a reference by PK and one holding the same reference by GUID get the same GUID.
 */
trait PK[T] extends GenUID[T] with ApiModel[T] { self: T =>
  /**
   * Strips a trailing PK from the runtime class name, so DataSourcePK gives DataSource; a class
   * without that suffix keeps its full name.
   */
  def entityType: String = getClass.getSimpleName.stripSuffix("PK")

  /**
   * Each top-level field of the compacted key becomes its own compact JSON text, so strings keep
   * their quotes: ProcessPK("etl") gives Map("qualifiedName" -> "\"etl\""), and a nested reference
   * becomes a JSON object string. A case class decomposes to a JObject; any other shape would
   * throw a MatchError.
   */
  def uidFields: Map[String, String] = Extraction.decompose(compact)(DefaultFormats) match {
    case JObject(fields) => fields.map { case (k, v) => k -> compactJson(render(v)) }.toMap
  }
}

/**
 * A reference to an entity, by GUID or by PK; compact keeps the GUID only.
 */
trait Ref[O <: GenUID[O], T] extends ApiModel[T] {
  def byGUID: Option[String]
  def byPK: Option[O]

  /**
   * Prefers a GUID given directly and only otherwise derives one from the PK; with both empty it
   * yields None, so compacting an empty reference returns an empty reference.
   */
  protected def targetGUID: Option[String] = byGUID.orElse(byPK.map(_.guid))
}

object Ref {
  /**
   * A structural type for anything whose copy takes a GUID option and a PK option and returns T.
   */
  type CC[O, T] = { def copy(byGUID: Option[String], byPK: Option[O]): T }
}

/**
 * Keys and entities that have only plain fields compact to themselves.
 */
final case class PhysicalLocationPK(provider: String, region: String) extends PK[PhysicalLocationPK] { def compact = this }
final case class PhysicalLocation(name: String, latitude: Double, longitude: Double, pk: PhysicalLocationPK) extends ApiModel[PhysicalLocation] { def compact = this }
/**
 * Every Ref's compact follows this pattern: the result holds the GUID only and drops byPK.
 */
final case class PhysicalLocationRef(byGUID: Option[String] = None, byPK: Option[PhysicalLocationPK] = None) extends Ref[PhysicalLocationPK, PhysicalLocationRef] { def compact = PhysicalLocationRef(targetGUID) }

/**
 * Compacting the nested location reference makes the key's JSON, and so its GUID, the same whether
 * that location was given by PK or by GUID.
 */
final case class DataSourcePK(location: String, physicalLocationRef: PhysicalLocationRef) extends PK[DataSourcePK] { def compact = copy(physicalLocationRef = physicalLocationRef.compact) }
final case class DataSource(name: String, format: Option[String], categories: Option[Seq[String]], pk: DataSourcePK) extends ApiModel[DataSource] { def compact = copy(pk = pk.compact) }
final case class DataSourceRef(byGUID: Option[String] = None, byPK: Option[DataSourcePK] = None) extends Ref[DataSourcePK, DataSourceRef] { def compact = DataSourceRef(targetGUID) }

/**
 * FieldDef is not an ApiModel and holds no references, so schema keys carry their field lists
 * unchanged.
 */
final case class FieldDef(name: String, fieldType: String, nullable: Boolean)
final case class SchemaPK(dataSourceRef: DataSourceRef, fields: Seq[FieldDef]) extends PK[SchemaPK] { def compact = copy(dataSourceRef = dataSourceRef.compact) }
final case class Schema(name: String, pk: SchemaPK) extends ApiModel[Schema] { def compact = copy(pk = pk.compact) }
final case class SchemaRef(byGUID: Option[String] = None, byPK: Option[SchemaPK] = None) extends Ref[SchemaPK, SchemaRef] { def compact = SchemaRef(targetGUID) }

final case class SchemaFieldTagPK(schemaRef: SchemaRef, fieldName: String, tag: String) extends PK[SchemaFieldTagPK] { def compact = copy(schemaRef = schemaRef.compact) }
/**
 * Rebuilt rather than copied, since the key is its only field.
 */
final case class SchemaFieldTag(pk: SchemaFieldTagPK) extends ApiModel[SchemaFieldTag] { def compact = SchemaFieldTag(pk.compact) }

final case class ProcessPK(qualifiedName: String) extends PK[ProcessPK] { def compact = this }
final case class Process(pk: ProcessPK) extends ApiModel[Process] { def compact = this }
final case class ProcessRef(byGUID: Option[String] = None, byPK: Option[ProcessPK] = None) extends Ref[ProcessPK, ProcessRef] { def compact = ProcessRef(targetGUID) }

final case class ProcessRunPK(processRef: ProcessRef, qualifiedName: String) extends PK[ProcessRunPK] { def compact = copy(processRef = processRef.compact) }
/**
 * Only references are compacted: environment passes through unchanged, and the optional user, code
 * version and project references are compacted element by element.
 */
final case class ProcessRun(pk: ProcessRunPK, launchedByUserRef: Option[UserRef], executedCodeVersionRef: Option[CodeVersionRef],
                            environment: Option[String], projectsRefs: Option[Seq[ProjectRef]]) extends ApiModel[ProcessRun] {
  def compact = ProcessRun(pk.compact, launchedByUserRef.map(_.compact), executedCodeVersionRef.map(_.compact), environment, projectsRefs.map(_.map(_.compact)))
}
final case class ProcessRunRef(byGUID: Option[String] = None, byPK: Option[ProcessRunPK] = None) extends Ref[ProcessRunPK, ProcessRunRef] { def compact = ProcessRunRef(targetGUID) }

final case class ProcessRunStatsPK(processRunRef: ProcessRunRef) extends PK[ProcessRunStatsPK] { def compact = ProcessRunStatsPK(processRunRef.compact) }
final case class ProcessRunStats(pk: ProcessRunStatsPK) extends ApiModel[ProcessRunStats] { def compact = ProcessRunStats(pk.compact) }

final case class SchemaLineageDependencyDef(fromSchemaRef: SchemaRef, toSchemaRef: SchemaRef,
                                            columnDataDependencies: Option[Map[String, Seq[String]]],
                                            columnControlDependencies: Option[Map[String, Seq[String]]]) extends ApiModel[SchemaLineageDependencyDef] {
  /**
   * The column dependency maps are kept as they are; only the two schema references change.
   */
  def compact = copy(fromSchemaRef = fromSchemaRef.compact, toSchemaRef = toSchemaRef.compact)
}
/**
 * Its resolveAndSerialize compacts a dependency before calling toString, so the sort key depends
 * on the schemas' GUIDs rather than on how the references were written.
 */
final case class ProcessLineagePK(processRef: ProcessRef, dataFlow: Seq[SchemaLineageDependencyDef]) extends PK[ProcessLineagePK] {
  def compact = ProcessLineagePK(processRef.compact, dataFlow.map(_.compact))

  /**
   * A sort key for a dependency, with its schema references resolved to GUIDs.
   */
  def resolveAndSerialize(dep: SchemaLineageDependencyDef): String = dep.compact.toString
}
final case class ProcessLineage(name: String, operationLogic: Option[String], pk: ProcessLineagePK) extends ApiModel[ProcessLineage] { def compact = copy(pk = pk.compact) }
final case class ProcessLineageRef(byGUID: Option[String] = None, byPK: Option[ProcessLineagePK] = None) extends Ref[ProcessLineagePK, ProcessLineageRef] { def compact = ProcessLineageRef(targetGUID) }

/**
 * The timestamp is part of the key, so separate runs of the same lineage within one process run
 * are distinct entities.
 */
final case class LineageRunPK(processRunRef: ProcessRunRef, lineageRef: ProcessLineageRef, timestamp: Long) extends PK[LineageRunPK] {
  def compact = copy(processRunRef = processRunRef.compact, lineageRef = lineageRef.compact)
}
final case class LineageRun(pk: LineageRunPK) extends ApiModel[LineageRun] { def compact = LineageRun(pk.compact) }
final case class LineageRunRef(byGUID: Option[String] = None, byPK: Option[LineageRunPK] = None) extends Ref[LineageRunPK, LineageRunRef] { def compact = LineageRunRef(targetGUID) }

final case class DataStatsPK(schemaRef: SchemaRef, lineageRunRef: LineageRunRef) extends PK[DataStatsPK] { def compact = DataStatsPK(schemaRef.compact, lineageRunRef.compact) }
/**
 * compact also compacts the embedded run and lineage definition when they are present; the numeric
 * stats and extra_properties pass through unchanged.
 */
final case class DataStats(pk: DataStatsPK, stats: Map[String, Double], lineageRun: Option[LineageRun] = None,
                           lineageDef: Option[ProcessLineage] = None, extra_properties: Option[Map[String, String]] = None) extends ApiModel[DataStats] {
  def compact = copy(pk = pk.compact, lineageRun = lineageRun.map(_.compact), lineageDef = lineageDef.map(_.compact))
}

final case class CodeBasePK(location: String) extends PK[CodeBasePK] { def compact = this }
final case class CodeBase(pk: CodeBasePK) extends ApiModel[CodeBase] { def compact = this }
final case class CodeBaseRef(byGUID: Option[String] = None, byPK: Option[CodeBasePK] = None) extends Ref[CodeBasePK, CodeBaseRef] { def compact = CodeBaseRef(targetGUID) }

final case class CodeVersionPK(version: String, codebaseRef: CodeBaseRef) extends PK[CodeVersionPK] { def compact = copy(codebaseRef = codebaseRef.compact) }
/**
 * Maintainer references are a plain Seq, not an Option, so compact maps over them directly.
 */
final case class CodeVersion(pk: CodeVersionPK, maintainersRefs: Seq[UserRef]) extends ApiModel[CodeVersion] { def compact = CodeVersion(pk.compact, maintainersRefs.map(_.compact)) }
final case class CodeVersionRef(byGUID: Option[String] = None, byPK: Option[CodeVersionPK] = None) extends Ref[CodeVersionPK, CodeVersionRef] { def compact = CodeVersionRef(targetGUID) }

final case class UserPK(name: String) extends PK[UserPK] { def compact = this }
final case class User(pk: UserPK) extends ApiModel[User] { def compact = this }
final case class UserRef(byGUID: Option[String] = None, byPK: Option[UserPK] = None) extends Ref[UserPK, UserRef] { def compact = UserRef(targetGUID) }

final case class ProjectPK(name: String) extends PK[ProjectPK] { def compact = this }
final case class Project(pk: ProjectPK) extends ApiModel[Project] { def compact = this }
final case class ProjectRef(byGUID: Option[String] = None, byPK: Option[ProjectPK] = None) extends Ref[ProjectPK, ProjectRef] { def compact = ProjectRef(targetGUID) }

final case class ModelPK(name: String) extends PK[ModelPK] { def compact = this }
final case class Model(pk: ModelPK) extends ApiModel[Model] { def compact = this }
final case class ModelRef(byGUID: Option[String] = None, byPK: Option[ModelPK] = None) extends Ref[ModelPK, ModelRef] { def compact = ModelRef(targetGUID) }

final case class ModelTrainingPK(modelRef: ModelRef, processLineageRef: ProcessLineageRef) extends PK[ModelTrainingPK] { def compact = ModelTrainingPK(modelRef.compact, processLineageRef.compact) }
final case class ModelTraining(pk: ModelTrainingPK) extends ApiModel[ModelTraining] { def compact = ModelTraining(pk.compact) }
final case class ModelTrainingRef(byGUID: Option[String] = None, byPK: Option[ModelTrainingPK] = None) extends Ref[ModelTrainingPK, ModelTrainingRef] { def compact = ModelTrainingRef(targetGUID) }

/**
 * All three references are compacted, so the metrics key identifies its training, its run and its
 * storage schema by GUID.
 */
final case class ModelMetricsPK(modelTrainingRef: ModelTrainingRef, lineageRunRef: LineageRunRef, storedInSchemaRef: SchemaRef) extends PK[ModelMetricsPK] {
  def compact = ModelMetricsPK(modelTrainingRef.compact, lineageRunRef.compact, storedInSchemaRef.compact)
}
final case class ModelMetrics(pk: ModelMetricsPK, metrics: Map[String, Double], hyperParamsAsJson: Option[String], otherMetrics: Option[String]) extends ApiModel[ModelMetrics] {
  def compact = copy(pk = pk.compact)
}

/**
 * ModelMonitor has no key of its own; it carries only a model reference, which is compacted like
 * the others.
 */
final case class ModelMonitor(modelRef: ModelRef) extends ApiModel[ModelMonitor] { def compact = ModelMonitor(modelRef.compact) }
