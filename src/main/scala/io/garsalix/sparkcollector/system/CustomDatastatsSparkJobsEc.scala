/*
 * Builds three lazily created thread pools, each wrapped as a Scala ExecutionContext that runs
 * work off the caller's thread. The first sizes its work-stealing pool from
 * KSU_STATS_SPARK_JOBS_PARALLELISM, the second runs tasks one at a time on a single daemon thread,
 * and the third uses a default-sized work-stealing pool.
 */
package io.garsalix.sparkcollector.system

import java.util.concurrent.{ExecutorService, Executors}

import scala.concurrent.ExecutionContext

object CustomDatastatsSparkJobsEc {
  /**
   * Defaults to a parallelism of 1 when the variable is unset; a non-integer value makes toInt
   * throw on first access.
   */
  @transient lazy val execService: ExecutorService = Executors.newWorkStealingPool(sys.env.get("KSU_STATS_SPARK_JOBS_PARALLELISM").map(_.toInt).getOrElse(1))
  @transient lazy val datastatsSparkJobsEc: ExecutionContext = ExecutionContext.fromExecutorService(execService)
}

object CustomDatastatsSparkJobsEcForRDD {
  @transient lazy val execService: ExecutorService = Executors.newFixedThreadPool(1, (job: Runnable) => { // only one thread
    val thread = new Thread(job)
    thread.setDaemon(true) // as the other pools' threads: it doesn't keep the application's JVM alive
    thread
  })
  @transient lazy val datastatsSparkJobsEc: ExecutionContext = ExecutionContext.fromExecutorService(execService)
}

object CustomEcForLineage {
  @transient lazy val execService: ExecutorService = Executors.newWorkStealingPool()
  @transient lazy val lineageEc: ExecutionContext = ExecutionContext.fromExecutorService(execService)
}
