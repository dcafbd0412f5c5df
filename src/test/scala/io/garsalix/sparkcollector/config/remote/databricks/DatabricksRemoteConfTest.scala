/*
 * Checks how the Databricks remote configuration is merged with a local file. A tracked server
 * answers with ingestion settings keyed by application, and the local conf file supplies the other
 * keys. The Spark session carries the agent host and token that the fetch needs. The fetch is
 * repeated for a second notebook id and again after the token is removed.
 */
package io.garsalix.sparkcollector.config.remote.databricks

import java.io.File
import java.nio.file.Files

import io.garsalix.sparkcollector.TrackedSpark
import org.apache.spark.sql.garsalix.DatabricksMetadata
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DatabricksRemoteConfTest {

  @Test
  def agentConfWithoutPropertiesGivesTheLocalFileWithTheAgentsIngestionUrlAndToken(): Unit = {
    // The response holds a "default" entry and one for the notebook id "nb-ω". nb1 has no entry of
    // its own, so its overrides can only come from "default".
    val server = new TrackedSpark.Server("""{"applications": {"default": {"ingestionUrl": "http://ingest", "ingestionToken": "agent-token"},
      "nb-ω": {"ingestionUrl": "http://ingest-ω", "ingestionToken": "ω-token"}}}""")
    try {
      val local = new File(server.dir, "garsalix.conf")
      Files.write(local.toPath, "process_name=local-process\n".getBytes("UTF-8"))
      val spark = TrackedSpark.session("spark.garsalix.agentApiHost" -> server.url, "spark.garsalix.agentToken" -> TrackedSpark.Token)
      val notebook = Some(DatabricksMetadata("nb1", Some("/Users/ada/etl"), Some("ada")))

      val conf = DatabricksRemoteConf.fetchRemoteOrLocalConf(notebook, spark.conf, local.getPath)
      assertEquals(Some("local-process"), conf.get[String]("process_name"))
      // The project name is the last segment of the notebook path, here "etl".
      assertEquals(Some("etl"), conf.get[String]("project_name"))
      assertEquals(Map("garsalix_ingestion_url" -> "http://ingest", "garsalix_ingestion_token" -> "agent-token"), conf.overridenProperties)
      assertEquals(Some("agent-token"), conf.get[String]("garsalix_ingestion_token"))
      // A notebook id with its own entry gets that entry's URL instead of the default one.
      val other = DatabricksRemoteConf.fetchRemoteOrLocalConf(Some(DatabricksMetadata("nb-ω", None, None)), spark.conf, local.getPath)
      assertEquals(Some("http://ingest-ω"), other.overridenProperties.get("garsalix_ingestion_url"))

      // Without the agent token no remote settings are applied, so nothing is overridden.
      spark.conf.unset("spark.garsalix.agentToken")
      assertEquals(Map.empty, DatabricksRemoteConf.fetchRemoteOrLocalConf(notebook, spark.conf, local.getPath).overridenProperties)
    } finally server.stop()
  }
}
