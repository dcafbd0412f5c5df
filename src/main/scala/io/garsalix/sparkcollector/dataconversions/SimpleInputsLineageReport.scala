/*
 * Flattens a DataLineageReportForModel into a Java list of input datasource and schema pairs. Each
 * data-flow entry of the process lineage is followed from schema GUID to schema, then to
 * datasource GUID and datasource. The lookups for this come from the dependent-events batch, and
 * an entry whose schema or datasource is missing is dropped. All schemas share one
 * DelayedStatsReporter, which is enabled only when the report carries a stats future.
 */
package io.garsalix.sparkcollector.dataconversions

import io.garsalix.sparkcollector.lineage.SeqHelpers
import io.garsalix.sparkcollector.lineage.model.DataLineageReportForModel
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spark.inputs.filters.InputFilterExtractor

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration

case class SimpleInputsLineageReport(
                                      lineage: java.util.List[SimpleInputDsSchemaAndLineage],
                                      delayedStats: DelayedStatsReporter,
                                      inputFilters: () => java.util.Map[String, java.util.List[String]]
                                    ) {
  def getInputFilters = inputFilters()
}

object SimpleInputsLineageReport extends GarsalixLogging {

  /**
   * Used when there is no report: no inputs, a NopDelayedStatsReporter, and a new empty filter map
   * on each call.
   */
  val empty = SimpleInputsLineageReport(
    Seq().asJava,
    NopDelayedStatsReporter(),
    inputFilters = () => new java.util.HashMap(),
  )

  private def datasourcesByPk(batchItems: io.garsalix.dam.model.BatchEntityReport) = {
    // When several entries share a GUID, the first one in its group is kept.
    batchItems.dataSources.getOrElse(Seq()).groupBy(_.entity.pk.guid).mapValues(_.head.entity)
  }

  private def schemasByPk(batchItems: io.garsalix.dam.model.BatchEntityReport) = {
    batchItems.schemas.getOrElse(Seq()).groupBy(_.entity.pk.guid).mapValues(_.head.entity)
  }

  def fromDataLineageReportForModel(result: Option[DataLineageReportForModel], statsTimeout: Duration): SimpleInputsLineageReport = {
    result.map(r => fromDataLineageReportForModel(r, statsTimeout)).getOrElse(empty)
  }

  def fromDataLineageReportForModel(result: DataLineageReportForModel, statsTimeout: Duration): SimpleInputsLineageReport = {

    lazy val inputDfs = result.inputDfs

    // Evaluated once, on the first getInputFilters call. Inputs without a DataFrame are skipped,
    // and keys are the original datasource paths.
    lazy val inputFilters =
      SeqHelpers.KeyBy(inputDfs.collect { case (ds, Some(df)) => ds -> df})
        .keyBy(_._1.origDsPath.toString)
        .mapValues(_._2)
        .mapValues(InputFilterExtractor.extractSimpleInputQueryFilters(_))
        .mapValues(_.asJava)
        .asJava

    val delayedStatsReporter = result.datastatsFuture match {
      case Some(statsFuture) => EnabledDelayedStatsReporter(statsFuture, statsTimeout)
      case None => NopDelayedStatsReporter()
    }

    // Both .get calls throw if the dependent-events batch has no items or no batch reference.
    val batchItems = result.dependentEventsBatch.batchItems.get.batchRef.get
    val allSchemasByGuid = schemasByPk(batchItems)
    val allDsByGuid = datasourcesByPk(batchItems)

    SimpleInputsLineageReport(
      lineage = (
        for {
          depEntry <- result.processLineage.pk.dataFlow
          inpSchemaGuid = depEntry.fromSchemaRef.compact.byGUID.get
          inputSchema <- allSchemasByGuid.get(inpSchemaGuid)
          inpDsGuid = inputSchema.pk.dataSourceRef.compact.byGUID.get
          inputDs <- allDsByGuid.get(inpDsGuid)
        } yield {
          // Each entry gets an empty lineage map.
          SimpleInputDsSchemaAndLineage(
            SimplerDatasource.fromClientType(inputDs),
            SimplerSchema.fromClientType(inputSchema, delayedStatsReporter),
            Map.empty[String, Seq[String]].mapValues(_.asJava).asJava
          )
        }
      ).asJava,
      delayedStats = delayedStatsReporter,
      inputFilters = () => inputFilters,
    )
  }
}
