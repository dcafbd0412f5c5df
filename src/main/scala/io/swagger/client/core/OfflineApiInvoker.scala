package io.swagger.client.core

import java.io.OutputStream
import java.nio.charset.StandardCharsets.UTF_8

import caldezo.garsalix.akka.actor.ActorSystem
import caldezo.garsalix.com.typesafe.config.ConfigFactory
import caldezo.garsalix.org.json4s.{DefaultFormats, Formats}
import caldezo.garsalix.org.json4s.jackson.JsonMethods.parse
import caldezo.garsalix.org.json4s.jackson.Serialization

import scala.concurrent.{ExecutionContext, Future}

/**
 * Appends each request body to the stream as one envelope line, named after the body's class
 * (BatchEntityReport gives BATCH_ENTITY_REPORT), instead of sending it; whoever opened the stream
 * flushes and closes it.
 */
class OfflineApiInvoker(outStream: OutputStream)(implicit system: ActorSystem) extends ApiInvoker(Nil, ConfigFactory.empty()) {
  private implicit val formats: Formats = OfflineApiInvoker.AllDefaultFormats

  override def damUri: String = ""

  override def execute[T: Manifest](r: ApiRequest[T])(implicit ec: ExecutionContext): Future[T] = Future {
    val body = r.body.get
    val entity = body.getClass.getSimpleName.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase
    val now = System.currentTimeMillis()
    val line = s"""{"action":"add_entity","entity":"$entity","generatedEntityGUID":"","schemaVersion":"0.1","jsonPayload":${Serialization.write(body)},"context":{"clientId":"","clientEventTimestamp":$now,"serverReceivedTimestamp":$now}}""" + "\n"
    outStream.synchronized(outStream.write(line.getBytes(UTF_8)))
    parse("{}").extract[T]
  }
}

object OfflineApiInvoker {
  val AllDefaultFormats: Formats = DefaultFormats
}
