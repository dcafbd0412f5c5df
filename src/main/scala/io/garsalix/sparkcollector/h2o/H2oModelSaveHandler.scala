/*
 * Turns an H2O model-save event into lineage entities: a model output datasource with a one-field
 * placeholder schema, a process lineage linking each Spark input schema to that schema, and a
 * model with one lineage run, training and metrics entry per training. All of these go into one
 * shared entities batch, which is then reported without blocking. processH2oModelSave builds the
 * output datasource from the Spark input reports and then attaches the model entities.
 * processH2oModelSaveDirect is given a finished report and only attaches. In both paths reporting
 * comes after every enqueue.
 */
package io.garsalix.sparkcollector.h2o

import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.{model => dam}
import io.garsalix.sparkcollector.datasources.{DataSourceConverters, DatasourcePath}
import io.garsalix.sparkcollector.ingestion.GarsalixEntitiesApiWrapper
import io.garsalix.sparkcollector.lineage.DefaultEntities
import io.garsalix.sparkcollector.lineage.model.DataLineageReportForModel
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spline.{HDFSPathQualifierWithFallback, SplineDatatypeConverters}
import io.garsalix.sparkcollector.system.EnvironmentProvider
import io.garsalix.sparkcollector.utils.TimeUtils
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types.DataTypes
import caldezo.garsalix.org.apache.commons.configuration.Configuration
import caldezo.garsalix.org.json4s._
import caldezo.garsalix.org.json4s.jackson._

import scala.concurrent.Future

object H2oModelSaveHandler extends GarsalixLogging with SplineDatatypeConverters {

  /**
   * A def, so each call builds a fresh exception; it is thrown when the input report list is
   * empty.
   */
  def sparkInputsRequiredException = new RuntimeException("currently H2O jobs without Spark inputs are not supported")

  import DatasourcePath.StringOps

  /**
   * Name of the only field in the model's placeholder schema; it is also the key in each column
   * dependency map.
   */
  val FAKE_MODEL_OUT_FIELD_NAME = "data"

  // fake single-field schema for the model, used to represent dependencies on its inputs
  val MODEL_OUT_FIELDS_SPARK_EXPRS = List(
    AttributeReference(FAKE_MODEL_OUT_FIELD_NAME, DataTypes.StringType)()
  )
  /**
   * Converted once and reused as the field list of every model output schema.
   */
  val MODEL_OUT_FIELDS = sparkAttributesToSchema(MODEL_OUT_FIELDS_SPARK_EXPRS)

