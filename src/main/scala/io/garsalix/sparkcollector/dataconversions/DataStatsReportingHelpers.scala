/*
 * Adds two extension methods to DataStats. withLineageRunId rewrites the record's key so that it
 * points at a lineage run. reportViaApiWrapper sends this one record to Garsalix in a fresh batch,
 * without blocking and with exceptions suppressed.
 */
package io.garsalix.sparkcollector.dataconversions

import io.garsalix.dam.model.ModelHelpers.DataStatsHelper
import io.garsalix.dam.model.{DataStats, LineageRunRef}
import io.garsalix.sparkcollector.ingestion.BatchGarsalixEntitiesApiWrapper

object DataStatsReportingHelpers {
  implicit class DataStatsHelpers(dataStats: DataStats) {
    def withLineageRunId(lineageRunId: String): DataStats =
      // byPK is cleared, so the new run reference identifies the run only by its GUID.
      dataStats.copy(
        pk = dataStats.pk.copy(
          lineageRunRef = LineageRunRef(
            byGUID = Some(lineageRunId),
            byPK = None,
          )
        )
      )

    def reportViaApiWrapper(ksuApiWrapper: BatchGarsalixEntitiesApiWrapper): Unit = {
      val newBatch = ksuApiWrapper.empty()

      // enqueToBatch resolves this implicit container, so it must be in scope before that call for
      // the record to land in newBatch.
      implicit val implicitBatchItemsCont = newBatch.Implicits.implicitBatchItemsCont
      dataStats.enqueToBatch()

      newBatch.reportToGarsalixAndLogErrorNonBlocking(suppressExceptions = true)
    }
  }
}
