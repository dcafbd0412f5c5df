package io.garsalix.sparkcollector.spark.shutdown

import io.garsalix.sparkcollector.GarsalixSparkCollector
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.scheduler.{SparkListener, SparkListenerApplicationEnd}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.garsalix.GarsalixSparkHacks

import scala.concurrent.duration.FiniteDuration

object ShutdownHandler extends GarsalixLogging {

  private var scheduledForApps = Set.empty[String]

  /**
   * When the Spark application ends, awaits the pending reports (up to futuresTimeout) and shuts the
   * collector's actor system down; registered once per Spark application. On a JVM exit this runs
   * before Spark stops its context, so pending datastats jobs can still finish.
   */
  def scheduleActorShutdownOnSparkAppExist(spark: SparkSession, actorSystemTimeout: FiniteDuration, futuresTimeout: FiniteDuration): Unit = synchronized {
    val appId = spark.sparkContext.applicationId
    if (!scheduledForApps.contains(appId)) {
      scheduledForApps += appId
      GarsalixSparkHacks.addShutdownHookBeforeSparkContextStops(() => GarsalixSparkCollector.shutdown(actorSystemTimeout, futuresTimeout))
      // Initialized while the app stops (zero-code tracking on its last writes): the listener bus takes no new
      // listener, so the shutdown waits for this bus thread to deliver the remaining events instead.
      val busThread = Thread.currentThread()
      if (spark.sparkContext.isStopped) new Thread(() => { busThread.join(); GarsalixSparkCollector.shutdown(actorSystemTimeout, futuresTimeout) }).start()
      else spark.sparkContext.addSparkListener(new SparkListener {
        override def onApplicationEnd(applicationEnd: SparkListenerApplicationEnd): Unit = {
          logInfo(s"Spark application $appId ended, shutting down the Garsalix Spark-Collector", logStdout = true)
          GarsalixSparkCollector.shutdown(actorSystemTimeout, futuresTimeout)
        }
      })
    }
  }
}
