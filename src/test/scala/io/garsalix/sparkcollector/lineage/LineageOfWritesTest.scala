package io.garsalix.sparkcollector.lineage

import io.garsalix.sparkcollector.TrackedSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LineageOfWritesTest {

  @Test
  def writeReportsItsInputsOutputSchemasAndColumnLineage(): Unit = {
    val reported = TrackedSpark.run("process_name" -> "orders-job") { (spark, dir) =>
      import spark.implicits._
      Seq((1, "Ada"), (2, "Linus")).toDF("customer_id", "name").write.csv(s"$dir/customers")
      Seq((10, 1, 2.5)).toDF("order_id", "customer_id", "amount").write.parquet(s"$dir/orders")
      val customers = spark.read.csv(s"$dir/customers").toDF("customer_id", "name")
      spark.read.parquet(s"$dir/orders").join(customers, "customer_id").select($"name", $"amount").write.parquet(s"$dir/out")
      spark.range(3).count()
    }
    val locations = reported.dataSources.get.map(_.entity.pk.location)
    Seq("customers", "orders", "out").foreach(p => assertTrue(locations.exists(_.endsWith(s"/$p")), s"$p in $locations"))
    assertEquals(Seq("orders-job"), reported.processes.get.map(_.entity.pk.qualifiedName).distinct)
    val outFields = reported.schemas.get.map(_.entity.pk.fields).filter(_.map(_.name) == Seq("name", "amount"))
    assertEquals(Seq("string", "double"), outFields.head.map(_.fieldType))
    val deps = reported.processLineages.get.flatMap(_.entity.pk.dataFlow).flatMap(_.columnDataDependencies.getOrElse(Map.empty))
    assertTrue(deps.exists { case (out, ins) => out == "amount" && ins == Seq("amount") }, deps.toString)
    assertEquals(3, reported.lineageRuns.get.size)
  }
}
