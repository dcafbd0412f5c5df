/*
 * Anonymizes a file of metadata batches: main reads each batch, runs an EntityAnonymizer over it,
 * writes the results as JSONL and prints the map from old to new GUIDs. Names are replaced through
 * a string cache shared by every entity type, so an equal string anywhere gets the same
 * placeholder. Each new GUID is recorded, and later references are rewritten by looking up those
 * recorded GUIDs. Because of that lookup, a referenced type must be processed before any type that
 * refers to it. A second path copies runs, lineage runs and stats, shifted by a number of days.
 */
package io.garsalix.sparkcollector.ingestion.offlinefile

import io.garsalix.dam.model.utils.GenUID
import io.garsalix.dam.model.{BatchEntityReport, BatchEntityReportProxy, BatchHelpers, CodeBase, CodeBasePK, CodeVersion, CodeVersionPK, DataSource, DataSourcePK, DataStats, DataStatsPK, FieldDef, LineageRun, LineageRunPK, Process, ProcessLineage, ProcessLineagePK, ProcessPK, ProcessRun, ProcessRunPK, Project, ProjectPK, Ref, Schema, SchemaLineageDependencyDef, SchemaPK, User, UserPK}
import io.swagger.client.core.ApiModel

import scala.collection.mutable
import scala.collection.immutable

// TODO !!!IMPORTANT!!!: everywhere should keep entity timestamp!!!

object EntityAnonymizer {

  def main(args: Array[String]): Unit = {
    // Exits with status 1 unless exactly an input path and an output path are given.
    if(args.length != 2){
      println("Expected two arguments: [OfflineFilePath] [anonimizedFilePath]")
      System.exit(1)
    }
    // Both caches are created once and shared by every batch, so a string or GUID seen in an
    // earlier batch maps the same way in later ones. References across batches also resolve this
    // way.
    val nameCache = mutable.HashMap.empty[String, String]
    val guidRefsCache = mutable.HashMap.empty[String, String]
    val batches = OfflineIngestionFile.readFileOfBatches(args(0), singleLinePerBatch = true, normalize = false, zeroTimestamp = false)
    // TODO: if we had unique-name-per-entity (not per type), we could anonimize all entities at once, but then the anon method would need to know the actual type to convert to well typed Ref[T]
    val anonimized = batches.map { b =>
      new EntityAnonymizer(b, nameCache=nameCache, guidRefsCache = guidRefsCache).anonimize()
    }
    OfflineIngestionFile.writeToJsonlFile(
      args(1),
      anonimized
    )
    // Only the GUID map is printed; the name map stays in memory and is lost on exit.
    println("Anonymization done. The following is a list entity ID (GUID) changes that were applied.  Save it if you want to be able to correlate the anonymized entities to the original entities")
    guidRefsCache.foreach{ case (oldGuid,  newGuid) =>
      println(s"- oldId: $oldGuid newId: $newGuid")
    }
    System.exit(0)
  }

}

/**
 * Holds one batch plus the two caches. The caches may be passed in so that several instances share
 * them; otherwise each instance gets empty ones.
 */
