/*
 * Opens JDBC connections and resolves a query's output schema through Spark's dialect-aware JDBC
 * internals.
 */
package org.apache.spark.sql.garsalix.sparkplugins.jdbc

import org.apache.spark.sql.execution.datasources.jdbc.{JDBCOptions, JDBCRDD}
import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcDialects}
import org.apache.spark.sql.types.StructType

object SparkVersionJdbcProxy {

  def createConnection(options: JDBCOptions) = {
    val dialect = JdbcDialects.get(options.url)
    // The dialect's factory takes a partition id; -1 is passed, and a new connection opens on each
    // call.
    dialect.createConnectionFactory(options)(-1)
  }

  def getQueryOutputSchema(query: String, options: JDBCOptions, dialect: JdbcDialect): StructType = {
    JDBCRDD.getQueryOutputSchema(query, options, dialect)
  }

}
