package io.garsalix.sparkcollector.spark.shutdown

import io.garsalix.sparkcollector.GarsalixSparkCollector
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.scheduler.{SparkListener, SparkListenerApplicationEnd}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.garsalix.GarsalixSparkHacks

import scala.concurrent.duration.FiniteDuration
import scala.util.Try

object ShutdownHandler extends GarsalixLogging {

  private var scheduledForApps = Set.empty[String]

  @volatile private var shutdownOnJvmExit: () => Unit = () => ()

  /**
   * Added once per JVM, by the first tracking or by the zero-code listener before its tracking starts: on a JVM
   * exit, before Spark stops its executor and context, the listener bus delivers the pending query events (which
   * may start the tracking), then the collector's shutdown awaits their reports, datastats jobs included.
   */
  lazy val jvmExitHook: AnyRef = GarsalixSparkHacks.addShutdownHookBeforeSparkContextStops { () =>
    Try(GarsalixSparkHacks.drainListenerBus())
    shutdownOnJvmExit()
  }

  /**
   * When the Spark application ends, awaits the pending reports (up to futuresTimeout) and shuts the
   * collector's actor system down; registered once per Spark application, on the JVM-exit path too.
   */
  def scheduleActorShutdownOnSparkAppExit(spark: SparkSession, actorSystemTimeout: FiniteDuration, futuresTimeout: FiniteDuration): Unit = synchronized {
    val appId = spark.sparkContext.applicationId
    if (!scheduledForApps.contains(appId)) {
      scheduledForApps += appId
      shutdownOnJvmExit = () => GarsalixSparkCollector.shutdown(actorSystemTimeout, futuresTimeout)
      // no hook can be added once the JVM exits: the application's end below shuts the collector down then
      Try(jvmExitHook)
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
