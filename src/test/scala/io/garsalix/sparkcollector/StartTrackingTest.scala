package io.garsalix.sparkcollector

import io.garsalix.sparkcollector.GarsalixSparkCollector._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class StartTrackingTest {

  @Test
  def trackValidatesTheConnectionOnceAndNeedsUrlAndTokenOnline(): Unit = {
    val server = new TrackedSpark.Server("{}")
    try {
      val spark = TrackedSpark.session()
      spark.sparkContext.hadoopConfiguration.set("process_name", "hadoop-process") // what track is given wins
      spark.track(Some(server.url), Some(TrackedSpark.Token))("process_name" -> "first", "user_name" -> "ada")
      // The second call uses another process name; the assertions below expect only "first" to be
      // reported.
      spark.track(Some(server.url), Some(TrackedSpark.Token))("process_name" -> "second")
      val reported = server.reported()
      assertEquals(Seq("first"), reported.processes.get.map(_.entity.pk.qualifiedName).distinct)
      assertEquals(1, reported.processRuns.get.size)
      assertEquals(Seq("ada"), reported.users.get.map(_.entity.pk.name).distinct)
      // Without a location setting, the only physical location reported is named "unknown".
      assertEquals(Seq("unknown"), reported.physicalLocations.get.map(_.entity.name))
      // A new session without a URL throws IllegalArgumentException whose message names the
      // missing key.
      val missing = assertThrows(classOf[IllegalArgumentException], () => spark.newSession().track(None, Some(TrackedSpark.Token))())
      assertTrue(missing.getMessage.startsWith("Missing configuration key: garsalix_ingestion_url"), missing.getMessage)
    } finally server.stop()
  }
}