class EntityAnonymizer(b: BatchEntityReport,
                       val nameCache: mutable.Map[String, String] = mutable.HashMap.empty[String, String],
                       val guidRefsCache: mutable.Map[String, String] = mutable.HashMap.empty[String, String]){

  /**
   * A later put for the same old GUID overwrites the earlier mapping.
   */
  def regGuidChange(oldGuid: String, newGuid: String): Unit = guidRefsCache.put(oldGuid, newGuid)

  /**
   * 24 * 3600 * 1000 = 86,400,000 ms; the Long literal keeps the product in Long arithmetic.
   */
  private lazy val aDayInMillis: Long = 24 * 3600 * 1000L

  /**
   * timeOffset counts days, e.g. offset 2 adds 172,800,000 ms to oldTs.
   */
  def addDays(oldTs: Long, timeOffset: Long): Long = oldTs + aDayInMillis * timeOffset

  /**
   * Appends "_dayplus" plus the offset to the qualified name, e.g. offset 3 gives "job_dayplus3",
   * so the copy gets a pk that differs from the original's. The process ref is only compacted, not
   * remapped.
   */
  def withTimeOffset(oldE: ProcessRun, timeOffset: Long): ProcessRun = {
    val oldPk = oldE.pk
    oldE.copy(
      pk = ProcessRunPK(processRef = oldPk.processRef.compact, qualifiedName = oldPk.qualifiedName + "_dayplus" + timeOffset)
    )
  }

  /**
   * Only the pk timestamp is shifted; both refs are copied unchanged.
   */
  def withTimeOffset(oldE: LineageRun, timeOffset: Long): LineageRun = {
    val oldPk = oldE.pk
    LineageRun(
      pk = LineageRunPK(
        oldPk.processRunRef, oldPk.lineageRef,
        addDays(oldPk.timestamp, timeOffset)
      )
    )
  }

  /**
   * The lineage-run ref goes through anonRef, so the shifted lineage runs must already be
   * registered. Every stat value is raised by timeOffset, and the schema ref is kept as is.
   */
  def withTimeOffset(oldE: DataStats, timeOffset: Long): DataStats = {
    val oldPk = oldE.pk
    DataStats(
      pk = DataStatsPK(
        oldPk.schemaRef,
        lineageRunRef = anonRef(oldPk.lineageRunRef.compact)
      ),
      stats = oldE.stats.mapValues(x => {
          // TODO unique anonimized but keep distribution
          x + timeOffset
        }
      ),
      lineageRun = None
    )
  }

  /**
   * Runs, then lineage runs, then stats: each stage's anonRef needs GUIDs registered by the stage
   * before it. The copied runs keep the process of the original run.
   */
  def createLineageRunsWithStats(timeOffset: Long): BatchEntityReportProxy ={
    val processRuns = b.processRuns.map(_.map(oldE => {
      val newE = withTimeOffset(oldE.entity, timeOffset)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      // The envelope timestamp is shifted by the same number of days as the entity.
      oldE.copy(timestamp = addDays(oldE.timestamp, timeOffset), entity = newE)
    }))
    val lineageRuns = b.lineageRuns.map(_.map(oldE => {
      val newE = withTimeOffset(oldE.entity, timeOffset)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(timestamp = addDays(oldE.timestamp, timeOffset), entity = newE)
    }))
    val dataStats = b.dataStats.map(_.map(oldE => {
      val newE: DataStats = withTimeOffset(oldE.entity, timeOffset)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      // TODO: cached based lineageRuns and schema to generate all possible DataStats
      oldE.copy(timestamp = addDays(oldE.timestamp, timeOffset), entity = newE)
    }))
    // WARNING no update of pks
    BatchHelpers.newBatch(
      processRuns = processRuns,
      lineageRuns = lineageRuns,
      dataStats = dataStats
    )
  }

  /**
   * The order of these blocks matters: anonRef finds only GUIDs that an earlier block registered.
   * Processes, projects and users come before process runs; codebases and users before code
   * versions; data sources before schemas; schemas before lineages; runs and lineages before
   * lineage runs; lineage runs before stats.
   */
  def anonimize(): BatchEntityReport ={
    // WARNING no update of pks
    val processes = b.processes.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    val projects = b.projects.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    val users = b.users.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    val codebases = b.codeBases.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    val codeVersions = b.codeVersions.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    val dataSources = b.dataSources.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    val schemas = b.schemas.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    val processRuns = b.processRuns.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    val processLineages = b.processLineages.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    val lineageRuns = b.lineageRuns.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    val dataStats = b.dataStats.map(_.map(oldE => {
      val newE = anonimized(oldE.entity)
      regGuidChange(oldE.entity.pk.guid, newE.pk.guid)
      oldE.copy(entity = newE)
    }))
    // Arguments are positional, so they must follow BatchEntityReport's parameter order. Five
    // slots are set to None, and physical locations pass through unchanged.
    b.copy(
      projects,
      processes,
      processRuns,
      None,
      processLineages,
      lineageRuns,
      schemas,
      None,
      b.physicalLocations,
      dataSources,
      codeVersions,
      codebases,
      users,
      dataStats,
      None,
      None,
      None
    )
  }

  def max(a: Int, b: Int): Int = if (a > b) a else b

  /**
   * Builds "s", then the current cache size, then "a" padding up to the original length. For
   * "orders" with 12 cached names this gives "s12aaa". A short input such as "ab" gets no padding
   * and becomes the longer "s12". The empty string maps to itself.
   */
  def newAnonimizedStr(s: String): String = {
    if(s.isEmpty) {
      s
    } else {
      val l = s.length
      // The size is read before getOrElseUpdate inserts the new key. Each new string therefore
      // gets a number no earlier entry had, and since digits never mix with the "a" padding,
      // distinct inputs get distinct outputs.
      val uniqueNum = nameCache.size.toString
      val fillerLen = max(l - uniqueNum.size - 1, 0)
      "s" + uniqueNum + ("a"*fillerLen)
    }
  }

  implicit class StringOps(s: String){
    def anon: String = {
      // Memoised in nameCache, so the same original string always yields the same placeholder
      // across fields and types. For example, a column name in lineage dependencies matches the
      // same name in schema fields.
      nameCache.getOrElseUpdate(s, newAnonimizedStr(s))
    }
  }

  def logWarn(s: String): Unit = println(s"WARN: $s")

  /**
   * Keeps the "logical::" prefix and anonymizes only the remainder, e.g. "logical::sales" becomes
   * "logical::" followed by the placeholder for "sales".
   */
  def anonimizeCategory(s: String): String = {
    if(s.startsWith("logical::")){
      "logical::" + s.stripPrefix("logical::").anon
    } else {
      s.anon
    }
  }

  def anonCategories(cats: Option[Seq[String]]): Option[Seq[String]] = cats.map(_.map(anonimizeCategory))

  def anonimized(e: DataSource): DataSource ={
    // The physical-location ref is kept, matching the pass-through of physical locations.
    DataSource(
      name = e.name.anon,
      format = e.format.map(_.anon),
      categories = anonCategories(e.categories),
      pk = DataSourcePK(
        location = e.pk.location.anon,
        physicalLocationRef = e.pk.physicalLocationRef
      )
    )
  }

  /**
   * Get same anonymized reference as was given to the equivalent original entity.
   */
  def anonRef[O <: ApiModel[O] with GenUID[O], T <: ApiModel[T] with Ref.CC[O,T]](ref: Ref[O,T] with T): T = {
    // TODO: match case for byGuid & byPK to avoid this weirdness
    def unknownGuid(g: String) = {
      logWarn(s"unknown (not yet anonimized) GUID: $g")
      "unknown-anonimized-GUID"
    }
    // A GUID that has not yet been registered is replaced by a fixed placeholder and a warning is
    // printed. A ref without a GUID stays without one.
    val newGuid = ref.byGUID.map(g => guidRefsCache.getOrElse(g, unknownGuid(g)))
    // byPK is cleared, so the rewritten ref identifies its target by the new GUID alone.
    ref.copy(byGUID = newGuid, byPK = None)
  }

  def anonimized(e: Schema): Schema ={
    // Every field is made nullable, whatever the original flag was.
    Schema(
      name = e.name.anon,
      pk = SchemaPK(
        dataSourceRef = anonRef(e.pk.dataSourceRef.compact),
        fields = e.pk.fields.map(f => FieldDef(
          name = f.name.anon,
          fieldType = f.fieldType.anon,
          nullable = true
        ))
      )
    )
  }

  def anonimized(e: CodeVersion): CodeVersion ={
    CodeVersion(
      pk = CodeVersionPK(
        version = e.pk.version.anon,
        codebaseRef = anonRef(e.pk.codebaseRef.compact)
      ),
      maintainersRefs = e.maintainersRefs.map(r => anonRef(r.compact))
    )
  }

  /**
   * Unlike withTimeOffset, this path remaps every ref and anonymizes the qualified name.
   */
  def anonimized(e: ProcessRun): ProcessRun = {
    ProcessRun(
      pk = ProcessRunPK(
        processRef = anonRef(e.pk.processRef.compact),
        // we don't want real orchestrator locations in here
        qualifiedName = e.pk.qualifiedName.anon
      ),
      launchedByUserRef = e.launchedByUserRef.map(r => anonRef(r.compact)),
      executedCodeVersionRef = e.executedCodeVersionRef.map(r => anonRef(r.compact)),
      // TODO: anonimize env values
      environment = e.environment.map(_.anon),
      projectsRefs = e.projectsRefs.map(_.map(r => anonRef(r.compact)))
    )
  }

  /**
   * Both the column keys and their dependency lists go through the shared cache, so they match the
   * anonymized schema field names.
   */
  def anonimizeColDeps(maybeDeps: Option[immutable.Map[String, Seq[String]]]): Option[immutable.Map[String, Seq[String]]] = {
    maybeDeps.map { deps =>
      deps.map{case (k, vs) => k.anon -> vs.map(_.anon)}
    }
  }

  def anonimized(e: ProcessLineage): ProcessLineage = {
    ProcessLineage(
      name = e.name.anon,
      operationLogic = e.operationLogic,
      pk = ProcessLineagePK(
        processRef = anonRef(e.pk.processRef.compact),
        dataFlow = e.pk.dataFlow.map(dep => {
          SchemaLineageDependencyDef(
            fromSchemaRef = anonRef(dep.fromSchemaRef.compact),
            toSchemaRef = anonRef(dep.toSchemaRef.compact),
            columnDataDependencies = anonimizeColDeps(dep.columnDataDependencies),
            columnControlDependencies = anonimizeColDeps(dep.columnControlDependencies)
          )
        })
      )
    )
  }

  /**
   * Both refs are remapped, but the timestamp is kept as is.
   */
  def anonimized(e: LineageRun): LineageRun = {
    LineageRun(
      pk = LineageRunPK(
        processRunRef = anonRef(e.pk.processRunRef.compact),
        lineageRef = anonRef(e.pk.lineageRef.compact),
        timestamp = e.pk.timestamp
      )
    )
  }

  def anonimized(e: DataStats): DataStats = {
    val allowed = Seq(
      ".nullrows",
      ".nrows",
      ".min",
      ".max",
      ".mean",
      "nrows"
    )
    val anonStats = e.stats.map{case (k,v) =>
      // The list is searched in order, so "price.nrows" matches ".nrows" before the bare "nrows".
      val maybeAllowedSuffix = allowed.find(k.endsWith(_))
      val newStatName = maybeAllowedSuffix match {
        case Some(suffix) =>
          // For "price.max" this strips ".max", anonymizes "price" and re-appends ".max". A bare
          // "nrows" key leaves an empty column name, which maps to itself, so the key stays
          // "nrows".
          val colName = k.replace(suffix, "")
          colName.anon + suffix
        case _ =>
          // Keys without an allowed suffix are anonymized whole.
          k.anon
      }
      // stat values are not kept, only their names
      newStatName -> 1.0
    }
    DataStats(
      pk = DataStatsPK(
        schemaRef = anonRef(e.pk.schemaRef.compact),
        lineageRunRef = anonRef(e.pk.lineageRunRef.compact)
      ),
      stats = anonStats,
      lineageRun = None  // FIXME can't set it back as LineageRun, as Ref don't keep the Timestamp in PK!
    )
  }

  /**
   * Only the location is kept, in anonymized form.
   */
  def anonimized(e: CodeBase): CodeBase ={
    CodeBase(pk = CodeBasePK(location = e.pk.location.anon))
  }

  def anonimized(e: User): User ={
    User(pk = UserPK(name = e.pk.name.anon))
  }

  def anonimized(e: Project): Project ={
    Project(pk = ProjectPK(name = e.pk.name.anon))
  }

  def anonimized(e: Process): Process ={
    Process(pk = ProcessPK(qualifiedName = e.pk.qualifiedName.anon))
  }

  /**
   * Entity passed as-is, not anonimized.
   */
  def anonimized(e: io.garsalix.dam.model.PhysicalLocation): io.garsalix.dam.model.PhysicalLocation = e

}
