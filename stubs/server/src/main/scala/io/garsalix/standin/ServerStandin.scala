// Stand-in for the Garsalix ingestion and configuration services (entity ingestion, remote metrics
// configuration and circuit breakers, agent-token login and remote agent configuration), for local runs.
package io.garsalix.standin

import java.io.{ByteArrayOutputStream, File, FileOutputStream, InputStream}
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.zip.GZIPInputStream
import java.util.{Base64, UUID}
import java.util.concurrent.ConcurrentHashMap

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import caldezo.garsalix.org.json4s._
import caldezo.garsalix.org.json4s.jackson.JsonMethods._

import scala.util.Try

object ServerStandin {

  val SessionCookie = "GARSALIX_SESSION"
  val MetricsPath = "/api/services/v2/logical-datasources/configuration/processes/metrics"
  val ApplicationsPath = "/api/services/v2/integrations/applications"

  private class Reply(val status: Int, val body: JValue, val note: String = "", val headers: Map[String, String] = Map.empty)

  def main(args: Array[String]): Unit = {
    if (args.length != 4) {
      System.err.println("usage: ServerStandin <port> <token> <storeFile> <settingsFile>")
      sys.exit(2)
    }
    val server = start(args(0).toInt, args(1), new File(args(2)), new File(args(3)))
    println(s"Garsalix server stand-in listening on http://localhost:${server.getAddress.getPort}")
  }

  def start(port: Int, token: String, store: File, settings: File): HttpServer = {
    val sessions = ConcurrentHashMap.newKeySet[String]()
    val server = HttpServer.create(new InetSocketAddress(port), 0)
    server.createContext("/", (ex: HttpExchange) => {
      // The raw target, since a URL with a trailing slash gives "//api/...", which getPath would read as a host.
      val path = ex.getRequestURI.toString.takeWhile(_ != '?').replaceAll("/+", "/")
      val reply = Try {
        if (ex.getRequestMethod != "POST") new Reply(405, JObject("error" -> JString("only POST is served")))
        else if (path.contains("/api/v1/entities/")) withToken(ex, token)(ingest(ex, store))
        else if (path.endsWith(MetricsPath)) withToken(ex, token)(metricsConf(parse(readBody(ex)), readSettings(settings)))
        else if (path.endsWith("/api/auth/callback")) login(ex, token, sessions)
        else if (path.endsWith(ApplicationsPath)) agentConf(ex, sessions, settings)
        else new Reply(404, JObject("error" -> JString(s"no endpoint at $path")))
      }.recover { case e: Exception => new Reply(400, JObject("error" -> JString(e.toString)), e.toString) }.get
      val bytes = compact(render(reply.body)).getBytes(StandardCharsets.UTF_8)
      reply.headers.foreach { case (k, v) => ex.getResponseHeaders.add(k, v) }
      ex.getResponseHeaders.set("Content-Type", "application/json")
      ex.sendResponseHeaders(reply.status, bytes.length)
      ex.getResponseBody.write(bytes)
      ex.close()
      println(s"${java.time.Instant.now} ${ex.getRequestMethod} ${ex.getRequestURI} -> ${reply.status} ${reply.note.replaceAll("\\s+", " ")}".trim)
    })
    server.start()
    server
  }

  private def withToken(ex: HttpExchange, token: String)(ok: => Reply): Reply =
    if (Option(ex.getRequestHeaders.getFirst("Authorization")).contains(s"Bearer $token")) ok
    else new Reply(401, JObject("error" -> JString("missing or wrong token")), "bad token")

  private def readBody(ex: HttpExchange): String = {
    val gzip = Option(ex.getRequestHeaders.getFirst("Content-Encoding")).exists(_.equalsIgnoreCase("gzip"))
    val in: InputStream = if (gzip) new GZIPInputStream(ex.getRequestBody) else ex.getRequestBody
    val out = new ByteArrayOutputStream()
    val buf = new Array[Byte](8192)
    Iterator.continually(in.read(buf)).takeWhile(_ >= 0).foreach(out.write(buf, 0, _))
    new String(out.toByteArray, StandardCharsets.UTF_8)
  }

  private def readSettings(settings: File): JValue =
    parse(new String(Files.readAllBytes(settings.toPath), StandardCharsets.UTF_8))

  private def str(jv: JValue): Option[String] = jv match {
    case JString(s) => Some(s)
    case _ => None
  }

