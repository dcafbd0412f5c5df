/*
 * Gives collector code, placed in Spark's own sql package, access to Spark internals: the
 * checkpoint directory, the shutdown-hook manager, the listener bus, `Dataset.ofRows` and the
 * `JDBCRelation` constructor. Listener notification fans out a query's success to every listener
 * that `GarsalixSparkListenersProxy` lists for that query's session. `toDataFrame(spark, qe)`
 * first runs `removeWriteCommand` to strip a write command from the plan, then builds the
 * DataFrame from the remaining logical plan.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.sparkcollector.lineage.DataFrameLineageService.writeCommandPlanExtractor
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.{Partition, SparkContext}
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.datasources.jdbc.{JDBCOptions, JDBCRelation}

object GarsalixSparkHacks extends GarsalixLogging {

  val DEBUG = false

  def getCheckpointDir(sc: SparkContext): Option[String] = sc.checkpointDir

  /** Runs `hook` when the JVM exits, before Spark's own hooks stop the local executor and the SparkContext. */
  def addShutdownHookBeforeSparkContextStops(hook: () => Unit): AnyRef =
    // Passing `DEFAULT_SHUTDOWN_PRIORITY + 1` gives the hook a higher priority than the default,
    // and Spark's manager runs higher-priority hooks first; the returned handle is what Spark's
    // manager accepts for removing the hook.
    org.apache.spark.util.ShutdownHookManager.addShutdownHook(org.apache.spark.util.ShutdownHookManager.DEFAULT_SHUTDOWN_PRIORITY + 1)(hook)

  /** Waits until the active SparkContext's listener bus has handed its pending events (ends of query executions) to the listeners. */
  def drainListenerBus(): Unit = SparkContext.getActive.foreach(_.listenerBus.waitUntilEmpty())

  def callSparkListenerOnSuccess(functionName: String,
                                 queryExecution: QueryExecution,
                                 duration: Long = 0) = {
    // Listeners are called one after another on the calling thread; `duration` stays 0 unless the
    // caller supplies it.
    GarsalixSparkListenersProxy.listSparkListeners(queryExecution.sparkSession) foreach {
      listener =>
        listener.onSuccess(functionName, queryExecution, duration)
    }
  }

  def removeWriteCommand(spark: SparkSession, qe:QueryExecution) = {
    val resultPlan = qe.logical
    val unwrappedResultPlan =
      // The extractor is used as a partial function: a plan it matches is swapped for the plan it
      // returns, and any other plan is kept unchanged.
      if (writeCommandPlanExtractor.isDefinedAt(resultPlan))
        writeCommandPlanExtractor(resultPlan)
      else
        resultPlan
    // `Dataset.ofRows` analyses the plan again, so the result is a new QueryExecution rather than
    // `qe`.
    Dataset.ofRows(spark, unwrappedResultPlan).queryExecution
  }

  def toDataFrame(spark: SparkSession, logical:LogicalPlan): DataFrame = {
    val df = Dataset.ofRows(spark, logical)
    // With DEBUG set, `show(3)` runs the plan as a Spark job to print three rows.
    if(DEBUG){
      println("df schema")
      df.printSchema()
      df.show(3)
    }
    df
  }

  def toDataFrame(spark: SparkSession, originalQe:QueryExecution): DataFrame = {
    // The write command is stripped first, so the DataFrame is built over the plan the extractor
    // returns rather than over the write itself.
    val qe = removeWriteCommand(spark, originalQe)
    toDataFrame(spark, qe.logical)
  }

  def getSessionId(spark: SparkSession) = SparkV2vsV3Proxy.getSessionId(spark)

  def getQueryExecutionId(qe:QueryExecution) = SparkV2vsV3Proxy.getQueryExecutionId(qe)

  def jdbcRelation(jdbcOptions: JDBCOptions, sparkSession: SparkSession): JDBCRelation = {
    // relation is built without any partition info
    val parts = Array.empty[Partition]
    JDBCRelation(parts, jdbcOptions)(sparkSession)
  }

}
