/*
 * Adapts an actor system's dispatcher into a Scala ExecutionContextExecutor, so futures and
 * callbacks run on the named dispatcher, by default the blocking IO one.
 */
package io.garsalix.sparkcollector.system

import caldezo.garsalix.akka.actor.ActorSystem
import caldezo.garsalix.akka.dispatch.MessageDispatcher

import scala.concurrent.ExecutionContextExecutor

/**
  * An execution context that runs code using the default blocking io dispatcher
  */
class DefaultBlockingIOExecutionContext(system: ActorSystem,
                                        dispatcherName: String = "caldezo.garsalix.akka.actor.default-blocking-io-dispatcher") extends ExecutionContextExecutor {
  /**
   * Looked up once at construction, then reused for every task and every failure report.
   */
  private val dispatcher: MessageDispatcher = system.dispatchers.lookup(dispatcherName)
  override def execute(command: Runnable): Unit = dispatcher.execute(command)
  override def reportFailure(cause: Throwable): Unit = dispatcher.reportFailure(cause)
}