  // E1: each batch becomes one envelope line in the store file, as in the offline file.
  private def ingest(ex: HttpExchange, store: File): Reply = {
    val batch = parse(readBody(ex))
    val count = batch match {
      case JObject(fields) => fields.collect { case (_, JArray(items)) => items.size }.sum
      case _ => throw new IllegalArgumentException("the batch is not a JSON object")
    }
    val now = System.currentTimeMillis()
    val line = s"""{"action":"add_entity","entity":"BATCH_ENTITY_REPORT","generatedEntityGUID":"","schemaVersion":"0.1","jsonPayload":${compact(render(batch))},"context":{"clientId":"","clientEventTimestamp":$now,"serverReceivedTimestamp":$now}}""" + "\n"
    store.synchronized {
      val out = new FileOutputStream(store, true)
      try out.write(line.getBytes(StandardCharsets.UTF_8)) finally out.close()
    }
    new Reply(200, JObject("storedEntities" -> JInt(count)), s"stored $count entities")
  }

  // E2: per process, the metrics entries of the asked logical datasources and/or the breaker flag.
  private def metricsConf(req: JValue, settings: JValue): Reply = {
    val process = str(req \ "processName").getOrElse(throw new IllegalArgumentException("processName is missing"))
    val info = str(req \ "requestedInfo").getOrElse("ALL")
    val conf = settings \ "processes" \ process
    val asked = (req \ "logicalDataSources").children.flatMap(l => str(l \ "ldsName"))
    val entries = asked.distinct.flatMap { lds =>
      conf \ "metricsConfiguration" \ lds match {
        case e: JObject =>
          val active = (e \ "activeMetrics").children.flatMap(str)
          val useDefault = (e \ "useDefaultConfig") == JBool(true)
          Some(JObject("logicalDataSource" -> JObject("ldsName" -> JString(lds)), "useDefaultConfig" -> JBool(useDefault),
            "activeMetrics" -> JArray(active.map(JString(_)))))
        case _ => None
      }
    }
    val breakNow = (conf \ "breakProcessExecutionNow") == JBool(true)
    val fields = List("processName" -> JString(process)) ++
      (if (info != "BREAKERS") List("metricsConfiguration" -> JArray(entries)) else Nil) ++
      (if (info != "METRICS_CONFIG") List("breakProcessExecutionNow" -> JBool(breakNow)) else Nil)
    new Reply(200, JObject(fields), s"$info ${compact(render(JObject(fields)))}")
  }

  // E3: the agent token opens a session, kept in a cookie.
  private def login(ex: HttpExchange, token: String, sessions: java.util.Set[String]): Reply = {
    if (!Option(ex.getRequestURI.getQuery).exists(_.split('&').contains("client_name=ExternalAppTokenClient")))
      new Reply(400, JObject("error" -> JString("client_name=ExternalAppTokenClient expected")))
    else if (!Option(ex.getRequestHeaders.getFirst("X-External-App-Token")).contains(token))
      new Reply(401, JObject("error" -> JString("missing or wrong X-External-App-Token")), "bad token")
    else {
      val session = UUID.randomUUID().toString
      sessions.add(session)
      new Reply(200, JObject("authenticated" -> JBool(true)), "session opened",
        Map("Set-Cookie" -> s"$SessionCookie=$session; Path=/; HttpOnly"))
    }
  }

  // E4: ingestion URL, token and base64 properties of the application, or of the default entry.
  private def agentConf(ex: HttpExchange, sessions: java.util.Set[String], settings: File): Reply = {
    val cookies = Option(ex.getRequestHeaders.get("Cookie")).map(_.toArray.mkString(";")).getOrElse("")
    val session = cookies.split(';').map(_.trim).collectFirst { case c if c.startsWith(SessionCookie + "=") => c.drop(SessionCookie.length + 1) }
    if (!session.exists(sessions.contains)) new Reply(401, JObject("error" -> JString("no session")), "no session")
    else {
      val appId = str(parse(readBody(ex)) \ "applicationId").getOrElse("")
      val apps = readSettings(settings) \ "applications"
      List(apps \ appId, apps \ "default").collectFirst { case a: JObject => a } match {
        case None => new Reply(404, JObject("error" -> JString(s"no application $appId")), s"unknown application $appId")
        case Some(app) => appReply(appId, app, settings)
      }
    }
  }

  private def appReply(appId: String, app: JValue, settings: File): Reply = {
    val conf = str(app \ "propertiesFile").map { p =>
      val f = if (new File(p).isAbsolute) new File(p) else new File(settings.getAbsoluteFile.getParentFile, p)
      JString(Base64.getEncoder.encodeToString(Files.readAllBytes(f.toPath)))
    }
    val fields = List("ingestionUrl" -> (app \ "ingestionUrl"), "ingestionToken" -> (app \ "ingestionToken")) ++ conf.map("configuration" -> _)
    new Reply(200, JObject(fields), s"application $appId")
  }
}
