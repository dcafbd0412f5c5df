package io.swagger.client.core

import caldezo.garsalix.akka.http.scaladsl.model.{HttpMethod, HttpMethods}

/**
 * A model sent to the DAM; compact replaces each nested reference by the GUID it points at.
 */
trait ApiModel[T] {
  def compact: T
}

class RawHttpBackendHeader(val name: String, val value: String)

object ApiMethods {
  val POST: HttpMethod = HttpMethods.POST
}

/**
 * A request whose successful response decodes to U. The body is sent as JSON, gzip-compressed when
 * gzipBody is set; only the status codes given by withSuccessResponse count as success.
 */
final case class ApiRequest[U](method: HttpMethod, basePath: String, operationPath: String, contentType: String,
                               gzipBody: Boolean = true, body: Option[AnyRef] = None, successCodes: Set[Int] = Set.empty) {
  def withBody(b: AnyRef): ApiRequest[U] = copy(body = Some(b))

  def withSuccessResponse[T](code: Int): ApiRequest[U] = copy(successCodes = successCodes + code)
}
