/*
 * Pins down three conversions: how a data source path is normalised, how ordered naming rules pick
 * a strategy for a path, and how Catalyst literals are written as SQL text.
 */
package io.garsalix.sparkcollector.datasources

import io.garsalix.sparkcollector.datasources.naming.{DatasourceNamingStrategy, PathBasedNamingRule}
import io.garsalix.sparkcollector.spark.inputs.filters.SqlLiteralConverter
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.types.IntegerType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DatasourceNamingRulesTest {

  @Test
  def pathsAreSpelledOneWay(): Unit = {
    // One, two or three slashes after "file:", and a trailing slash, all collapse to one spelling.
    Seq("file:/data/in.csv", "file://data/in.csv", "file:///data/in.csv/").foreach { p =>
      assertEquals("file:///data/in.csv", DataSourceConverters.sanitizeDsPath(p))
    }
    assertEquals("hdfs://nn:8020/data", DataSourceConverters.sanitizeDsPath("hdfs://nn:8020/data//"))
    assertEquals("in-memory-data://kpi", DataSourceConverters.sanitizeDsPath("in-memory-data://kpi"))
  }

  @Test
  def firstMatchingRuleChoosesTheNamingStrategy(): Unit = {
    // Only the first rule survives parsing. The entry with no arrow and the one naming Unknown are
    // dropped, as the next assertion shows.
    val rules = PathBasedNamingRule.parseRuleList(Seq("regexp-match:.*/raw/.*->>FullPath", "no rule", "regexp-match:.*->>Unknown"))
    assertEquals(Seq(".*/raw/.*"), rules.map(_.pathMatcher))
    val short = DatasourceNamingStrategy.LastFolderAndFile
    // The path matches the raw rule, so FullPath wins over the passed default and the whole path
    // is kept.
    assertEquals(Some("hdfs://nn/raw/a/b.csv"), DatasourceNamingStrategy.convert(short, "hdfs://nn/raw/a/b.csv", rules))
    // No rule matches, so the default keeps the last folder and file, after the trailing slash is
    // removed.
    assertEquals(Some("dir2/file.csv"), DatasourceNamingStrategy.convert(short, "s3a://bucket/dir1/dir2/file.csv/", rules))
  }

  @Test
  def literalsArePlainSql(): Unit = {
    // A quote inside the string is doubled.
    assertEquals("'it''s'", SqlLiteralConverter.convert(Literal("it's")))
    assertEquals("5", SqlLiteralConverter.convert(Literal(5L)))
    assertEquals("TRUE", SqlLiteralConverter.convert(Literal(true)))
    assertEquals("NULL", SqlLiteralConverter.convert(Literal(null, IntegerType)))
    assertEquals("DATE '2020-01-31'", SqlLiteralConverter.convert(Literal(java.sql.Date.valueOf("2020-01-31"))))
  }
}
