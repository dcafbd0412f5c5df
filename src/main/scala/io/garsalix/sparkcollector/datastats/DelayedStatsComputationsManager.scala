/*
 * Collects per-Spark-session callbacks that compute lineage and data statistics, then runs them
 * later, each at most once. Registration appends a wrapped callback to an immutable map held in an
 * atomic reference and keyed by session id, so concurrent registrations don't lose entries. The
 * runner works through a snapshot of the session's callbacks and prunes the ones marked called. It
 * then re-reads the map and repeats until nothing uncalled remains, which picks up callbacks
 * registered while earlier ones ran.
 */
package io.garsalix.sparkcollector.datastats

import io.garsalix.dam.utils.AtomicRefUtils
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.garsalix.GarsalixSparkHacks

import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.ExecutionContext
import scala.util.Try

class DelayedStatsFn(@transient private val callback: ExecutionContext => Unit) {
  private var _called: Boolean = false
  // returns the previous state and marks the callback as called
  private def getCalledAndSet(): Boolean = {
    synchronized {
      val res = _called
      if (!res) {
        _called = true
      }
      res
    }
  }
  def called: Boolean = {
    synchronized {
      _called
    }
  }
  def callOnce(ec: ExecutionContext): Unit = {
    // The flag is set before the callback runs, so a callback that throws still counts as called
    // and is never retried. When callers run at the same time, only the first to take the lock
    // runs it.
    if(!getCalledAndSet()) {
      callback(ec)
    }
  }
}

object DelayedStatsComputationsManager extends GarsalixLogging {

  type CallbackMapType = Map[String, Seq[DelayedStatsFn]]
  private val registeredStatsCallbackFns: AtomicReference[CallbackMapType] = new AtomicReference[CallbackMapType](Map.empty)

  def addByKey(m: CallbackMapType, k: String, v: DelayedStatsFn): CallbackMapType = {
    // Appends at the end, so callbacks run in registration order within a session.
    val newValue = m.getOrElse(k, Seq.empty) ++ Seq(v)
    m.updated(k, newValue)
  }

  def rmCalledOnes(m: CallbackMapType, k: String): CallbackMapType = {
    // Only uncalled entries survive, and the key stays in the map even when its sequence becomes
    // empty.
    val newValue = m.getOrElse(k, Seq.empty).filterNot(_.called)
    m.updated(k, newValue)
  }

  def getKey(spark: SparkSession): String = {
    // callbacks are grouped per Spark session
    GarsalixSparkHacks.getSessionId(spark)
  }

  def registerStatsCallbackFn(spark: SparkSession, fn: ExecutionContext => Unit): Unit = {
    val key = getKey(spark)
    AtomicRefUtils.AtomicRefUpdateHelper(registeredStatsCallbackFns) atomicallyUpdate(fnsByKey => {
      addByKey(fnsByKey, key, new DelayedStatsFn(fn))
    })
  }

  def getStatsCallbackFnsForSession(spark: SparkSession): Seq[DelayedStatsFn] = {
    val key = getKey(spark)
    registeredStatsCallbackFns.get().getOrElse(key, Seq.empty)
  }

  def removeAlreadyCalledOnes(spark: SparkSession): Unit = {
    val key = getKey(spark)
    AtomicRefUtils.AtomicRefUpdateHelper(registeredStatsCallbackFns) atomicallyUpdate(fnsByKey => {
      rmCalledOnes(fnsByKey, key)
    })
  }

  def runDelayedComputationsForSession(spark: SparkSession, ec: ExecutionContext): Unit = {
    logInfo(s"Starting delayed Spark-Collector Lineage/DataStats computations (assume no new spark jobs from main app after now, otherwise you need to run the delayed computations again)", true)
    logInfo("Waiting 5s...")

    var callbacks = getStatsCallbackFnsForSession(spark)
    var idx0 = 0 // keep index increasing on iterations
    while (callbacks.nonEmpty) {
      // operate on the snapshot in `callbacks`
      callbacks.zipWithIndex.foreach {
        case (callbackFnContainer, idxCurrentIter) =>
          val idx = idx0 + idxCurrentIter
          if (callbackFnContainer.called) {
            logInfo(s"Skipping Spark-Collector Lineage/DataStats computations in completed callback idx=$idx", true)
          } else {
            logInfo(s"Starting Spark-Collector Lineage/DataStats computations in callback idx=$idx", true)
            // A failure is logged and swallowed, so the rest of the pass still runs. The failed
            // callback is already marked called and gets pruned.
            Try {
              callbackFnContainer.callOnce(ec)
              logInfo(s"Finished Lineage/DataStats computations in callback idx=$idx", true)
            }.failed.map {
              err => logError(s"Failure when running delayed Lineage/DataStats callback idx=$idx", err)
            }
          }
      }
      // gc called ones
      removeAlreadyCalledOnes(spark)

      // Keeps log indices unique across passes: if the first pass runs idx 0 to 2 and one callback
      // is added meanwhile, the next pass logs it as idx 3.
      idx0 += callbacks.length
      // check if new events got added meanwhile
      callbacks = getStatsCallbackFnsForSession(spark)
    }
  }
}
