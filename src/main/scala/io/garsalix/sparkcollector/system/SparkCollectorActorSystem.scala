/*
 * Keeps one lazily built actor system for the collector and runs its orderly shutdown. Callers
 * register futures to await, flush functions and cleanup functions, each list held in an atomic
 * reference and appended in call order. destroyActorSystem first polls until the futures finish or
 * a timeout passes, then runs every flush and then every cleanup, each guarded by Try. It then
 * shuts down HTTP connection pools, API invoker materializers, the actor system and three executor
 * services. The shuttingDown flag, checked under the object lock, keeps shutdown from running
 * twice.
 */
package io.garsalix.sparkcollector.system

import java.util.concurrent.atomic.AtomicReference

import io.swagger.client.core.ApiInvoker
import caldezo.garsalix.akka.actor.ActorSystem
import caldezo.garsalix.akka.http.scaladsl.Http
import caldezo.garsalix.com.typesafe.config.ConfigFactory
import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper
import io.garsalix.sparkcollector.ingestion.GarsalixClientFactory
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.utils.TimeUtils

import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.Try

object SparkCollectorActorSystem extends GarsalixLogging {

  /**
   * Built on first access. An unset variable counts as true, so only an absent value or exactly
   * "true" picks the shaded config loaded through this class's loader; any other value, such as
   * "TRUE", uses the default config.
   */
  private lazy val actorSystem: ActorSystem = {
    logInfo(s"Creating a new Garsalix Spark-Collector actor system", logStdout = true)
    val useShadedAkka = Option(System.getenv("KSU_USE_SHADED_ACTOR_SYSTEM")).map(_ == "true").getOrElse(true)
    val sys = if(useShadedAkka) {
      ActorSystem("garsalix-scala-client", ConfigFactory.load(this.getClass().getClassLoader(), "ksu_shaded_aka_actor"), this.getClass.getClassLoader)
    } else ActorSystem("garsalix-scala-client")
    logInfo(s"Done creating a new Garsalix Spark-Collector actor system", logStdout = true)
    sys
  }

  /**
   * Public, so other code can tell that termination has begun; it never goes back to false.
   */
  val shuttingDown = new AtomicReference(false)
  /**
   * Each entry pairs a future with text for debugging; entries are only appended, never removed.
   */
  private val registeredFuturesRef = new AtomicReference[Seq[(Future[Any], String)]](Nil)
  private val registeredCleanupFns = new AtomicReference[Seq[() => Unit]](Nil)
  private val registeredFlushOutputsFns = new AtomicReference[Seq[() => Unit]](Nil)

  /**
   * Shares the object lock with destroyActorSystem, so a call made while shutdown is in progress
   * blocks until that shutdown returns.
   */
  def getOrCreateActorSystem(): ActorSystem = this.synchronized {
    actorSystem
  }

  /**
   * The by-name argument is wrapped in a thunk, so it is evaluated only when flushes run, in
   * registration order.
   */
  def registerFlushOutputFn(fn:  => Unit): Unit= {
    registeredFlushOutputsFns.atomicallyUpdate { registeredFns =>
      registeredFns :+ (() => fn)
    }
  }

  def registerShutdownCleanupFn(fn: => Unit): Unit = {
    registeredCleanupFns.atomicallyUpdate { registeredFns =>
      registeredFns :+ (() => fn)
    }
  }

  def registerFutureToAwait(f: Future[Any], debugTxt: String): Unit = {
    registeredFuturesRef.atomicallyUpdate { registeredFutures =>
      registeredFutures :+ ((f, debugTxt))
    }
  }

  def getRegisteredFutures: Seq[(Future[Any], String)] = {
    registeredFuturesRef.get()
  }

  private def uncompletedFuturesExist(): Boolean = registeredFuturesRef.get().exists(!_._1.isCompleted)

