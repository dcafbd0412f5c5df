/*
 * Runs a JDBC join of two PostgreSQL tables through tracked Spark. It checks that each table is
 * reported as its own data source, located at the URL plus the schema-qualified name, with a
 * schema of only the columns the query touches and their Spark types.
 */
package io.garsalix.sparkcollector.sparkplugins.jdbc

import java.sql.DriverManager

import io.garsalix.sparkcollector.TrackedSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** The test database: GARSALIX_TEST_PG_URL, GARSALIX_TEST_PG_USER, GARSALIX_TEST_PG_PASSWORD (set by .ci/run); tests skip without it. */
object TestPostgres {
  /**
   * assumeTrue aborts the calling test as skipped rather than failed when the variable is unset;
   * since this is lazy, that happens when a test first reads url.
   */
  lazy val url: String = { assumeTrue(sys.env.contains("GARSALIX_TEST_PG_URL"), "GARSALIX_TEST_PG_URL not set"); sys.env("GARSALIX_TEST_PG_URL") }
  lazy val user: String = sys.env.getOrElse("GARSALIX_TEST_PG_USER", "")
  lazy val password: String = sys.env.getOrElse("GARSALIX_TEST_PG_PASSWORD", "")

  def execute(statements: String*): Unit = {
    val conn = DriverManager.getConnection(url, user, password)
    // A new Statement is created for each SQL string, and the connection is closed even if one
    // fails; statements after a failing one are not run.
    try statements.foreach(conn.createStatement().execute) finally conn.close()
  }
}

class PostgresInputsViaExplainTest {
  import TestPostgres._

  @Test
  def jdbcJoinQueryReportsEachTableWithTheColumnsExplainNames(): Unit = {
    // Recreates both tables from scratch so rows or columns left from an earlier run cannot change
    // what is reported.
    execute("DROP TABLE IF EXISTS pg_orders, pg_customers",
      "CREATE TABLE pg_customers (id int, name text, city text)",
      "CREATE TABLE pg_orders (id int, customer_id int, amount numeric(10,2))",
      "INSERT INTO pg_customers VALUES (1, 'Ada', 'London')", "INSERT INTO pg_orders VALUES (10, 1, 2.50)")

    val reported = TrackedSpark.run() { (spark, dir) =>
      spark.read.format("jdbc").option("url", url).option("user", user).option("password", password)
        .option("query", "SELECT c.name, o.amount FROM pg_orders o JOIN pg_customers c ON c.id = o.customer_id")
        .load().write.parquet(s"$dir/out")
    }
    // Looks up the data source GUID at the location and collects the name and type of every field
    // in schemas that reference it; an unknown location gives an empty map.
    def fieldsAt(location: String) = {
      val guid = reported.dataSources.get.find(_.entity.pk.location == location).map(_.entity.pk.guid)
      reported.schemas.get.map(_.entity.pk).filter(s => guid.isDefined && s.dataSourceRef.byGUID == guid).flatMap(_.fields)
        .map(f => f.name -> f.fieldType).toMap
    }
    // customers also has city, but the query never reads it, so only id (used in the join) and
    // name are expected; for orders, id is left out the same way.
    assertEquals(Map("id" -> "integer", "name" -> "string"), fieldsAt(s"$url:public.pg_customers"))
    assertEquals(Map("customer_id" -> "integer", "amount" -> "decimal(10,2)"), fieldsAt(s"$url:public.pg_orders"))
  }
}
