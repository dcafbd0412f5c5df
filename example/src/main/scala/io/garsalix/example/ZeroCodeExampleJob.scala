package io.garsalix.example

import org.apache.spark.sql.SparkSession

/**
 * A job with no collector code, tracked by the zero-code listener as on Databricks:
 * ZeroCodeExampleJob <customers.csv> <orders.parquet> <output dir>. It sets the job properties that Databricks sets on
 * a notebook's jobs; its writes from then on are reported, the one before is not. It ends by returning, without
 * spark.stop(), so that its writes' statistics can still run before Spark stops.
 */
object ZeroCodeExampleJob {
  def main(args: Array[String]): Unit = {
    val Array(customersCsv, ordersParquet, output) = args
    val spark = SparkSession.builder().appName("garsalix-zero-code-example").getOrCreate()
    val customers = spark.read.option("header", "true").option("inferSchema", "true").csv(customersCsv)
    customers.write.mode("overwrite").parquet(s"$output/customers")

    val sc = spark.sparkContext
    sc.setLocalProperty("spark.databricks.notebook.id", "1234")
    sc.setLocalProperty("spark.databricks.notebook.path", "/Users/ada@example.com/orders-etl")
    sc.setLocalProperty("user", "ada@example.com")
    sc.setLocalProperty("spark.databricks.workspaceUrl", "adb-1234.example.net")
    val orders = spark.read.parquet(ordersParquet)
    orders.join(customers, "customer_id").write.mode("overwrite").parquet(s"$output/customer_orders")
    orders.groupBy("customer_id").count().write.mode("overwrite").parquet(s"$output/order_counts")
  }
}
