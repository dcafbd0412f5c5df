/*
 * Plugs a subclass of the default Spark environment provider into the collector by class name. It
 * checks that the user, repository, version, project, process name and runtime environment
 * returned by the subclass are reported and linked from the process run.
 */
package io.garsalix.sparkcollector.system

import caldezo.garsalix.org.apache.commons.configuration.Configuration
import io.garsalix.sparkcollector.TrackedSpark
import io.garsalix.sparkcollector.ingestion.BatchGarsalixEntitiesApiWrapper
import org.apache.spark.sql.RuntimeConfig
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Passes all three constructor arguments through to the parent and only overrides the values it
 * reports.
 */
class TeamEnvironmentProvider(c: Configuration, a: BatchGarsalixEntitiesApiWrapper, s: RuntimeConfig) extends DefaultSparkEnvironmentProvider(c, a, s) {
  override def getUserName = Some("grace")
  override def getRepoName = Some("git://team/repo")
  override def getVersionValue = Some("v7")
  override def getProjectName = Some("team-project")
  override def explicitProcessName = Some("team-job")
  override val getRuntimeEnvironment = Some("staging")
}

class EnvironmentProviderTest {

  @Test
  def configuredProviderSuppliesUserCodeProjectAndRunMetadata(): Unit = {
    // process_name is set as well, yet the expected process is team-job, so the provider's
    // explicit name takes precedence. The job does nothing, so only environment entities are
    // reported.
    val reported = TrackedSpark.run("spark_environment_provider" -> classOf[TeamEnvironmentProvider].getName, "process_name" -> "ignored")((_, _) => ())
    assertEquals(Seq("team-job"), reported.processes.get.map(_.entity.pk.qualifiedName).distinct)
    assertEquals(Seq("grace"), reported.users.get.map(_.entity.pk.name).distinct)
    assertEquals(Seq("git://team/repo"), reported.codeBases.get.map(_.entity.pk.location).distinct)
    assertEquals(Seq("v7"), reported.codeVersions.get.map(_.entity.pk.version).distinct)
    assertEquals(Seq("team-project"), reported.projects.get.map(_.entity.pk.name).distinct)
    val run = reported.processRuns.get.head.entity
    assertEquals(Some("staging"), run.environment)
    assertTrue(run.launchedByUserRef.isDefined && run.executedCodeVersionRef.isDefined && run.projectsRefs.exists(_.size == 1), run.toString)
  }
}
