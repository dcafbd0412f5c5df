/*
 * Reads a table through the Redshift connector's format name, writes it to parquet, and checks the
 * input is reported at the JDBC URL plus table name with that table's columns in order.
 */
package io.garsalix.sparkcollector.sparkplugins.redshift

import io.garsalix.sparkcollector.TrackedSpark
import io.garsalix.sparkcollector.sparkplugins.jdbc.TestPostgres._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The Redshift connector stand-in (stubs/redshift) reads the test PostgreSQL database over JDBC. */
class RedshiftInputTest {

  @Test
  def redshiftReadIsReportedAsItsJdbcUrlAndTable(): Unit = {
    execute("DROP TABLE IF EXISTS rs_sales", "CREATE TABLE rs_sales (shop text, amount int)", "INSERT INTO rs_sales VALUES ('north', 3)")
    val reported = TrackedSpark.run() { (spark, dir) =>
      spark.read.format("io.github.spark_redshift_community.spark.redshift").option("url", url)
        .option("user", user).option("password", password).option("dbtable", "rs_sales").load().write.parquet(s"$dir/out")
    }
    // The location is the url option and the dbtable value joined by a colon, with no schema
    // prefix, unlike the plain JDBC read that reports public.pg_customers.
    val input = reported.dataSources.get.map(_.entity.pk).find(_.location == s"$url:rs_sales")
    assertTrue(input.isDefined, reported.dataSources.toString)
    val fields = reported.schemas.get.map(_.entity.pk).filter(_.dataSourceRef.byGUID.contains(input.get.guid)).flatMap(_.fields)
    assertEquals(Seq("shop", "amount"), fields.map(_.name))
  }
}