  /**
   * Polls instead of awaiting the futures, which are neither cancelled nor failed on timeout.
   * Flushes run whether waiting ended by completion or by timeout.
   */
  def awaitCollectorReportingToFinish(timeout: Duration)(implicit ec: ExecutionContext): Unit = {
    @tailrec
    def awaitAllFuturesToFinish(timeout: Duration): Unit = {
      // With a finite timeout such as 3 seconds, about three one-second sleeps bring it to zero
      // and the wait ends even if futures are pending. With Duration.Inf the subtraction stays
      // infinite, so waiting ends only when every registered future completes.
      if(timeout <= Duration.Zero || !uncompletedFuturesExist()) { // finished OR timed out
      } else {
        logInfo(s"Starting a new iteration of waiting for Garsalix Spark-Collector reporting to finish...", logStdout = true)
        val alreadyAwaited = TimeUtils.measureDuration {
          Thread.sleep(1000)
        }
        awaitAllFuturesToFinish((timeout - alreadyAwaited).max(Duration.Zero))
      }
    }

    logInfo(s"Awaiting for Garsalix Spark-Collector in background events reporting to complete", logStdout = true)

    awaitAllFuturesToFinish(timeout)
    logInfo(s"Events reporting finished", logStdout = true)
    logInfo(s"Flushing outputs if any", logStdout = true)

    registeredFlushOutputsFns.get().foreach { fn =>
      // Each flush is wrapped in Try so one failure does not skip the rest; its exception is
      // logged.
      Try {
        fn()
      }.failed.foreach(logError("Flushing an output failed", _))
    }
    logInfo(s"Flushing outputs done (if any)", logStdout = true)
  }

  /**
   * Flushes, inside awaitCollectorReportingToFinish, always run before cleanups, and a failing
   * cleanup is logged without stopping the others.
   */
  private def awaitRegisteredFutures(timeout: Duration)(implicit ec: ExecutionContext): Unit = {
    awaitCollectorReportingToFinish(timeout)

    logInfo(s"Closing resources", logStdout = true)
    registeredCleanupFns.get().foreach { fn =>
      Try {
        fn()
      }.failed.foreach(logError("Closing a resource failed", _))
    }
    logInfo(s"Closing resources done", logStdout = true)
  }

  def destroyActorSystem(actorSysTimeout: Duration = 60.seconds, futuresTimeout: Duration = 30.seconds): Unit = {
    def terminateActorSystem() = {
      logInfo("starting Akka system shutdown...", logStdout = true)
      shuttingDown.set(true)
      logInfo("shutting down all akka connection pools...", logStdout = true)
      // Reading actorSystem here builds it if it was never created.
      val httpExt = Http(actorSystem)

      // The returned future completes only after pools close, materializers are asked to stop, a
      // fixed five-second pause if any invoker exists, actor system termination and the executor
      // services' shutdownNow calls, in that order.
      httpExt.shutdownAllConnectionPools().flatMap { evt =>
        logInfo("... shutting down connection pools done.", logStdout = true)
        val invokers = GarsalixClientFactory.maybeApiInvokerRefs.get()
        invokers.foreach { invoker: ApiInvoker =>
          logInfo(s"Shutting down Akka materializer ${invoker.toString}...", logStdout = true)
          invoker.materializer.shutdown()
          logInfo(s"Akka materializer ${invoker.toString} was requested to shut down", logStdout = true)
        }
        // give the materializers some time to shut down
        if (invokers.nonEmpty) {
          Thread.sleep(5.seconds.toMillis)
        }
        logInfo("Shutting down Akka Actor System...", logStdout = true)
        actorSystem.terminate().map { t =>
          logInfo("Akka Actor System shut down", logStdout = true)
          logInfo("Terminating CustomDatastatsSparkJobsEc execService...", logStdout = true)
          CustomDatastatsSparkJobsEc.execService.shutdownNow()
          CustomDatastatsSparkJobsEcForRDD.execService.shutdownNow()
          CustomEcForLineage.execService.shutdownNow()
          logInfo("Done Terminating CustomDatastatsSparkJobsEc execService.", logStdout = true)
        }(ExecutionContext.Implicits.global)
      }(ExecutionContext.Implicits.global)
    }

    // preventing from rerun
    this.synchronized {
      // The flag is set only inside terminateActorSystem, after registered futures, flushes and
      // cleanups have run; the check runs under the lock, so a second caller that arrives during
      // that wait finds it set.
      if (!shuttingDown.get()) {
        logInfo(s"Start terminating Garsalix Spark-Collector events reporting actor-system...", logStdout = true)

        // Waiting, flushing and cleanup all happen before the flag is set, while the lock is held.
        awaitRegisteredFutures(futuresTimeout)(ExecutionContext.Implicits.global)
        // Throws a TimeoutException if the shutdown, up to the executor services, exceeds actorSysTimeout.
        Await.result(terminateActorSystem(), actorSysTimeout)
      }
    }
  }

}
