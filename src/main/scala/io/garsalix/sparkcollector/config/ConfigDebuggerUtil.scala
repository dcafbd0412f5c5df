/*
 * Wraps config lookups so every resolved value is recorded in one of three thread-safe maps:
 * values found in the passed conf, values after a mapping step, and defaults used when the lookup
 * returned None. Every track helper starts from trackConfWithoutDefault, which records the raw
 * value. The OrElse and OrDefault variants fall back and record the fallback, and the Mapped
 * variants also record the transformed result. After the lookups, logCollectorConfDebugMessages
 * logs the explicit and default groups sorted by key, with the ingestion token masked.
 */
package io.garsalix.sparkcollector.config

import java.util.concurrent.ConcurrentHashMap

import io.garsalix.sparkcollector.config.ConfKeys._
import io.garsalix.sparkcollector.logging.GarsalixLogging

import scala.collection.JavaConverters._

// extracting methods handling logging of where a config value comes from (from passed conf or default)
trait ConfigDebuggerUtil extends GarsalixLogging {
  def trackExtraConf(): Unit = {
  }

  /**
   * Overridable switch; when true, every debug line from logConfInfo is also written to stdout.
   */
  def printConfDebugToStdoutToo = false

  /**
   * Keyed by conf key, with values stored via toString; filled only when getFn returns Some.
   */
  val confValues: ConcurrentHashMap[String, String] = new ConcurrentHashMap[String, String]()
  /**
   * Holds results of mapFn or flatMapFn, whether the input came from the conf or from a default.
   */
  val confValuesTransformed: ConcurrentHashMap[String, String] = new ConcurrentHashMap[String, String]()
  /**
   * Holds fallback values used because the key was absent from the passed conf.
   */
  val confValuesFromDefaults: ConcurrentHashMap[String, String] = new ConcurrentHashMap[String, String]()

  /**
   * A missing key leaves every map untouched and returns None.
   */
  def trackConfWithoutDefault[T](getFn: (String) => Option[T], key: String): Option[T] = {
    val maybeFromConf: Option[T] = getFn(key)
    maybeFromConf.foreach { v =>
      confValues.put(key, v.toString)
    }
    maybeFromConf
  }

  /**
   * The alternative is by-name, so it is evaluated only when the key is absent; an alternative of
   * None records nothing.
   */
  def trackConfOrElse[T](getFn: (String) => Option[T], key: String, alternative: => Option[T]): Option[T] = {
    val maybeFromConf = trackConfWithoutDefault[T](getFn, key)
    maybeFromConf.orElse {
      val maybeDefaultValue = alternative
      maybeDefaultValue.foreach { defaultValue =>
        confValuesFromDefaults.put(key, defaultValue.toString)
      }
      maybeDefaultValue
    }
  }

  /**
   * The flatMap runs on either source, e.g. key absent, alternative Some("5") and a parse to
   * Some(5) puts "5" in both the defaults and the transformed maps.
   */
  def trackConfOrElseFlatMapped[T, T1](getFn: (String) => Option[T], key: String,
                                      alternative: => Option[T],
                                      flatMapFn: T => Option[T1]): Option[T1] = {
    val maybeValue = trackConfOrElse[T](getFn, key, alternative)
    val maybeFlatMapped = maybeValue.flatMap {value =>
      flatMapFn(value)
    }
    maybeFlatMapped.foreach { mappedValue =>
      confValuesTransformed.put(key, mappedValue.toString)
    }
    maybeFlatMapped
  }

  /**
   * The default is evaluated and recorded only when getFn yields None.
   */
  def trackConfOrDefault[T](getFn: (String) => Option[T], key: String, default: => T): T = {
    val maybeFromConf = trackConfWithoutDefault[T](getFn, key)
    maybeFromConf.getOrElse {
      val defaultValue = default
      confValuesFromDefaults.put(key, defaultValue.toString)
      defaultValue
    }
  }

  def trackConfWithoutDefaultMapped[T, T1](getFn: (String) => Option[T], key: String)
                                          (mapFn: T => T1): Option[T1] = {
    val maybeFromConf = trackConfWithoutDefault(getFn, key)
    val maybeMappedConf = maybeFromConf.map(mapFn)
    maybeMappedConf.foreach { mappedValue =>
      confValuesTransformed.put(key, mappedValue.toString)
    }
    maybeMappedConf
  }

  /**
   * The default is already of the mapped type T1, so it goes only into the defaults map and never
   * into the transformed map.
   */
  def trackConfOrDefaultMapped[T, T1](getFn: (String) => Option[T], key: String)
                                     (mapFn: T => T1)
                                     (default: => T1): T1 = {
    val maybeMappedConf = trackConfWithoutDefaultMapped(getFn, key)(mapFn)
    maybeMappedConf.getOrElse {
      val defaultValue = default
      confValuesFromDefaults.put(key, defaultValue.toString)
      defaultValue
    }
  }

  /**
   * Keeps the last four characters, e.g. "abcdef123456" becomes "**********3456"; a value shorter
   * than four is appended whole.
   */
  private def sanitizeIngestionToken(value: String) = "**********"+value.takeRight(4)

  private def sanitizedConfAsScala(m: ConcurrentHashMap[String, String]) ={
    m.asScala.map {
      // Only the IngestionToken key is masked; all other entries pass through unchanged.
      case (IngestionToken, value) =>
        IngestionToken -> sanitizeIngestionToken(value)
      case (key, value) =>
        key -> value
    }
  }

  def logCollectorConfDebugMessages(): Unit = {
    val explicitConf = sanitizedConfAsScala(confValues)
    val sanitizedTransformedConf = sanitizedConfAsScala(confValuesTransformed)

    logConfInfo("-------- logging garsalix conf passed explicitly...")
    (explicitConf).toSeq.sorted.foreach { case (k, v) =>
      // A transformed value is shown only beside an explicit key, so transformed values derived
      // from defaults are never logged.
      val maybeTransformedValue = sanitizedTransformedConf.get(k) match {
        case Some(str) => s" transformedValue: ${str}"
        case None => ""
      }
      logConfInfo(s"using explicit garsalix conf: ${k}=${v}${maybeTransformedValue}")
    }
    logConfInfo("-------- logging garsalix conf for which defaults are used...")
    // Sorting the (key, value) pairs orders the output by key.
    sanitizedConfAsScala(confValuesFromDefaults).toSeq.sorted.foreach { case (k, v) =>
      logConfInfo(s"using default garsalix conf: ${k}=${v}")
    }
    logConfInfo("-------- done logging garsalix conf...")
  }

  private def logConfInfo(msg: String) = logInfo(msg, logStdout = printConfDebugToStdoutToo)

}
