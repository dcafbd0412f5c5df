/*
 * Checks that reportAsKPI publishes a DataFrame as an in-memory data source with a KPI format and
 * a logical category, plus stats from its numeric columns.
 */
package io.garsalix.sparkcollector.fakedatastats

import io.garsalix.sparkcollector.GarsalixSparkCollector._
import io.garsalix.sparkcollector.TrackedSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class KpiReportTest {

  @Test
  def kpiReportsItsDatasourceAndTheNumbersOfItsFirstRow(): Unit = {
    val reported = TrackedSpark.run() { (spark, dir) =>
      import spark.implicits._
      Seq((1, 2.5), (2, 3.5)).toDF("id", "amount").write.parquet(s"$dir/sales")
      spark.read.parquet(s"$dir/sales").selectExpr("count(*) as orders", "sum(amount) as revenue", "'eur' as currency")
        .reportAsKPI("revenue", "finance-kpis")
    }
    val kpi = reported.dataSources.get.map(_.entity).find(_.pk.location == "in-memory-data://revenue").get
    assertEquals(("revenue", Some("Business metric (KPI)"), Some(Seq("logical::finance-kpis"))), (kpi.name, kpi.format, kpi.categories))
    // orders is 2 and revenue is 2.5 + 3.5 = 6. The currency string column gives no stat, and
    // distinct collapses repeated reports of the same figures.
    assertEquals(Seq(Map("orders" -> 2d, "revenue" -> 6d)), TrackedSpark.statsOf(reported, "in-memory-data://revenue").distinct)
  }
}
