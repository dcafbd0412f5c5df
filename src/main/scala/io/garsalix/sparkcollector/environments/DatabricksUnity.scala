/*
 * Reports whether the Spark session has Unity Catalog enabled, using a case-insensitive "true"
 * check on the session config. It also holds an optional cached answer that reads as false when
 * unset.
 */
package io.garsalix.sparkcollector.environments

import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.sql.SparkSession

object DatabricksUnity extends GarsalixLogging {

  var _isUnity : Option[Boolean] = None

  def isUnityCached : Boolean = {
    _isUnity.getOrElse(false)
  }

  def detectUnity(spark: SparkSession) : Boolean = {
    val res = spark.conf.getOption("spark.databricks.unityCatalog.enabled").exists(_.toLowerCase == "true")
    logInfo(s"Done detecting if this is Databricks Unity environment - $res", logStdout = true)
    res
  }

}
