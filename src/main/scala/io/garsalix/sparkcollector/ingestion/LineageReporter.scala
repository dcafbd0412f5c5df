/*
 * Reports a Spark job's lineage by enqueuing model entities into a batch. reportLineageToIngestion
 * first enqueues the process and its run through enqueProcessRun, then every input and output
 * datasource, then a process lineage built from the data flow, and finally a lineage run that
 * links the run to that lineage. The implicit environment provider and batch reference are carried
 * through to each enqueue call. enqueueCommonEntities separately enqueues the unknown physical
 * location through a batch wrapper's own implicit container.
 */
package io.garsalix.sparkcollector.ingestion

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.model._
import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.sparkcollector.lineage.DefaultEntities.unknownLocation
import io.garsalix.sparkcollector.lineage.DatasourceAndSchema
import io.garsalix.sparkcollector.lineage.utils.ColumnNameMatcherStrategy
import io.garsalix.sparkcollector.lineage.utils.LineageSizeLimits._
import io.garsalix.sparkcollector.lineage.utils.LineageUtils._
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.system.EnvironmentProvider
import io.garsalix.sparkcollector.utils.TimeUtils
import org.apache.spark.sql.SparkSession

object LineageReporter extends GarsalixLogging{

  def enqueueCommonEntities(entitiesApiBatch: BatchGarsalixEntitiesApiWrapper, environnementProvider: EnvironmentProvider) = {
    // enqueue the unknown location
    implicit val implicitBatchItemsCont = entitiesApiBatch.Implicits.implicitBatchItemsCont
    PhysicalLocationHelper(unknownLocation).enqueToBatch
  }

  /**
   * An explicit process name from the provider overrides the Spark app name, e.g. app "etl" with
   * explicit "nightly" gives "nightly".
   */
  def getApplicationName(spark: SparkSession, environnementProvider: EnvironmentProvider)  = {
    val appName = spark.sparkContext.appName
    environnementProvider.explicitProcessName.getOrElse(appName)
  }


  /**
   * The run name is the explicit one if set, otherwise the Spark application id; user, code
   * version and project are optional and stay None when the provider has none.
   */
  def enqueProcessRun
  ( spark: SparkSession)
  (implicit environnementProvider: EnvironmentProvider, enquedEntitiesRef: AtomicReference[BatchEntityReportProxy])
   : (Process, ProcessRun) ={

    val appId = spark.sparkContext.applicationId

    val processName = getApplicationName(spark, environnementProvider)
    val processRunName = environnementProvider.explicitProcessRunName
      .getOrElse(appId)

    // The process key holds only the name, so runs reporting the same name point at the same
    // process.
    val process = ProcessHelper(Process(pk = ProcessPK(processName))).enqueToBatch

    val launcher = environnementProvider.getUser
    val codeVersion = environnementProvider.getCodeVersion

    // enqueue process run
    val processRun = ProcessRunHelper(
      ProcessRun(
        pk = ProcessRunPK(
          processRefHelper(process),
          processRunName
        ),
        launchedByUserRef = launcher.map{u => UserHelper(u).toRef},
        executedCodeVersionRef = codeVersion.map(CodeVersionHelper(_).toRef),
        environment = environnementProvider.getRuntimeEnvironment,
        projectsRefs = environnementProvider.getProject.map(_ :: Nil)
      )
    ).enqueToBatch
    (process, processRun)
  }

  def reportLineageToIngestion
   ( inputs: Set[DatasourceAndSchema],
     outputs: Set[DatasourceAndSchema],
     dataFlow: Seq[SchemaLineageDependencyDef],
     spark: SparkSession,
     isAppend: Boolean,
     maybeExplicitLineageStrategy: Option[ColumnNameMatcherStrategy] = None
   )
   (implicit environnementProvider: EnvironmentProvider, enquedEntitiesRef: AtomicReference[BatchEntityReportProxy])
   : (Process, ProcessRun, ProcessLineage, LineageRun) = {

    val (process, processRun) = enqueProcessRun(spark)

    inputs.foreach(x => x.enqueToBatch)
    outputs.foreach(x => x.enqueToBatch)

    val inputSchemas = inputs.flatMap(_.schema).toList
    val outputSchemas = outputs.flatMap(_.schema).toList

    // Outputs must carry at least one schema or head fails; only the first schema is used as the
    // column-lineage fallback target.
    val outputSchema = outputSchemas.head

    val operationLogic = if (isAppend) Some("APPEND") else Some("REPLACE")
    // build process lineage
    val processLineage = (new ProcessLineage(
      operationLogic =  operationLogic,
      pk = ProcessLineagePK(
        processRefHelper(process),
        dataFlow = dataFlow
      ),
      name = s"Generate ${
        schemasToString(outputSchemas)
      } from ${
        schemasToString(inputSchemas)
      }"
    ).withColumnLineageFallbackIfEmpty(maybeExplicitLineageStrategy.orElse(environnementProvider.columnLineageFallbackStrategy), inputSchemas, outputSchema))
                               .trimLineageSize(environnementProvider.maxLineageSizeLimitBytes)
                               .enqueToBatch

    // The lineage run references the trimmed lineage, so it must be built after that lineage is
    // enqueued.
    val lineageRun = LineageRunHelper(
      LineageRun(
        pk = LineageRunPK(
          processRunRefHelper(processRun),
          lineageRef = ProcessLineageHelper(processLineage).toRef,
          timestamp = TimeUtils.getCurrentTimestamp(true)
        )
      )
    ).enqueToBatch

    log.debug(s"ProcessLineage is :\n${processLineage}")

    (process, processRun, processLineage, lineageRun)
  }

  /**
   * Names are quoted, sorted and joined, e.g. b and a give "`a`, `b`", so the lineage name does
   * not depend on set order.
   */
  private def schemasToString(xs: List[Schema]) = xs.map(x => "`" + x.name + "`").sorted.mkString(", ")
}
