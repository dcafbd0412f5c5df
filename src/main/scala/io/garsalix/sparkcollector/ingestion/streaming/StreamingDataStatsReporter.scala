package io.garsalix.sparkcollector.ingestion.streaming

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.model.ModelHelpers.{DataStatsHelper, LineageRunHelper, ProcessLineageHelper, SchemaHelper, processRunRefHelper}
import io.garsalix.dam.model.{DataStats, DataStatsPK, LineageRun, LineageRunPK}
import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper
import io.garsalix.sparkcollector.lineage.model.DataLineageReportForModel
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spark.streaming.{KsuStreamIdentifier, StreamingUtils}
import org.apache.spark.sql.execution.QueryExecution

import scala.concurrent.Future

/**
 * Keeps the original timestamp so stats sent later still get the lineage run time they were
 * observed at.
 */
case class UnsentDataStats(timestamp: Long, stats: Map[String, Double])

object StreamingDataStatsReporter extends GarsalixLogging {

  // Helper class to store and send spark streaming observed statistics to garsalix.
  // As we're computing statistics for streaming data-sources globally for all sinks, lineage for stats needs to be send separately from stats.
  // The tricky part is correct ordering of the streaming events.
  // As spark streams stats same way as lineage, we have `streamLineages` map to store streamLineage so that
  // We have lineage before statistics. Otherwise we would have to store so called `UnsentDataStats` temporarily.

  val streamLineages = new AtomicReference[Map[String,DataLineageReportForModel]](Map.empty)
  val unsentStats = new AtomicReference[Map[String, UnsentDataStats]](Map.empty)

  def registerStreamLineage(qe: QueryExecution, l: DataLineageReportForModel): Unit = {

    // Query executions without a stream id are skipped and register nothing.
    StreamingUtils.maybeQeStreamId(qe).map { streamId =>
      // The lineage is stored before pending stats are checked, and a newer lineage for the same
      // stream replaces the older one.
      streamLineages.atomicallyUpdate { old => old ++ Map(streamId -> l) }
      unsentStats.get().get(streamId) match {
        case Some(pendingStats) => {
          logInfo("Found unreported Spark Streaming DataStats, will send now...")
          reportDatastatsToGarsalix(l, pendingStats.stats, pendingStats.timestamp)
          // newer stats registered meanwhile stay for the next lineage
          unsentStats.atomicallyUpdate { old => if (old.get(streamId).exists(_ eq pendingStats)) old - streamId else old }
        }
        case None =>
      }
    }
  }

  def registerStatsForSendingLater(streamId:KsuStreamIdentifier, unsentDataStats: UnsentDataStats): Unit = {
    // Only one pending entry is kept per stream, so a later call replaces stats not yet sent.
    unsentStats.atomicallyUpdate { old => old ++ Map(streamId.toString -> unsentDataStats) }
  }

  def maybeStreamLineage(streamId: KsuStreamIdentifier): Option[DataLineageReportForModel] =
    streamLineages.get().get(streamId.toString)

  def reportDatastatsToGarsalix(lineage: DataLineageReportForModel, stats: Map[String, Double], ts: Long): Future[Unit] = {
    // stats are sent in a fresh batch under a new lineage run with the given timestamp
    val batch = lineage.dependentEventsBatch.empty()
    import batch.Implicits._
    // The run key includes ts, so each stats timestamp gets its own lineage run.
    val newLineageRun = LineageRunHelper(LineageRun(
      LineageRunPK(lineage.processRun, lineage.processLineage.toRef, ts)
    )).enqueToBatch
    DataStatsHelper(DataStats(
      DataStatsPK(lineage.outputSchema.compact.toRef, newLineageRun.compact.toRef),
      stats,
      lineageDef = None
    )).enqueToBatch
    // Returns without waiting for the send to finish.
    batch.reportToGarsalixAndLogErrorNonBlocking(true)
  }
}
