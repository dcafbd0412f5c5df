package io.garsalix.example

import io.garsalix.sparkcollector.GarsalixSparkCollector._
import org.apache.spark.sql.SparkSession

/**
 * The user's part of a tracked Spark job: ExampleJob <customers.csv> <orders.parquet> <output dir> [setting=value ...]
 * The ingestion URL, token and other settings come from the arguments, -D or KSU_* environment variables.
 * It ends by returning, without spark.stop(), so that its write's statistics can still run before Spark stops.
 */
object ExampleJob {
  def main(args: Array[String]): Unit = {
    val Array(customersCsv, ordersParquet, output) = args.take(3)
    val settings = args.drop(3).map(_.split("=", 2)).map(kv => kv(0) -> kv(1))
    val spark = SparkSession.builder().appName("garsalix-example").getOrCreate()
    spark.track()(settings: _*)

    val customers = spark.read.option("header", "true").option("inferSchema", "true").csv(customersCsv)
    val orders = spark.read.parquet(ordersParquet)
    orders.join(customers, "customer_id").write.mode("overwrite").parquet(output)
  }
}
