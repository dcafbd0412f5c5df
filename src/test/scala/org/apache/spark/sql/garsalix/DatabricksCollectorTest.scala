/*
 * Installs a Databricks runtime with a notebook path and user and starts a local ingestion server.
 * It checks that a write tracked through the Databricks entry point reports the notebook path as
 * process name and code location, the runtime's user, and one lineage run.
 */
package org.apache.spark.sql.garsalix

import java.io.File
import java.nio.file.Files

import io.garsalix.sparkcollector.TrackedSpark
import io.garsalix.sparkcollector.environments.DatabricksCollector
import io.garsalix.standin.databricks.DatabricksRuntimeStandin
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DatabricksCollectorTest {

  @Test
  def trackReportsWritesUnderTheNotebookPathAndUserFromDbutils(): Unit = {
    DatabricksRuntimeStandin.install("/Users/ada/etl", "ada")
    val server = new TrackedSpark.Server("{}")
    try {
      val conf = new File(server.dir, "garsalix.conf")
      // The conf file points ingestion at the local server with its token; remote configuration is
      // turned off in the track call.
      Files.write(conf.toPath, s"garsalix_ingestion_url=${server.url}\ngarsalix_ingestion_token=${TrackedSpark.Token}\n".getBytes("UTF-8"))
      val spark = TrackedSpark.session()
      DatabricksCollector.track(spark, conf.getPath, "remote_conf_enabled" -> false)
      spark.range(3).write.parquet(s"${server.dir}/out")

      val reported = server.reported()
      assertEquals(Seq("/Users/ada/etl"), reported.processes.get.map(_.entity.pk.qualifiedName).distinct)
      assertEquals(Seq("/Users/ada/etl"), reported.codeBases.get.map(_.entity.pk.location).distinct)
      assertEquals(Seq("ada"), reported.users.get.map(_.entity.pk.name).distinct)
      assertEquals(1, reported.lineageRuns.get.size)
    } finally server.stop()
  }
}