  /**
   * Requires at least one input report: the process run, lineage run and process come from the
   * first one. Returns a report that carries the merged batch, so entities enqueued later land in
   * the same batch.
   */
  private def createModelDsWithInMemInputs(
                                            sparkInputResults: Seq[DataLineageReportForModel],
                                            defaultApiWrapper: GarsalixEntitiesApiWrapper,
                                            modelInfo: H2oModelSavedEvent,
                                            configuration: Configuration
                                          )(implicit pathQualifier: HDFSPathQualifierWithFallback) = {
    logInfo(s"h2oModelTrainedAndSaved: sparkInputs: ${sparkInputResults.map(_.outputDatasource.name)} ; model info: ${modelInfo}")
    // combine all the batches so far into one
    val entitiesBatch = (
      sparkInputResults.map(_.dependentEventsBatch).reduceOption(_.combineWith(_))
        getOrElse defaultApiWrapper.toBatchContainer
      )

    // Built from the merged batch and the active Spark session's conf; SparkSession.active throws
    // if no session is active or default.
    val environnementProvider = EnvironmentProvider.create(configuration, entitiesBatch, SparkSession.active.conf)

    import entitiesBatch.Implicits._

    // Only used for logging below; the dependency loop reads each input's schema again.
    val mlInputSchemas = sparkInputResults.map(_.outputSchema)
    logInfo(s"mlInputSchemas: ${mlInputSchemas}")

    logInfo(s"reporting H2O ModelSave to DAM")
    logInfo(s"parsed model info: ${modelInfo}")
    // TODO (?): add a fake Process for all intermediate DSes (for train/valid/test/etc splits)
    //  * for now, we just rely on all of those intermediate Processes to be "connected" via inputs/outputs
    val processRun = sparkInputResults.headOption.map(_.processRun) getOrElse(throw sparkInputsRequiredException)
    // Like processRun, taken from the first input only; the runs of other inputs are not used.
    val lineageRun = sparkInputResults.headOption.map(_.lineageRun) getOrElse(throw sparkInputsRequiredException)
    // NOTE: different location than the inputs - it's ML external space
    val physicalLocationRef = DefaultEntities.unknownLocation.enqueToBatch().toRef

    // The datasource path and format come from the event (see H2oModelNaming), and the file name
    // is kept as the datasource name.
    val modelOutputDs = DataSourceConverters.toDataSource(
      modelInfo.getSanitizedDsPath.toDsPath,
      format = Some(modelInfo.getDatasourceFormat),
      useFileNameAsDsName = true  // use the provided ds name (no need to add stuff to it)
    )(
      environnementProvider,
      physicalLocationRef
    ).enqueToBatch()

    // The schema is keyed by the model datasource and holds only the placeholder field, so it is
    // the same for every model.
    val modelOutputSchema = dam.Schema(
      s"Schema: ${modelOutputDs.name}",
      dam.SchemaPK(modelOutputDs.toRef, MODEL_OUT_FIELDS)
    ).enqueToBatch()

    // Explicitly connect inputs to the output (to ensure complete lineage)
    val modelTrainDataFlow = sparkInputResults.map({ sparkInputInfo =>
      // One dependency definition per input report, from that input's output schema to the model
      // schema.
      val modelInputSchema = sparkInputInfo.outputSchema

      // by default the "output" will depend on all the input fields
      val modelFieldDeps = Some(
        MODEL_OUT_FIELDS.map(modelOutField => modelOutField.name -> modelInputSchema.pk.fields.map(_.name)).toMap
      )

      dam.SchemaLineageDependencyDef(
        fromSchemaRef = modelInputSchema.toRef,
        toSchemaRef = modelOutputSchema.toRef,
        columnDataDependencies = modelFieldDeps,
        columnControlDependencies = modelFieldDeps
      )
    })

    // Named after the output location and attached to the first input's process, holding all
    // per-input dependency definitions.
    val modelLineage = dam.ProcessLineage(
      "Lineage of " + modelOutputDs.pk.location,
      None,
      dam.ProcessLineagePK(processRun.pk.processRef, modelTrainDataFlow)
    ).enqueToBatch()

    DataLineageReportForModel(modelLineage, lineageRun, modelOutputDs, modelOutputSchema, processRun, entitiesBatch)
  }

  /**
   * Enqueues the model, then one lineage run, training and metrics entry per training into the
   * report's batch, passed explicitly because no batch implicits are imported here. It returns
   * Unit since the loop is a foreach.
   */
  private def attachModelToOutputDatasource(
                                             modelInfo: H2oModelSavedEvent,
                                             outputDsInfo: DataLineageReportForModel
                                           ) = {
    // model
    val model = dam.Model(
      dam.ModelPK(modelInfo.getModelName)
    ).enqueToBatch()(outputDsInfo.dependentEventsBatch.Implicits.implicitBatchItemsCont)

    // NOTE: create a ModelRun (ModelTraining, ModelMetrics) for each of the "trainings", ordered by timestamp
    // there is one LineageRun for each ModelTraining
    (modelInfo.trainings.sortBy(_.timestamp)).foreach({ trainingInfo =>
      // Keyed by process run, process lineage and the training's timestamp as resolved by
      // TimeUtils, so trainings with distinct timestamps give distinct runs.
      val modelLineageRun = dam.LineageRun(
        dam.LineageRunPK(
          outputDsInfo.processRun.toRef,
          outputDsInfo.processLineage.toRef,
          // TODO: mocked-ts!!
          TimeUtils.getMockedOrProvidedTs(trainingInfo.timestamp, mockHappensBefore = true)
        )
      ).enqueToBatch()(outputDsInfo.dependentEventsBatch.Implicits.implicitBatchItemsCont)

      // Keyed only by the model and the process lineage, so every training of one save event
      // produces the same key.
      val training = dam.ModelTraining(
        dam.ModelTrainingPK(
          model.toRef,
          outputDsInfo.processLineage.toRef
        )
      )
        .enqueToBatch()(outputDsInfo.dependentEventsBatch.Implicits.implicitBatchItemsCont)

      // Ties the training, that iteration's lineage run and the model output schema to the main
      // metrics map, plus optional extra metrics and parameter strings.
      val metrics = dam.ModelMetrics(
        dam.ModelMetricsPK(
          training.toRef,
          modelLineageRun.toRef,
          outputDsInfo.outputSchema.toRef
        ),
        metrics = trainingInfo.main_metrics,
        otherMetrics = trainingInfo.extra_metrics,
        hyperParamsAsJson = trainingInfo.model_params
      )
        .enqueToBatch()(outputDsInfo.dependentEventsBatch.Implicits.implicitBatchItemsCont)

      // The value is discarded by foreach; only the enqueue side effect matters.
      metrics
    })
  }

