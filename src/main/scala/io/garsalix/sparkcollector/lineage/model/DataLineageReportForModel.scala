/*
 * Bundles, as one immutable value, the lineage entities describing one output of a Spark process
 * run, together with a batch of dependent entities and the inputs that fed that output.
 */
package io.garsalix.sparkcollector.lineage.model

import io.garsalix.dam.model._
import io.garsalix.sparkcollector.ingestion.BatchGarsalixEntitiesApiWrapper
import io.garsalix.sparkcollector.lineage.DatasourceAndSchema
import org.apache.spark.sql.DataFrame

import scala.concurrent.Future

/**
 * The data-statistics batch is an optional Future that defaults to absent. Each input pairs its
 * datasource and schema with a DataFrame that may be missing, and the inputs default to an empty
 * list.
 */
final case class DataLineageReportForModel(
                                            processLineage: ProcessLineage,
                                            lineageRun: LineageRun,
                                            outputDatasource: DataSource,
                                            outputSchema: Schema,
                                            processRun: ProcessRun,
                                            dependentEventsBatch: BatchGarsalixEntitiesApiWrapper,
                                            datastatsFuture: Option[Future[BatchGarsalixEntitiesApiWrapper]] = None,
                                            inputDfs: Seq[(DatasourceAndSchema, Option[DataFrame])] = Nil
                                        )
