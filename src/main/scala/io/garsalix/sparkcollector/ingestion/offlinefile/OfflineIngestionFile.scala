/*
 * Reads and writes batch entity reports stored as JSON, each wrapped in an add_entity envelope. In
 * line mode every line is parsed and unwrapped on its own, and a data-stats payload is turned into
 * a new batch. In the other mode the whole file is read as one JSON array of reports. Writing puts
 * a fixed envelope around each serialized batch, one per line.
 */
package io.garsalix.sparkcollector.ingestion.offlinefile

import java.io.FileOutputStream

import io.garsalix.dam.model.{BatchDataStats, BatchEntityReport, BatchHelpers, DataStats}
import io.swagger.client.core.OfflineApiInvoker.AllDefaultFormats
import caldezo.garsalix.org.json4s.JValue

import scala.io.Source

object OfflineIngestionFile {
  implicit val formats = AllDefaultFormats

  import caldezo.garsalix.org.json4s._
  import caldezo.garsalix.org.json4s.jackson.JsonMethods._

  def parseOfflineBatch(jv: JValue, zeroTimestamp: Boolean = true): BatchEntityReport = {
    // Only these two action/entity pairs are accepted. Anything else throws, so one bad line fails
    // the whole read.
    if (jv \ "action" == JString("add_entity") && jv \ "entity" == JString("BATCH_ENTITY_REPORT")){
      (jv \ "jsonPayload").extract[BatchEntityReport]
    } else if (jv \ "action" == JString("add_entity") && jv \ "entity" == JString("DATA_STATS")) {

      val stats = (jv \ "jsonPayload").extract[DataStats]
      // When zeroTimestamp is true (the default), the stats get timestamp 0 instead of the
      // envelope's clientEventTimestamp.
      val ts = if (zeroTimestamp) 0L else (jv \ "context" \ "clientEventTimestamp").extract[Long]
      BatchHelpers.newBatch(
        dataStats = Some(List(BatchDataStats(ts, stats)))
      ).batch
    } else {
      throw new RuntimeException("parseOfflineBatches: Don't know how to parse "+jv)
    }
  }

  def writeToJsonlFile(fileName: String, batches: Seq[BatchEntityReport]) = {
    val outFile = new FileOutputStream(fileName)
    try {
      for (batch <- batches) {
        val prefix = """{"action":"add_entity","entity":"BATCH_ENTITY_REPORT","generatedEntityGUID":"","schemaVersion":"0.1","jsonPayload":"""
        // Every written line gets the same empty clientId and fixed timestamps, whatever the batch
        // holds.
        val suffix = ""","context":{"clientId":"","clientEventTimestamp":1654618961663,"serverReceivedTimestamp":1654618961663}}"""
        val str = prefix + caldezo.garsalix.org.json4s.jackson.Serialization.write(batch) + suffix + "\n"
        val bytes = str.getBytes("utf-8")
        outFile.write(bytes)
      }
    } finally {
      outFile.close()
    }
  }

  def readFileOfBatches(fileName: String,singleLinePerBatch:Boolean=true, normalize: Boolean=true
   , ignoreLinRunsTimestamp: Boolean = true
   , zeroTimestamp: Boolean = true
  ): Seq[BatchEntityReport] = {
    //FIXME: use resource?
    val source = Source.fromFile(fileName)
    try {
      if (singleLinePerBatch) {
        // toList reads every line eagerly, before the finally block closes the source.
        source.getLines().toList.map { l =>
          parseOfflineBatch(parse(l),zeroTimestamp)
        }
      } else {
        parse(source.getLines.mkString("\n")).extract[Seq[BatchEntityReport]]
      }
    } finally {
      source.close()
    }
  }
  def readFileOfBatchesInferingFormat(fileName: String, normalize: Boolean=true
    , ignoreLinRunsTimestamp: Boolean = false
  ): Seq[BatchEntityReport] = {
      // A name ending ".json" is read as one array; any other name, such as "data.jsonl", is read
      // line by line.
      readFileOfBatches(fileName,!fileName.endsWith(".json"), normalize, ignoreLinRunsTimestamp)
  }
}
