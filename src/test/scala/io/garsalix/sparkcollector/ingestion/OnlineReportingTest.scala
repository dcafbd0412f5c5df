/*
 * Sends a sample batch over HTTP to a local ingestion server that accepts one token and stores
 * what it receives in a file. A second send with a different token must be refused.
 */
package io.garsalix.sparkcollector.ingestion

import java.io.File

import io.garsalix.dam.model.SampleBatch
import io.garsalix.sparkcollector.config.ConfKeys
import io.garsalix.sparkcollector.ingestion.offlinefile.OfflineIngestionFile
import io.garsalix.standin.ServerStandin
import caldezo.garsalix.org.apache.commons.configuration.BaseConfiguration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class OnlineReportingTest {

  @Test
  def batchReachesTheServerWithTheRightTokenOnly(): Unit = {
    val store = File.createTempFile("store", ".log")
    // Port 0 lets the system choose a free port, which is read back from the server address.
    val server = ServerStandin.start(0, "right-token", store, new File(store.getParent, "no-settings.json"))
    // Builds a new configuration and client per call, so each report uses only the given token,
    // and waits for the result.
    def report(token: String) = {
      val conf = new BaseConfiguration()
      conf.setProperty(ConfKeys.IngestionUrl, s"http://localhost:${server.getAddress.getPort}")
      conf.setProperty(ConfKeys.IngestionToken, token)
      val (_, client) = SparkCollectorIngestionClient.create(conf)
      Await.result(client.toBatchContainer.fromBatchProxy(SampleBatch()).reportToGarsalixAndLogErrorNonBlocking(suppressExceptions = false), 30.seconds)
    }
    try {
      report("right-token")
      assertEquals(Seq(SampleBatch().batch.compact), OfflineIngestionFile.readFileOfBatches(store.getPath, normalize = false, zeroTimestamp = false))
      // The refused request surfaces as a RuntimeException whose message carries HTTP status 401.
      val refused = assertThrows(classOf[RuntimeException], () => report("wrong-token"))
      assertTrue(refused.getMessage.contains("401"), refused.getMessage)
    } finally server.stop(0)
  }
}
