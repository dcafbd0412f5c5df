/*
 * Stops Spark while a second thread calls the collector's shutdown at the same time. It checks
 * that the registered flush runs once, that the earlier write is reported, and that every reported
 * batch carries the mocked execution timestamp.
 */
package io.garsalix.sparkcollector.system

import java.util.concurrent.atomic.AtomicInteger

import io.garsalix.dam.model.BatchWithTS
import io.garsalix.sparkcollector.{GarsalixSparkCollector, TrackedSpark}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.{ExecutionContext, Future}

class ShutdownAndFlushTest {

  @Test
  def applicationEndAwaitsPendingReportsAllStampedWithTheMockedTime(): Unit = {
    val mocked = 1600000000000L
    val flushes = new AtomicInteger()
    val reported = TrackedSpark.run("execution_timestamp" -> mocked) { (spark, dir) =>
      import spark.implicits._
      Seq((1, "Ada")).toDF("id", "name").write.parquet(s"$dir/in")
      spark.read.parquet(s"$dir/in").select($"name").write.csv(s"$dir/out")
      SparkCollectorActorSystem.registerFlushOutputFn(flushes.incrementAndGet())
      SparkCollectorActorSystem.registerFutureToAwait(Future(Thread.sleep(1000))(ExecutionContext.global), "a report that takes a second")
      val alsoShuttingDown = new Thread(() => GarsalixSparkCollector.shutdown()) // as a JVM-exit hook would, meanwhile
      alsoShuttingDown.start()
      spark.stop()
      alsoShuttingDown.join()
      assertEquals(1, flushes.get, "one shutdown flushes, the other finds it done")
    }
    assertTrue(reported.dataSources.get.exists(_.entity.pk.location.endsWith("/out")), reported.dataSources.toString)
    // Walks every field of the batch; each Some(Seq) is a list of timestamped entities, so any
    // entity list is checked without naming it.
    val stamps = reported.productIterator.collect { case Some(items: Seq[_]) => items.map(_.asInstanceOf[BatchWithTS[_]].timestamp) }.flatten
    // Lineage run timestamps are added from their keys; a one-element set means no report took the
    // real clock.
    assertEquals(Set(mocked), (stamps ++ reported.lineageRuns.get.map(_.entity.pk.timestamp)).toSet)
  }
}
