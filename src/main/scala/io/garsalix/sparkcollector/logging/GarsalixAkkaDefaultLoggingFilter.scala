/*
 * Logging filter whose level is read from the event stream on every check. While the collector's
 * actor system is shutting down, errors from the client actor system pass only at debug level or
 * finer.
 */
package io.garsalix.sparkcollector.logging

import io.garsalix.sparkcollector.system.SparkCollectorActorSystem
import caldezo.garsalix.akka.actor.ActorSystem
import caldezo.garsalix.akka.event.{DefaultLoggingFilter, EventStream, Logging}
import caldezo.garsalix.akka.event.Logging.LogLevel

class GarsalixAkkaDefaultLoggingFilter(logLevel: () => LogLevel) extends DefaultLoggingFilter(logLevel) {
  /**
   * This constructor reads the level through a closure, so later changes to the stream's level
   * take effect.
   */
  def this(settings: ActorSystem.Settings, eventStream: EventStream) =
    this(() => eventStream.logLevel)

  override def isErrorEnabled(logClass: Class[_], logSource: String): Boolean = {
    // while shutting down, errors of the client actor system are only reported at debug level
    if (logSource == "caldezo.garsalix.akka.actor.ActorSystemImpl(garsalix-scala-client)"
      && SparkCollectorActorSystem.shuttingDown.get()) {
      logLevel() >= Logging.DebugLevel
    } else super.isErrorEnabled(logClass, logSource)
  }
}
