/*
 * Messages are by-name, so one is built only if an implementation evaluates it.
 */
package io.garsalix.dam.model

trait GarsalixLoggerWrapper {
  def debug(msg: => String)
  def warn(msg: => String)
  def trace(msg: => String)
}