  /**
   * Used when the Spark inputs are known: it builds the output datasource, attaches the model, and
   * returns the Future of the non-blocking report.
   */
  def processH2oModelSave(
                           sparkInputResults: Seq[DataLineageReportForModel],
                           defaultApiWrapper: GarsalixEntitiesApiWrapper,
                           modelInfo: H2oModelSavedEvent,
                           configuration: Configuration
                         )(implicit pathQualifier: HDFSPathQualifierWithFallback): Future[Unit] = {
    logInfo(s"h2oModelTrainedAndSaved: processing ML save event with in-memory intermediate DSes (train, validation)")
    val outputDsInfo = createModelDsWithInMemInputs(sparkInputResults, defaultApiWrapper, modelInfo, configuration)
    attachModelToOutputDatasource(modelInfo, outputDsInfo)
    logInfo(s"H2O ModelSave entities submitted to be reported")
    outputDsInfo.dependentEventsBatch.reportToGarsalixAndLogErrorNonBlocking()
  }

  /**
   * Used when the output datasource report already exists; no datasource, schema or lineage is
   * created here.
   */
  def processH2oModelSaveDirect(
                                 outputDsInfo: DataLineageReportForModel,
                                 modelInfo: H2oModelSavedEvent
                               ): Future[Unit] = {
    logInfo(s"h2oModelTrainedAndSaved: processing ML save event WITHOUT in-memory intermediate DSes (train, validation)")
    attachModelToOutputDatasource(modelInfo, outputDsInfo)
    logInfo(s"H2O ModelSave entities submitted to be reported")
    outputDsInfo.dependentEventsBatch.reportToGarsalixAndLogErrorNonBlocking()
  }

  /**
   * Uses json4s DefaultFormats. Absent Option fields become None, and extract throws a
   * MappingException when a required field is missing or mistyped.
   */
  def parseH2oEvent(eventJsonStr: String): H2oModelSavedEvent = {
    implicit val formats = DefaultFormats
    val jsValue = JsonMethods.parse(eventJsonStr)
    jsValue.extract[H2oModelSavedEvent]
  }
}

/**
 * One training pass; the timestamp orders the passes and keys their lineage runs.
 */
final case class H2oModelTraining(
                             timestamp: Long,
                             main_metrics: Map[String, Double],
                             extra_metrics: Option[String],
                             model_params: Option[String],
                             used_training_dataset_fields: Option[Seq[String]]
                           )

final case class H2oModelSavedEvent(
                               full_path: String,
                               model_id: String,
                               model_class: String,
                               model_file_format: Option[String],
                               trainings: Seq[H2oModelTraining],
                               trained_via_pipeline: Option[Boolean],
                               create_virtual_training_datasource: Option[Boolean]
                             ) extends H2oModelFileFormatHelpers {

  /**
   * True only when the field is present and true; absent counts as false.
   */
  def isPipelineTraining = trained_via_pipeline.contains(true)
  /**
   * Defaults to true when the field is absent.
   */
  def createVirtualTrainingDatasource = create_virtual_training_datasource.getOrElse(true)
  def getSanitizedDsPath = H2oModelPaths.normalizeModelPath(full_path)
  /**
   * Union of the field lists of all trainings with duplicates removed; trainings without a list
   * add nothing.
   */
  def getUsedTrainingDatasetFields = trainings.flatMap(_.used_training_dataset_fields).flatten[String].toSet
}

object H2oModelNaming {
  /**
   * For example, class "GBM" with format "mojo" gives "H2O Model: mojo GBM"; without a format the
   * fallback text takes its place.
   */
  def getDatasourceFormat(modelClass: String, modelFileFormat: Option[String]) = s"H2O Model: ${modelFileFormat.getOrElse("unknown file type of ")} ${modelClass}"
  def getModelName(modelClass: String) = s"H2O Model: ${modelClass}"
}

/**
 * Any class supplying model_class and model_file_format, such as the event case class through its
 * fields, gets both naming methods.
 */
trait H2oModelFileFormatHelpers {
  def model_class: String
  def model_file_format: Option[String]

  def getDatasourceFormat = H2oModelNaming.getDatasourceFormat(model_class, model_file_format)
  def getModelName = H2oModelNaming.getModelName(model_class)
}
