/*
 * Feeds a hand-written EXPLAIN JSON plan to the parser. It checks for one entry per
 * schema-qualified table, holding the column names its scans output without their alias prefixes,
 * merged across scans of the same table.
 */
package io.garsalix.sparkcollector.sparkplugins.jdbc

import org.apache.spark.sql.garsalix.sparkplugins.jdbc.{AllColumns, SomeColumns}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GarsalixPostgresExplainParserTest {

  // The shape of PostgreSQL's EXPLAIN (FORMAT JSON, VERBOSE) for a join of two tables, one of them read twice.
  private val explain =
    """[{"Plan": {"Node Type": "Hash Join", "Output": ["o.id", "c.name"],
      |  "Plans": [
      |    {"Node Type": "Seq Scan", "Relation Name": "orders", "Schema": "public", "Alias": "o", "Output": ["o.id", "o.customer_id"]},
      |    {"Node Type": "Hash", "Plans": [
      |      {"Node Type": "Seq Scan", "Relation Name": "customers", "Schema": "public", "Alias": "c", "Output": ["c.id", "c.name"]},
      |      {"Node Type": "Seq Scan", "Relation Name": "customers", "Schema": "public", "Alias": "c2", "Output": ["c2.city"]}]},
      |    {"Node Type": "Function Scan", "Relation Name": "audit", "Schema": "public"}]}}]""".stripMargin

  @Test
  def eachTableOnceWithTheColumnsItsScansRead(): Unit = {
    val tables = GarsalixPostgresExplainParser.parseExplain(explain).toMap
    assertEquals(Set("public.orders", "public.customers", "public.audit"), tables.keySet)
    assertEquals(SomeColumns(Set("id", "customer_id")), tables("public.orders"))
    // customers is scanned as c (id, name) and as c2 (city); after removing the aliases the two
    // sets are unioned into id, name, city.
    assertEquals(SomeColumns(Set("id", "name", "city")), tables("public.customers"))
    // The audit node has no Output list, so the parser reports all of its columns instead of a
    // set.
    assertEquals(AllColumns, tables("public.audit"))
  }
}
