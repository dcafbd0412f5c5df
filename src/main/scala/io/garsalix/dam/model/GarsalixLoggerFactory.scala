/*
 * Every call returns the shared NoOpLogger whatever class is passed, so all output is discarded.
 */
package io.garsalix.dam.model

object GarsalixLoggerFactory {
  def getLogger[T](cls: Class[T]): GarsalixLoggerWrapper = NoOpLogger
}
