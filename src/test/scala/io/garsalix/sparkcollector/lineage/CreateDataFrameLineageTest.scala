/*
 * Registers a described input for a tag, tags a DataFrame with it and writes it. It then checks
 * that the written output is given that input, with its format and schema.
 */
package io.garsalix.sparkcollector.lineage

import io.garsalix.sparkcollector.TrackedSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class CreateDataFrameLineageTest {

  @Test
  def writeOfTaggedDataFrameReportsTheRegisteredInputs(): Unit = {
    val reported = TrackedSpark.run() { (spark, dir) =>
      import spark.implicits._
      val input = SimpleInputDsSchema(s"$dir/frame.csv", "csv", Map("id" -> "integer", "name" -> "string", "n" -> "long").asJava)
      // The tag "42" links the registered input to the DataFrame tagged below, so both calls must
      // use the same value.
      CreateDataFrameLineage.registerLineage(spark, "42", Seq(input).asJava)
      CreateDataFrameLineage.dataframeWithLineageTag(Seq((1, "Ada", 2L)).toDF("id", "name", "n"), "42").write.parquet(s"$dir/out")
    }
    val input = reported.dataSources.get.map(_.entity).find(_.pk.location.endsWith("/frame.csv")).get
    assertEquals(Some("csv"), input.format)
    // The schema entity is named "schema::" followed by the data source name.
    val fields = reported.schemas.get.map(_.entity).find(_.name == s"schema::${input.name}").get.pk.fields
    assertEquals(Set("id" -> "integer", "name" -> "string", "n" -> "long"), fields.map(f => f.name -> f.fieldType).toSet)
    val lineages = reported.processLineages.get.map(_.entity.name)
    // The lineage name shows the output generated from the registered CSV.
    assertTrue(lineages.exists(_.matches("Generate `schema::.*/out` from `schema::.*/frame.csv`")), lineages.toString)
  }
}
