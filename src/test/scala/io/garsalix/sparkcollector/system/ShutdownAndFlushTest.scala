package io.garsalix.sparkcollector.system

import io.garsalix.dam.model.BatchWithTS
import io.garsalix.sparkcollector.TrackedSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ShutdownAndFlushTest {

  @Test
  def applicationEndAwaitsPendingReportsAllStampedWithTheMockedTime(): Unit = {
    val mocked = 1600000000000L
    val reported = TrackedSpark.run("execution_timestamp" -> mocked) { (spark, dir) =>
      import spark.implicits._
      Seq((1, "Ada")).toDF("id", "name").write.parquet(s"$dir/in")
      spark.read.parquet(s"$dir/in").select($"name").write.csv(s"$dir/out")
      spark.stop()
    }
    assertTrue(reported.dataSources.get.exists(_.entity.pk.location.endsWith("/out")), reported.dataSources.toString)
    val stamps = reported.productIterator.collect { case Some(items: Seq[_]) => items.map(_.asInstanceOf[BatchWithTS[_]].timestamp) }.flatten
    assertEquals(Set(mocked), (stamps ++ reported.lineageRuns.get.map(_.entity.pk.timestamp)).toSet)
  }
}
