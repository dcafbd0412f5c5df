/*
 * Writes a Parquet directory, reads it back and reports it twice, as a named path datasource and
 * as a JDBC table. It then checks the names, locations, logical categories, lineage names and
 * lineage runs that reached the server.
 */
package io.garsalix.sparkcollector

import io.garsalix.sparkcollector.GarsalixSparkCollector._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ReportAsDatasourceTest {

  @Test
  def dataFrameIsReportedOnceAsTheGivenDatasourceWithItsNames(): Unit = {
    val reported = TrackedSpark.run() { (spark, dir) =>
      import spark.implicits._
      Seq((1, "Ada")).toDF("id", "name").write.parquet(s"$dir/in")
      spark.read.parquet(s"$dir/in").reportAsGarsalixDatasource(s"$dir/virtual", customName = Some("virt"), logicalDatasource = Some("lds-virt"))
        .reportAsGarsalixJdbcDatasource("postgres", "public", "t", Some("db"), Some("pg"), Some("lds-pg"))
    }
    // Datasources are keyed by their reported name, so the custom names given above must come
    // through.
    val byName = reported.dataSources.get.map(_.entity).map(ds => ds.name -> ds).toMap
    assertTrue(byName("virt").pk.location.endsWith("/virtual"), byName("virt").toString)
    // The logical datasource name comes back prefixed with "logical::".
    assertEquals(Some(Seq("logical::lds-virt")), byName("virt").categories)
    // The JDBC location combines type, database, schema and table as "postgres: db.public.t".
    assertEquals("postgres: db.public.t", byName("pg").pk.location)
    assertEquals(Some(Seq("logical::lds-pg")), byName("pg").categories)
    val lineages = reported.processLineages.get.map(_.entity.name)
    // Each reported datasource must have a lineage generated from the schema of the input path.
    Seq("virt", "pg").foreach(n => assertTrue(lineages.exists(_.matches(s"Generate `schema::$n` from `schema::.*/in`")), lineages.toString))
    // Three lineage runs in all are expected.
    assertEquals(3, reported.lineageRuns.get.size)
  }
}
