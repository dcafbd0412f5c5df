/*
 * Runs fn and logs any non-fatal throwable together with msg, returning the result as an Option.
 */
package io.garsalix.sparkcollector.logging

import scala.util.Try

object ErrorCapturerUtil extends GarsalixLogging {

  def captureErrors[T](msg: => String)(fn: => T): Option[T] = {
    val res = Try {
      fn
    }
    res.failed.map( err => {
      logError(s"$msg with message: ${err.getMessage}", err)
    })
    res.toOption
  }
}
