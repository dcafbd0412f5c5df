/*
 * Recognises H2O frames and relations by runtime class name, so no compile-time H2O classes are
 * needed.
 */
package io.garsalix.sparkcollector.h2o

import org.apache.spark.sql.sources.BaseRelation

object H2oDataFrame  {

  val H2O_FRAMEID_PREFIX = "unknown-h2o-frame-id:"

  def matches(x: Any): Boolean = x match {
    case _ =>
      // Prefix test, so nested classes such as names ending in a dollar suffix also match; null
      // input throws.
      x.getClass.getName.startsWith("org.apache.spark.h2o.converters.H2ODataFrame")
  }

  /**
   * Matches the text anywhere in the class name.
   */
  def matchesRelation(x: BaseRelation): Boolean = x.getClass.getName.contains("H2OFrameRelation")
}
