/*
 * Registers the zero-code listener on a session pointed at a local agent API. It checks that only
 * writes made after the notebook local properties are set get reported, under the notebook's name,
 * project, path and user. The ingestion settings used are the ones the server hands out for that
 * notebook id.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.sparkcollector.TrackedSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GarsalixZeroCodeListenerTest {

  @Test
  def writesFromTheNotebookPropertiesOnAreReportedUnderTheNotebookWithTheAgentConf(): Unit = {
    val server = new TrackedSpark.Server("{}")
    try {
      // The agent configuration for notebook nb1 names the same server and token as the ingestion
      // target.
      server.answer(s"""{"applications": {"nb1": {"ingestionUrl": "${server.url}", "ingestionToken": "${TrackedSpark.Token}"}}}""")
      val listener = classOf[GarsalixZeroCodeListener].getName
      val spark = TrackedSpark.session("spark.extraListeners" -> listener, "spark.sql.queryExecutionListeners" -> listener,
        "spark.garsalix.agentApiHost" -> server.url, "spark.garsalix.agentToken" -> TrackedSpark.Token)
      // Written before any notebook property is set, so it must not be among the reported file
      // locations.
      spark.range(3).write.parquet(s"${server.dir}/before")
      Seq("spark.databricks.notebook.id" -> "nb1", "spark.databricks.notebook.path" -> "/Users/ada/etl", "user" -> "ada")
        .foreach { case (k, v) => spark.sparkContext.setLocalProperty(k, v) }
      spark.range(5).write.parquet(s"${server.dir}/first")
      spark.range(7).write.parquet(s"${server.dir}/second")

      val reported = server.reported()
      // Keeps only file: locations, then their last path segment.
      val written = reported.dataSources.get.map(_.entity.pk.location).filter(_.startsWith("file:")).map(_.split('/').last)
      assertEquals(Set("first", "second"), written.toSet)
      // Process and project take the last segment of the notebook path, while the code base keeps
      // the full path.
      assertEquals(Seq("etl"), reported.processes.get.map(_.entity.pk.qualifiedName).distinct)
      assertEquals(Seq("etl"), reported.projects.get.map(_.entity.pk.name).distinct)
      assertEquals(Seq("/Users/ada/etl"), reported.codeBases.get.map(_.entity.pk.location).distinct)
      assertEquals(Seq("ada"), reported.users.get.map(_.entity.pk.name).distinct)
    } finally server.stop()
  }
}
