/*
 * Supplies the log line layout for the collector's rolling file appender.
 */
package io.garsalix.sparkcollector.logging

import org.apache.log4j.PatternLayout

object SparkVersionLog4jProxy {

  /**
   * Lazy, so one shared layout is built on first use.
   */
  lazy val getLogLayout = new PatternLayout("%r [%t] %p %c %x - %m%n")

}
