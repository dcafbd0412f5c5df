package io.garsalix.sparkcollector

import io.garsalix.sparkcollector.GarsalixSparkCollector._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CircuitBreakersTest {

  @Test
  def breakersAnswerWhatTheServerSaysForTheProcess(): Unit = {
    // An untracked session reports that no breaker failed.
    assertFalse(checkIfCircuitBreakersFailed(TrackedSpark.session()), "not tracked")
    val server = new TrackedSpark.Server("""{"processes": {"nightly-job": {"breakProcessExecutionNow": false}}}""")
    try {
      // Both delays are set to zero.
      val spark = server.tracked("process_name" -> "nightly-job", "remote_circuit_breaker_precheck_delay_secs" -> 0,
        "delay_before_waiting_for_garsalix_agent_to_complete_secs" -> 0)
      import spark.implicits._
      Seq((1, "Ada")).toDF("id", "name").write.parquet(s"${server.dir}/customers")
      server.reported()
      assertFalse(checkIfCircuitBreakersFailed(spark))
      // When no breaker failed, the context keeps running afterwards.
      killAppIfCircuitBreakerFailed(spark) // returns: nothing broke
      assertFalse(spark.sparkContext.isStopped)

      // This only rewrites the settings file, and the checks that follow see the new answer.
      server.answer("""{"processes": {"nightly-job": {"breakProcessExecutionNow": true}}}""")
      assertTrue(checkIfCircuitBreakersFailed(spark))
      assertTrue(checkIfCircuitBreakersFailedAndPrepShutdown(spark))
      // Preparing the shutdown leaves the collector's actor system flagged as shutting down.
      assertTrue(system.SparkCollectorActorSystem.shuttingDown.get, "actors stopped")
    } finally server.stop()
  }
}
