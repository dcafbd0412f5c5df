// Stands in for the spark-redshift community connector (io.github.spark-redshift-community), which is not served for
// Spark 3.4: a relation of the connector's class name, with the fields a lineage reader looks at (params.jdbcUrl,
// tableNameOrSubquery), reading the table or query over plain JDBC instead of unloading it through S3.
package io.github.spark_redshift_community.spark.redshift

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.sources.{BaseRelation, RelationProvider, TableScan}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Row, SQLContext}

case class Parameters(parameters: Map[String, String]) {
  def jdbcUrl: String = parameters("url")
}

class DefaultSource extends RelationProvider {
  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation =
    RedshiftRelation(Parameters(parameters))(sqlContext)
}

case class RedshiftRelation(params: Parameters)(@transient val sqlContext: SQLContext) extends BaseRelation with TableScan {
  private val tableNameOrSubquery: String =
    params.parameters.get("query").map(q => s"($q) AS query").getOrElse(params.parameters("dbtable"))

  @transient private lazy val jdbc: DataFrame = sqlContext.read.format("jdbc")
    .options(params.parameters - "query" + ("dbtable" -> tableNameOrSubquery)).load()

  override def schema: StructType = jdbc.schema

  override def buildScan(): RDD[Row] = jdbc.rdd
}
