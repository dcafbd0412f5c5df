/*
 * Runs small tracked Spark jobs and checks the reported lineage. A join is checked for data
 * sources, process name, output schema types, column dependencies and run count. Other tests cover
 * column lineage turned off and writes to a source reported as unresolved. The last covers how
 * naming settings shape data source names and logical categories.
 */
package io.garsalix.sparkcollector.lineage

import io.garsalix.sparkcollector.TrackedSpark
import org.apache.spark.sql.garsalix.FakeInMemSource
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LineageOfWritesTest {

  @Test
  def writeReportsItsInputsOutputSchemasAndColumnLineage(): Unit = {
    val reported = TrackedSpark.run("process_name" -> "orders-job") { (spark, dir) =>
      import spark.implicits._
      // The CSV is written without a header, so the read below gets default column names and toDF
      // renames them.
      Seq((1, "Ada"), (2, "Linus")).toDF("customer_id", "name").write.csv(s"$dir/customers")
      Seq((10, 1, 2.5)).toDF("order_id", "customer_id", "amount").write.parquet(s"$dir/orders")
      val customers = spark.read.csv(s"$dir/customers").toDF("customer_id", "name")
      spark.read.parquet(s"$dir/orders").join(customers, "customer_id")
        .select($"name", $"amount", org.apache.spark.sql.functions.struct($"order_id", $"amount").as("order")).write.parquet(s"$dir/out")
      // An action with no write; the run count below shows it adds no lineage run.
      spark.range(3).count()
    }
    val locations = reported.dataSources.get.map(_.entity.pk.location)
    Seq("customers", "orders", "out").foreach(p => assertTrue(locations.exists(_.endsWith(s"/$p")), s"$p in $locations"))
    assertEquals(Seq("orders-job"), reported.processes.get.map(_.entity.pk.qualifiedName).distinct)
    val outFields = reported.schemas.get.map(_.entity.pk.fields).filter(_.map(_.name) == Seq("name", "amount", "order"))
    assertEquals(Seq("string", "double", "STRUCT { order_id: integer, amount: double }"), outFields.head.map(_.fieldType))
    val deps = reported.processLineages.get.flatMap(_.entity.pk.dataFlow).flatMap(_.columnDataDependencies.getOrElse(Map.empty))
    // amount in the output depends on the orders amount alone.
    assertTrue(deps.exists { case (out, ins) => out == "amount" && ins == Seq("amount") }, deps.toString)
    // One run for each of the three writes.
    assertEquals(3, reported.lineageRuns.get.size)
  }

  @Test
  def disabledColumnLineageLeavesColumnDependenciesOut(): Unit = {
    val reported = TrackedSpark.run("disable_column_lineage" -> true) { (spark, dir) =>
      import spark.implicits._
      Seq((1, "Ada")).toDF("id", "name").write.parquet(s"$dir/in")
      spark.read.parquet(s"$dir/in").select($"name").write.csv(s"$dir/out")
    }
    val flows = reported.processLineages.get.flatMap(_.entity.pk.dataFlow)
    // One flow for each of the two writes.
    assertEquals(2, flows.size)
    assertTrue(flows.forall(f => f.columnDataDependencies.isEmpty && f.columnControlDependencies.isEmpty), flows.toString)
  }

  @Test
  def unresolvedInputAndOutputBecomePlaceholders(): Unit = {
    val reported = TrackedSpark.run("process_name" -> "p") { (spark, _) =>
      import spark.implicits._
      // The assertions below expect both sides of this write to be reported as unresolved
      // placeholders named after the process.
      Seq((1, "Ada")).toDF("id", "name").write.format(classOf[FakeInMemSource].getName).mode("append").save()
    }
    assertEquals(Seq("Generate `schema::p::unknown-ouput` from `schema::p::unknown-input`"), reported.processLineages.get.map(_.entity.name))
    val formats = reported.dataSources.get.map(ds => ds.entity.pk.location -> ds.entity.format).toMap
    assertEquals(Map("in-memory-data://p::unknown-input" -> Some("unresolved Spark input"), "in-memory-data://p::unknown-ouput" -> Some("unresolved Spark ouput")), formats)
  }

  @Test
  def namingSettingsShapeNamesAndLogicalCategories(): Unit = {
    val reported = TrackedSpark.run("data_source_naming_strategy" -> "FullPath", "logical_data_source_naming_strategy" -> "LastFolderAndFile",
      "logical_data_source_naming_strategy_rules" -> "regexp-match:.*/raw/.*->>FullPath") { (spark, dir) =>
      import spark.implicits._
      Seq((1, "Ada")).toDF("id", "name").write.parquet(s"$dir/raw/in")
      spark.read.parquet(s"$dir/raw/in").write.csv(s"$dir/clean/out")
    }
    // With FullPath, each file data source is named by its full location.
    val files = reported.dataSources.get.map(_.entity).filter(_.pk.location.startsWith("file:"))
    assertTrue(files.forall(ds => ds.name == ds.pk.location), files.toString)
    val categories = files.map(ds => ds.pk.location.split('/').last -> ds.categories.get).toMap
    // raw/in matches the rule, so its logical category keeps the full path. clean/out gets only
    // its last folder and file.
    assertEquals(Map("in" -> Seq(s"logical::${files.find(_.pk.location.endsWith("/in")).get.pk.location}"), "out" -> Seq("logical::clean/out")), categories)
  }
}
