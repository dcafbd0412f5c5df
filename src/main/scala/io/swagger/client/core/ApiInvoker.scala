/*
 * Sends ApiRequest values over HTTP and decodes the JSON answer. execute serializes the optional
 * body with json4s and gzips it when the request asks. It adds the forced raw headers, a bearer
 * token read from config and, for gzip, a Content-Encoding header, then sends the request to
 * basePath plus operationPath. The response body is always read as a string. Only a status in the
 * request's success codes is parsed into T; any other status fails the future with the method,
 * URI, status and body. The companion builds invokers and gives requests a result call that uses
 * an implicit invoker.
 */
package io.swagger.client.core

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.security.cert.X509Certificate
import java.util.zip.GZIPOutputStream
import javax.net.ssl.{SSLContext, TrustManager, X509TrustManager}

import caldezo.garsalix.akka.actor.ActorSystem
import caldezo.garsalix.akka.http.scaladsl.{ConnectionContext, Http}
import caldezo.garsalix.akka.http.scaladsl.model._
import caldezo.garsalix.akka.http.scaladsl.model.headers.{Authorization, HttpEncodings, OAuth2BearerToken, RawHeader, `Content-Encoding`}
import caldezo.garsalix.akka.http.scaladsl.unmarshalling.Unmarshal
import caldezo.garsalix.akka.stream.Materializer
import caldezo.garsalix.com.typesafe.config.Config
import caldezo.garsalix.org.json4s.Formats
import caldezo.garsalix.org.json4s.jackson.JsonMethods.parse
import caldezo.garsalix.org.json4s.jackson.Serialization

import scala.concurrent.{ExecutionContext, Future}

/**
 * Sends requests over HTTP with the forced headers and the `dam.auth.token` bearer token of its
 * config; a status outside the request's success codes fails the future with the status and body.
 */
class ApiInvoker(forcedHeaders: Seq[RawHttpBackendHeader], config: Config)(implicit system: ActorSystem) {
  /**
   * These are the same formats the offline invoker uses, so bodies are written and answers
   * extracted the same way in both modes.
   */
  private implicit val formats: Formats = OfflineApiInvoker.AllDefaultFormats

  /**
   * Lazy, so it is first built from the implicit actor system when a response entity is
   * unmarshalled in execute.
   */
  lazy val materializer: Materializer = Materializer(system)

  /**
   * The key is read on each call, so a missing dam.uri key only throws when this method is called.
   */
  def damUri: String = config.getString("dam.uri")

  private lazy val connectionContext =
    if (config.getBoolean("io.swagger.client.apiRequest.trust-certificates")) {
      val trustAll = new X509TrustManager {
        def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
        def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
        def getAcceptedIssuers: Array[X509Certificate] = Array.empty
      }
      val ssl = SSLContext.getInstance("TLS")
      ssl.init(null, Array[TrustManager](trustAll), null)
      // no endpoint identification either, so any host name is accepted
      ConnectionContext.httpsClient((host, port) => { val e = ssl.createSSLEngine(host, port); e.setUseClientMode(true); e })
    } else Http().defaultClientHttpsContext

  def execute[T: Manifest](r: ApiRequest[T])(implicit ec: ExecutionContext): Future[T] = {
    // With no body the payload is zero bytes, and it is still gzipped when gzipBody is set.
    val json = r.body.fold("")(Serialization.write(_)).getBytes(UTF_8)
    val bytes = if (!r.gzipBody) json else {
      val out = new ByteArrayOutputStream()
      val gz = new GZIPOutputStream(out)
      try gz.write(json) finally gz.close()
      out.toByteArray
    }
    val headers = forcedHeaders.map(h => RawHeader(h.name, h.value)) ++
      Seq(Authorization(OAuth2BearerToken(config.getString("dam.auth.token")))) ++
      (if (r.gzipBody) Seq(`Content-Encoding`(HttpEncodings.gzip)) else Nil)
    // An unparsable content type throws here, so execute itself throws instead of returning a
    // failed future.
    val contentType = ContentType.parse(r.contentType).fold(e => throw new IllegalArgumentException(e.mkString), identity)
    val request = HttpRequest(r.method, r.basePath + r.operationPath, headers.toList, HttpEntity(contentType, bytes))
    Http().singleRequest(request, connectionContext).flatMap { resp =>
      // The materializer is passed explicitly because none is implicit in scope.
      Unmarshal(resp.entity).to[String](implicitly, ec, materializer).map { body =>
        if (r.successCodes.contains(resp.status.intValue)) parse(body).extract[T]
        else throw new RuntimeException(s"${r.method.value} ${request.uri} failed with status ${resp.status}: $body")
      }
    }
  }
}

object ApiInvoker {
  def createDefaultInvokerWithForcedHeaders(forcedHeaders: Seq[RawHttpBackendHeader], config: Config)(implicit system: ActorSystem): ApiInvoker =
    new ApiInvoker(forcedHeaders, config)

  implicit class ApiRequestImprovements[T: Manifest](request: ApiRequest[T]) {
    def result(implicit invoker: ApiInvoker, ec: ExecutionContext): Future[T] = invoker.execute(request)
  }
}
