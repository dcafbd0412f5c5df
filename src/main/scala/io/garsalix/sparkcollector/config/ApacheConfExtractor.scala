/*
 * Resolves typed configuration values from three sources in priority order: a KSU_-prefixed
 * environment variable, then a JVM system property, then the Apache Commons Configuration the
 * implementer supplies. Typed lookups parse the first two sources as strings, and string sequences
 * split whatever string was resolved.
 */
package io.garsalix.sparkcollector.config

import java.util.NoSuchElementException

import caldezo.garsalix.org.apache.commons.configuration.{ConversionException, Configuration => ApacheConfiguration}
import org.slf4s.Logging

import scala.util._
import scala.util.control.NonFatal

trait ApacheConfExtractor extends Logging {
  import ConfKeys._

  // Prefix of environment variables that override configuration keys
  private val EnvPrefix = "KSU_"

  def configuration: ApacheConfiguration

  private def maybeEnvVar(key: String): Option[String] = {
    // Dots become underscores, so key "a.b" checks KSU_a_b first, then KSU_A_B.
    val envVarName = key.replace(".", "_")
    sys.env.get(EnvPrefix + envVarName.toLowerCase).orElse(sys.env.get(EnvPrefix + envVarName.toUpperCase))
  }

  protected def findConfigBoolean(key: String): Option[Boolean] = {
    maybeEnvVar(key).orElse(sys.props.get(key))
      .flatMap(str => Try(str.toBoolean).toOption)
      .orElse(getOptBooleanConf(key))
  }
  protected def findConfigLong(key: String): Option[Long] = {
    maybeEnvVar(key).orElse(sys.props.get(key))
      .flatMap(str => Try(str.toLong).toOption)
      .orElse(getOptLongConf(key))
  }
  protected def findConfigString(key: String): Option[String] =
    maybeEnvVar(key).orElse(sys.props.get(key))
      .orElse(getOptStringConf(key))

  protected def findConfigStringSeq(key: String): Option[Seq[String]] =
    // Only the whole string is trimmed, not each element, and split treats ValuesSeparator as a
    // regular expression.
    findConfigString(key).map(_.trim().split(ValuesSeparator).toSeq)

  private def getOptBooleanConf(key: String): Option[Boolean] = {
    getOptConf(key, configuration.getBoolean)
  }

  private def getOptStringConf(key: String): Option[String] = {
    getOptConf(key, configuration.getString)
  }

  private def getOptLongConf(key: String): Option[Long] = {
    getOptConf(key, configuration.getLong)
  }
  // Failures are logged and rethrown, so they end up as None
  private def getOptConf[T](key: String, getConfFn: (String) => T): Option[T] = {

    Try {
      // Option turns a null result, which getString returns for a missing key, into None.
      Option(getConfFn(key))
    }.recover {
      case e: NoSuchElementException =>
        log.info(s"Config option $key not found, using default")
        throw e
      case e: ConversionException =>
        log.info(s"Likely wrong data type for config option $key", e)
        throw e
      case NonFatal(e) =>
        log.info(s"Issue with config option $key", e)
        throw e
    }.toOption.flatten
  }
}
