/*
 * Reads an Event Hubs name and endpoint from connector objects by reflection and renders them as a
 * description string. extractFromRdd finds the private ehConf field and hands it to
 * reflectExtractFromEhConf, which builds the wrapper that formatUri formats.
 */
package io.garsalix.sparkcollector.azure

import io.garsalix.sparkcollector.environments.ReflectionUtil
import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers

import scala.util.Try

object AzureEventHub {

  def formatUri(ehConf: EhConfWrapper): String = {
    s"Azure Eventhub :: Endpoint=${ehConf.ehEndpointNamespaceUri};EntityPath=${ehConf.ehName}"
  }
}
case class EhConfWrapper (ehName: String, ehEndpointNamespaceUri: String)
object EhConfWrapper {
  /**
   * Yields None when the object has no ehConf field.
   */
  def extractFromRdd(x: Any): Option[EhConfWrapper] = {
    // ehConf is private
    ReflectionHelpers.reflectGetFieldIfExists[Any](x, "ehConf").flatMap{ ehConf =>
      reflectExtractFromEhConf(ehConf)
    }
  }
  def reflectExtractFromEhConf(ehConf: Any): Option[EhConfWrapper] = {
    val ehName = Try {
      ReflectionUtil.callMethod(ehConf, "name") // Private
    }.toOption.flatMap(Option(_)).map(_.asInstanceOf[String]).getOrElse("unknown")

    val connStrBuilder = ReflectionHelpers.getScalaObjectClass("org.apache.spark.eventhubs.ConnectionStringBuilder$")

    val connStr = ReflectionUtil.callMethod(ehConf, "connectionString")
    // If the builder's apply or getEndpoint throws, the Try chain stops and the endpoint becomes
    // "unknown".
    val ehEndpointNamespaceUri = (for {
      connBuilder <- Try {
        ReflectionUtil.callMethod(connStrBuilder, "apply", connStr)
      }
      endpoint <- Try {
        ReflectionUtil.callMethod(connBuilder, "getEndpoint")
      }
    } yield endpoint.toString).getOrElse("unknown")

    // Any call that gets this far returns Some.
    Some(EhConfWrapper(ehName, ehEndpointNamespaceUri))
  }
}
