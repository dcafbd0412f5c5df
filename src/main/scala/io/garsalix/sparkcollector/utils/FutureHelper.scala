package io.garsalix.sparkcollector.utils

import java.util.concurrent.TimeoutException

import caldezo.garsalix.akka.actor.ActorSystem
import caldezo.garsalix.akka.pattern.after

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

object FutureHelper {

  /**
   * Completes as `f` does, or fails with a TimeoutException once `timeout` has passed.
   */
  def futureOrTimeout[T](f: Future[T], timeout: FiniteDuration)(implicit ec: ExecutionContext, system: ActorSystem): Future[T] = {
    val timedOut = after(timeout, system.scheduler)(Future.failed[T](new TimeoutException(s"Future timed out after $timeout")))
    Future.firstCompletedOf(Seq(f, timedOut))
  }
}
