/*
 * Works out which database tables and columns a Spark JDBC relation reads, as pairs of a
 * "uri:table" name and Spark attributes. For PostgreSQL URLs it runs EXPLAIN (FORMAT JSON,
 * VERBOSE) on the user query, or on SELECT * from the table, and parses the plan into tables and
 * column sets. It then queries each table's schema and keeps only the columns the plan named.
 * Schema queries are capped per SQL and across the JVM by a shared atomic counter, and past a cap
 * columns come back as BinaryType. Other URLs, and a failed EXPLAIN, use the relation's own Spark
 * schema.
 */
package org.apache.spark.sql.garsalix.sparkplugins.jdbc

import java.sql.{Connection, PreparedStatement, ResultSet}
import java.util.Properties
import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.sparkplugins.jdbc.GarsalixPostgresExplainParser
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.execution.datasources.jdbc.{JDBCOptions, JDBCRelation}
import org.apache.spark.sql.jdbc.JdbcDialects
import org.apache.spark.sql.types.BinaryType

import scala.util.Try

/**
 * Column set named by the EXPLAIN parser: AllColumns matches every name, and SomeColumns matches
 * exact names, so callers lowercase it before comparing names case-insensitively.
 */
sealed trait ExtractedJdbcColumns {
  def toLowerCase: ExtractedJdbcColumns
  def contains(columnName: String): Boolean
  def toColumnNames: Seq[String]
}
object AllColumns extends ExtractedJdbcColumns {
  override def toLowerCase: ExtractedJdbcColumns = this
  override def contains(columnName: String): Boolean = true
  /**
   * With AllColumns the fallback schema is a single column literally named "unknown".
   */
  override def toColumnNames: Seq[String] = Seq("unknown")
}
final case class SomeColumns(cols: Set[String]) extends ExtractedJdbcColumns {
  override def toLowerCase: ExtractedJdbcColumns = new SomeColumns(cols.map(_.toLowerCase))
  override def contains(columnName: String): Boolean = cols.contains(columnName)
  override def toColumnNames: Seq[String] = cols.toSeq
}

object JDBCRelationInputsExtractor extends GarsalixLogging {

  /**
   * When true, every relation and EXPLAIN result is appended to the two debug lists below.
   */
  var DEBUG: Boolean = false

  // limits on the number of JDBC schema queries
  var MAX_SCHEMA_QUERIES_PER_SQL: Int = 5
  var MAX_SCHEMA_QUERIES_TOTAL: Int = 50
  /**
   * Counts schema queries started in this JVM, whatever their outcome; nothing here resets it.
   */
  val currentTotalSchemaQueryCount: AtomicReference[Int] = new AtomicReference[Int](0)

  val jdbcExplainResults: AtomicReference[Seq[String]] = new AtomicReference[Seq[String]](Nil)
  val jdbcRelationsDebug: AtomicReference[Seq[JDBCRelation]] = new AtomicReference[Seq[JDBCRelation]](Nil)

  /**
   * Substring test, so the prefix may appear anywhere in the URL.
   */
  def isPostgresUri(uri: String): Boolean = {
    // jdbc:postgresql://host:port/database
    uri.contains("jdbc:postgresql://")
  }

  def maybeExtractJdbcQuery(jdbcProps: Properties): Option[String] = {
    // Try plus Option turns both a thrown exception and a missing (null) property into None.
    Try(Option(jdbcProps.getProperty(JDBCOptions.JDBC_QUERY_STRING))).toOption.flatten
  }

  def maybeExtractJdbcTable(jdbcProps: Properties): Option[String] =
    Try(Option(jdbcProps.getProperty(JDBCOptions.JDBC_TABLE_NAME))).toOption.flatten

  def findJdbcRelationInputPathsAndSchemas(jdbcRelation: JDBCRelation): Seq[(String, Seq[AttributeReference])] = {
    val jdbcOptions = jdbcRelation.jdbcOptions
    val jdbcProps: Properties = jdbcOptions.asProperties
    val uri = jdbcOptions.url

    val maybeUserProvQuery = maybeExtractJdbcQuery(jdbcProps)

    if (DEBUG)
      jdbcRelationsDebug.atomicallyUpdate(_ ++ List(jdbcRelation))

    // A user query wins over a table name; table "public.users" becomes "SELECT * FROM
    // public.users".
    val queryToExplain: Option[String] = maybeUserProvQuery.orElse {
      maybeExtractJdbcTable(jdbcProps).map(tableName => s"SELECT * FROM $tableName")
    }

    val resultFromExplain = queryToExplain.flatMap { originalQuery =>
      if(isPostgresUri(uri))
        // Rethrowing inside recover leaves a Failure, so an EXPLAIN error is logged, becomes None,
        // and the fallback below is used.
        Try(postgresInputsViaExplainQuery(jdbcOptions, originalQuery)).recover{
          case t: Throwable =>
            logError(s"postgresql processing via EXPLAIN query failed", t)
            throw t
        }.toOption
      else
        None
    }

    // Also reached when neither a query nor a table option is set.
    resultFromExplain.orElse {
      fallbackForUnsupportedJdbc(jdbcRelation, jdbcProps, uri)
    }.toSeq.flatten
  }

