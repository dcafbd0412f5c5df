/*
 * Models the request sent for a remote agent configuration and the response that comes back.
 * Requests flatten to nested maps, leaving out metadata keys whose values are absent. Responses
 * expose their configuration as Base64-decoded bytes, and their ingestion URL and token as
 * property overrides.
 */
package io.garsalix.sparkcollector.config.remote

import io.garsalix.sparkcollector.logging.GarsalixLogging

import java.util.Base64
import scala.util.Try

case class RemoteAgentConfRequestMeta(
                                       link: Option[String],
                                       workspaceId: Option[String]
                                     ) {

  /**
   * Keys appear only for defined fields, so with both fields None the map is empty.
   */
  def toMap: Map[String, Any] = {
    (
      link.map("link" -> _) ++
        workspaceId.map("workspaceId" -> _)
      ).toMap
  }
}

case class RemoteAgentConfRequest(
                                   applicationType: String,
                                   applicationId: String,
                                   applicationName: String,
                                   meta: Option[RemoteAgentConfRequestMeta]
                                 ) {

  def toMap: Map[String, Any] = {
    Map[String, Any](
      "applicationType" -> applicationType,
      "applicationId" -> applicationId,
      "applicationName" -> applicationName
    ) ++ meta.map("meta" -> _.toMap)
  }

}
object RemoteAgentConfRequest {
  val APP_TYPE_DATABRICKS = "DATABRICKS"
}

case class RemoteAgentConfResponse(ingestionUrl: String,
                                   ingestionToken: String,
                                   configuration: Option[String]) extends GarsalixLogging {

  /**
   * Always returns Some; a missing configuration becomes an empty string.
   */
  def confOrEmpty: Option[String] = Some(configuration.getOrElse(""))

  def maybeDecodedConfBytes: Option[Array[Byte]] = {
    configuration.flatMap { conf =>
      // Invalid Base64 is logged and yields None, the same result as an absent configuration.
      val tried = Try(Base64.getDecoder.decode(conf))
      tried.failed.foreach(err => logError("Unable to decode remote agent configuration", err))
      tried.toOption
    }
  }

  /**
   * Fixed property keys map to this response's ingestion URL and token.
   */
  def overridenProperties: Map[String, String] = {
    Map(
      "garsalix_ingestion_url" -> this.ingestionUrl,
      "garsalix_ingestion_token" -> this.ingestionToken
    )
  }
}
