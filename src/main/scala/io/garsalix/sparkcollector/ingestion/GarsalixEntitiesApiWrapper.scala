/*
 * Bundles the ingestion API client, its invoker, an execution context and an actor system so they
 * travel together. It can expose them as implicits, create fresh batches stamped with the current
 * time, and turn itself into a batch-carrying variant that keeps the batch being filled in an
 * atomic reference.
 */
package io.garsalix.sparkcollector.ingestion

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.ManageGarsalixDAMEntitiesApi
import io.garsalix.dam.model.BatchHelpers
import io.garsalix.sparkcollector.utils.TimeUtils
import io.swagger.client.core.ApiInvoker
import caldezo.garsalix.akka.actor.ActorSystem

import scala.concurrent.ExecutionContext

final case class GarsalixEntitiesApiWrapper(
                                    apiInvoker: ApiInvoker,
                                    api: ManageGarsalixDAMEntitiesApi,
                                    executionContext: ExecutionContext,
                                    actorSystem: ActorSystem
                                  ) {

  /**
   * Importing Implicits._ from a wrapper brings its API, execution context and actor system into
   * implicit scope at once.
   */
  object Implicits {
    implicit val implicitEntitiesApi = api
    implicit val implicitEc = executionContext
    implicit val implicitActorSystem: ActorSystem = actorSystem
  }

  /**
   * A def, so each call builds a new batch; the clock is passed as a function, so BatchHelpers
   * reads it itself rather than getting a fixed value.
   */
  def makeNewBatch = BatchHelpers.newBatch(currentTimestamp = () => TimeUtils.getCurrentTimestamp(false))

  def toBatchContainer = {
    // Starts with one fresh batch and keeps the factory closure so a replacement batch can be made
    // later.
    BatchGarsalixEntitiesApiWrapper(apiInvoker,api,executionContext,actorSystem,
        new AtomicReference(makeNewBatch),
        () => makeNewBatch
    )
  }

}
