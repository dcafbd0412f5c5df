/*
 * Ignores every call and never evaluates the by-name message, so callers pay nothing to build it.
 */
package io.garsalix.dam.model

object NoOpLogger extends GarsalixLoggerWrapper {
  override def debug(msg: => String): Unit = {}
  override def warn(msg: => String): Unit = {}
  override def trace(msg: => String): Unit = {}
}
