/*
 * Reads the agent API host and token from the Spark runtime configuration into a ClustersConf,
 * failing when either key is absent.
 */
package io.garsalix.sparkcollector.config.remote.databricks

import io.garsalix.sparkcollector.logging.GarsalixLogging

import scala.util.{Failure, Try}

case class ClustersConf(garsalixApiHost : String, garsalixToken : String)

object ClustersConf extends GarsalixLogging {


  def readFromSparkConf(sparkConf: org.apache.spark.sql.RuntimeConfig) : Try[ClustersConf] = {

    logInfo(s"Reading garsalix agent conf")
    val res = for {
      agentApiHost <- sparkConf.getOption(s"spark.garsalix.agentApiHost")
      agentToken <- sparkConf.getOption(s"spark.garsalix.agentToken")
    } yield ClustersConf(garsalixApiHost = agentApiHost, garsalixToken = agentToken)
    // If either key is missing, the for-comprehension gives None, so the result becomes a Failure
    // with "remote agent config not set".
    res.map(Try.apply(_)).getOrElse(Failure(new RuntimeException("remote agent config not set")))
  }

}
