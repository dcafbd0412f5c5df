/*
 * Holds a batch of entity reports in an AtomicReference alongside the API client, execution
 * context and actor system, and sends that batch without blocking. The copy-style methods return
 * wrappers that keep the same collaborators but hold a new reference.
 * reportToGarsalixAndLogErrorNonBlocking passes this wrapper's own fields into
 * reportEnqueuedEntitiesWithCompaction, then logs success or failure. It also registers the
 * resulting future with the collector's actor system.
 */
package io.garsalix.sparkcollector.ingestion

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.ManageGarsalixDAMEntitiesApi
import io.garsalix.dam.model.{BatchEntityReport, BatchEntityReportProxy, BatchEntityReportResult}
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.system.SparkCollectorActorSystem
import io.swagger.client.core.{ApiInvoker, OfflineApiInvoker}
import caldezo.garsalix.akka.actor.ActorSystem

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/**
 * Holds a batch of Garsalix entities together with the API, execution context
 * and actor system used to report it.
 */
final case class BatchGarsalixEntitiesApiWrapper(apiInvoker: ApiInvoker,
                                              api: ManageGarsalixDAMEntitiesApi,
                                              executionContext: ExecutionContext,
                                              actorSystem: ActorSystem,
                                              batchItems: AtomicReference[BatchEntityReportProxy],
                                              makeNewBatch: () => BatchEntityReportProxy
                                             ) extends GarsalixLogging {
  /**
   * Exposes the constructor fields as implicit values, so the reporting method below can receive
   * this wrapper's own collaborators.
   */
  object Implicits {
    implicit val implicitDamApi = api
    implicit val implicitEc = executionContext
    implicit val implicitActorSystem = actorSystem
    implicit val implicitBatchItemsCont = batchItems
  }

  def fromBatchProxy(b: BatchEntityReportProxy): BatchGarsalixEntitiesApiWrapper = {
    // Each copy gets its own AtomicReference, so setting a batch on one wrapper never replaces the
    // other's.
    this.copy(batchItems = new AtomicReference(b))
  }

  def mkCopy(): BatchGarsalixEntitiesApiWrapper = {
    this.copy(batchItems = new AtomicReference(batchItems.get.copy()))
  }

  def empty(): BatchGarsalixEntitiesApiWrapper = {
    this.copy(batchItems = new AtomicReference(makeNewBatch()))
  }

  /**
   * Combines the batch items of this wrapper with those of another one.
   *
   * @param other wrapper whose batch items are combined with this one's
   */
  def combineWith(other: BatchGarsalixEntitiesApiWrapper): BatchGarsalixEntitiesApiWrapper = {
    val combinedItems = batchItems.get.combinedWith(other.batchItems.get)
    this.copy(batchItems = new AtomicReference(combinedItems))
  }

  def reportEnqueuedEntitiesWithCompaction(compact: Boolean)
                                          (implicit
                                           api: ManageGarsalixDAMEntitiesApi,
                                           actorSystem: ActorSystem,
                                           executionContext: ExecutionContext,
                                           enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]
                                          ): Future[BatchEntityReportResult] = {
    // Reads the reference once and copies the proxy before taking its batch, so a batch set on the
    // reference later is not part of this send.
    val batch: BatchEntityReport = enquedEntitiesRef.get().copy().batchRef.get()
    val maybeCompacted = if (compact)
      batch.compact
    else
      batch

    // The API's future is returned unchanged, so any failure surfaces through it to the caller.
    api.reportEntityBatch(maybeCompacted)
  }

  def reportToGarsalixAndLogErrorNonBlocking(suppressExceptions: Boolean = true,
                                          logStdout: Boolean = false): Future[Unit] = {
    // Built before sending, so both log messages describe the batch as it stood when reporting
    // began.
    val shortEntityInfo: String = {
      import BatchDebugger._
      batchItems.get().toShortOverview
    }
    // Used only to word the log messages.
    val ksuTarget = apiInvoker match {
      case _: OfflineApiInvoker => "offline file"
      case _ => "server(s)"
    }
    // Compaction is always on here, and the implicits are passed explicitly so that this wrapper's
    // batch reference is used rather than one found in the caller's scope.
    val f = reportEnqueuedEntitiesWithCompaction(compact = true)(
      Implicits.implicitDamApi, Implicits.implicitActorSystem, Implicits.implicitEc, Implicits.implicitBatchItemsCont
    ).map { batchResult =>
      logInfo(s"Entities reported successfully to Garsalix ${ksuTarget}: $shortEntityInfo", logStdout)
    }(Implicits.implicitEc).recover {
      // With suppressExceptions true, the future completes as Unit; otherwise rethrowing inside
      // recover fails it with the same error.
      case NonFatal(err) =>
        logError(s"Error reporting entities to Garsalix ${ksuTarget}: $shortEntityInfo", err, logStdout)
        if (!suppressExceptions)
          throw err
    }(Implicits.implicitEc)

    // The future is registered under this label so SparkCollectorActorSystem can await it, and it
    // is also returned to the caller.
    SparkCollectorActorSystem.registerFutureToAwait(f, "ingestion http-client - reportToGarsalixAndLogErrorNonBlocking")
    f
  }
}
