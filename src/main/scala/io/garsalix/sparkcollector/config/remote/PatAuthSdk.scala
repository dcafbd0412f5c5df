/*
 * Logs in to a remote service with an external app token while the class is being built, then
 * sends JSON requests that reuse the session cookies from that login. Every client comes from one
 * builder that shares a single cookie store, so cookies set by the login POST go with each later
 * `send`. `send` builds the request, runs it on a short-lived client and parses the reply into a
 * json4s object, which `fetchRemoteConf` extracts into a typed response.
 */
package io.garsalix.sparkcollector.config.remote

import java.nio.charset.StandardCharsets

import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.http.client.methods._
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.{BasicCookieStore, HttpClientBuilder}
import org.apache.http.util.EntityUtils
import caldezo.garsalix.org.json4s.{DefaultFormats, _}
import caldezo.garsalix.org.json4s.jackson.JsonMethods._
import caldezo.garsalix.org.json4s.jackson.Serialization.write

class PatAuthSdk(url: String, pat: String) extends GarsalixLogging {

  val DEBUG = false

  val httpCookieStore = new BasicCookieStore()
  /**
   * Clients built here all share `httpCookieStore`, so closing one client leaves the cookies for
   * the next.
   */
  val builder = HttpClientBuilder.create().setDefaultCookieStore(httpCookieStore)

  /**
   * Used by `write` to serialize payloads and by `extract` to map replies.
   */
  implicit val formats = DefaultFormats

  // authenticate with the token; the session cookies end up in httpCookieStore, shared by later clients
  val httpClient = builder.build()

  val request = new HttpPost(makeAbsoluteUri("/api/auth/callback?client_name=ExternalAppTokenClient"))
  request.addHeader("X-External-App-Token", pat)
  // This runs during construction, so the login happens before any `send`.
  try httpClient.execute(request) finally httpClient.close()

  def makeAbsoluteUri(relativeUri: String) = {
    // Strips one slash from each side so exactly one joins them, e.g. "base/" and "/x" give
    // "base/x".
    url.stripSuffix("/") + "/" + relativeUri.stripPrefix("/")
  }

  def getJson(response: _root_.org.apache.http.HttpResponse) = {
    val entity = response.getEntity()
    val json = EntityUtils.toString(entity, StandardCharsets.UTF_8)
    if (DEBUG) println("GOT response: " + json)
    // An empty body becomes an empty object, so callers always get a `JObject`.
    if (json == "") {
      JObject()
    } else {
      parse(json).asInstanceOf[JObject]
    }
  }

  def send(method: String, path: String, payload: Option[Map[String, Any]] = None, json: Boolean = true) = {
    val httpClient = builder.build()
    val urlPath = makeAbsoluteUri(path)
    try {
      val request = method match {
        case "GET" => new HttpGet(urlPath)
        case "DELETE" => new HttpDelete(urlPath)
        // Any method other than these five and GET or DELETE throws a `MatchError`.
        case "POST" | "PUT" | "PATCH" =>
          val r = method match {
            case "POST" => new HttpPost(urlPath)
            case "PUT" => new HttpPut(urlPath)
            case "PATCH" => new HttpPatch(urlPath)
          }
          // With no payload the request goes out without a body or a Content-type header.
          payload.foreach{p =>
            r.setHeader("Content-type", "application/json")
            val j = write(p)
            val stringEntity = new StringEntity(j, StandardCharsets.UTF_8)
            if (DEBUG) println("Request payload: " + stringEntity)
            r.setEntity(stringEntity)
          }
          r
      }
      request.setHeader("Accept", "application/json")
      logInfo(s"Executing $method request to uri=$urlPath", true)
      val response = httpClient.execute(request)
      // With `json` false the body is not read and an empty object is returned.
      if (json) {
        getJson(response)
      } else {
        JObject()
      }
    } finally {
      httpClient.close()
    }
  }

  def fetchRemoteConf(req: RemoteAgentConfRequest): RemoteAgentConfResponse = {
    implicit val formats = DefaultFormats
    // `extract` throws a json4s `MappingException` if required fields are missing from the reply.
    send("POST", "/api/services/v2/integrations/applications", Some(req.toMap)).extract[RemoteAgentConfResponse]
  }

}
