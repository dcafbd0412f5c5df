/*
 * Logging mixin that writes SLF4J messages with a "Garsalix: " prefix and can also print them to
 * stdout. Printing happens for each call that asks for it, or for all calls when one of the two
 * protected flags is set.
 */
package io.garsalix.sparkcollector.logging

import org.slf4s._

trait GarsalixLogging extends Logging {

  protected val LOGGING_DEBUG = false
  protected val PRINT_ERRORS_TO_STDOUT = false

  protected def logWarn(msg: => String, logStdout: Boolean = false): Unit = {
    if (LOGGING_DEBUG || logStdout) println(s"Garsalix: $msg")
    log.warn(s"Garsalix: $msg")
  }

  protected def logInfo(msg: => String, logStdout: Boolean = false): Unit = {
    // The stdout copy here has no prefix, unlike logWarn.
    if (LOGGING_DEBUG || logStdout) println(msg)
    log.info(s"Garsalix: $msg")
  }
  protected def logFailure(msg: => String, logStdout: Boolean = false): Unit = {
    if (PRINT_ERRORS_TO_STDOUT || logStdout) println(s"$msg")
    log.warn(s"Garsalix: $msg")
  }
  protected def logError(msg: => String, cause: Throwable, logStdout: Boolean = false): Unit = {
    if (PRINT_ERRORS_TO_STDOUT || logStdout) {
      println(s"$msg")
      // The stack trace is printed only when a cause is present, so a null cause is skipped.
      if (cause != null) cause.printStackTrace()
    }
    log.warn(s"Garsalix: likely an issue - $msg", cause)
  }
}