  private def fallbackForUnsupportedJdbc(jdbcRelation: JDBCRelation,
                                         jdbcProps: Properties, uri: String): Option[Seq[(String, Seq[AttributeReference])]]={
    // fallback:
    val tableOrQuery = maybeExtractJdbcTable(jdbcProps).map("jdbc table:" + _)
      .orElse(maybeExtractJdbcQuery(jdbcProps).map("jdbc query:" + _))
      .getOrElse("unknown-jdbc-relation")

    Some(Seq((uri + ":" + tableOrQuery, jdbcRelation.schema.toAttributes)))
  }

  private def postgresInputsViaExplainQuery(jdbcOptions: JDBCOptions,
                                            originalQuery: String) = {
    val dialect = JdbcDialects.get(jdbcOptions.url)
    val uri = jdbcOptions.url

    val explainQueryResponseStr = pgExecuteExplainQuery(s"EXPLAIN  (FORMAT JSON, VERBOSE)  $originalQuery", jdbcOptions)
    if (DEBUG)
      jdbcExplainResults.atomicallyUpdate(_ ++ explainQueryResponseStr)

    // Each EXPLAIN row is parsed into (schemaAndTable, columns) pairs, one per table referenced.
    val r = explainQueryResponseStr.toSeq.flatMap(explainResult => GarsalixPostgresExplainParser.parseExplain(explainResult))

    logInfo(s"extracted from SQL EXPLAIN: $r")

    r.zipWithIndex.map { case ((schemaAndTable, maybeExtractedColumns), idx) =>
      logInfo(s"EXPLAIN TABLE $schemaAndTable returned columns $maybeExtractedColumns")
      // With the limit at 5, tables at indexes 0 to 4 may be queried and the sixth onward get the
      // fallback; a queried table can still hit the total limit.
      val sparkStyleSchema = if (idx < MAX_SCHEMA_QUERIES_PER_SQL) {
        fetchJdbcTableSchema(jdbcOptions, dialect, schemaAndTable, maybeExtractedColumns)
      } else {
        logInfo(s"Returning fallback schema for JDBC TABLE $schemaAndTable, because the limit of Jdbc table schema queries for this SQL" +
          s" was reached, MAX_SCHEMA_QUERIES_PER_SQL=$MAX_SCHEMA_QUERIES_PER_SQL.")
        getFallbackSchema(maybeExtractedColumns)
      }
      (uri + ":" + schemaAndTable, sparkStyleSchema)
    }
  }

  private def fetchJdbcTableSchema(options: JDBCOptions, dialect: org.apache.spark.sql.jdbc.JdbcDialect, schemaAndTable: String, maybeExtractedColumns: ExtractedJdbcColumns) = {
    // The total count is shared by every relation in this JVM. Once it reaches
    // MAX_SCHEMA_QUERIES_TOTAL, every later table gets the fallback schema. The count goes up, in
    // one step with the check, before the query runs, so failed schema queries also use up the
    // total budget.
    if (currentTotalSchemaQueryCount.atomicallyUpdate(_ + 1) > MAX_SCHEMA_QUERIES_TOTAL) {
      logInfo(s"Returning fallback schema for JDBC TABLE $schemaAndTable, because the total limit of allowed Jdbc schema queries was reached," +
        s" MAX_SCHEMA_QUERIES_TOTAL=$MAX_SCHEMA_QUERIES_TOTAL.")
      getFallbackSchema(maybeExtractedColumns)
    } else {
      logInfo(s"Querying schema for JDBC TABLE $schemaAndTable")
      // Lowercasing both the extracted names and the attribute names makes the filter
      // case-insensitive; AllColumns keeps every attribute.
      val maybeColumnsLower = maybeExtractedColumns.toLowerCase
      val t = Try {
        SparkVersionJdbcProxy
          .getQueryOutputSchema(dialect.getSchemaQuery(schemaAndTable), options, dialect)
          .toAttributes
      }
      t.failed.foreach { err =>
        log.warn(s"failed querying schema for jdbc table $schemaAndTable", err)
      }
      val sparkStyleSchema =
        // With SomeColumns(Set("ID")) and a schema of id and name, only id is kept.
        t.map(_.filter(attr => maybeColumnsLower.contains(attr.name.toLowerCase)))
          .getOrElse(
            // if parsing query output fails... return columns with unknown types
            getFallbackSchema(maybeExtractedColumns)
          )
      logInfo(s"Extracted schema for JDBC TABLE $schemaAndTable")
      sparkStyleSchema
    }
  }

  /**
   * Real types are unknown here, so every named column is typed BinaryType.
   */
  private def getFallbackSchema(maybeExtractedColumns: ExtractedJdbcColumns) = {
    maybeExtractedColumns.toColumnNames.map { columnName =>
      AttributeReference(columnName, BinaryType)()
    }
  }

  /**
   * Collects the first column of every result row as a string; the nested finally blocks close the
   * result set, statement and connection in that order even if a step throws.
   */
  def pgExecuteExplainQuery(query: String, options: JDBCOptions): Seq[String] = {
    var res: Seq[String] = Nil
    val conn: Connection = SparkVersionJdbcProxy.createConnection(options)
    try {
      val statement: PreparedStatement = conn.prepareStatement(query)
      try {
        // Uses the timeout from the relation's JDBC options.
        statement.setQueryTimeout(options.queryTimeout)
        val rs: ResultSet = statement.executeQuery()
        try {
          while (rs.next()) {
            res = res ++ List(rs.getString(1))
          }
        } finally {
          rs.close()
        }
      } finally {
        statement.close()
      }
    } finally {
      conn.close()
    }
    res
  }

}
