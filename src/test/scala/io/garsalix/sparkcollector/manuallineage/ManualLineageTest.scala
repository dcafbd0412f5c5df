/*
 * Checks that the two manual lineage reporters register their input and output data sources with
 * formats, and record a process lineage named after each pair. Both run inside a tracked Spark
 * session, and the reported batch is inspected after the run.
 */
package io.garsalix.sparkcollector.manuallineage

import io.garsalix.dam.model.FieldDef
import io.garsalix.sparkcollector.TrackedSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ManualLineageTest {

  @Test
  def copiesAreReportedWithColumnsMatchedByName(): Unit = {
    val reported = TrackedSpark.run() { (spark, dir) =>
      import spark.implicits._
      val fields = Seq(FieldDef("id", "integer", nullable = true), FieldDef("Name", "string", nullable = true))
      // The output fields arrive reversed and lowercased ("name", "id"), so columns must be paired
      // by name ignoring case, not by position. Here output name maps to input Name and id maps to
      // id.
      ManualLineage.reportSimpleCopy(s"$dir/src.csv", Some("csv"), s"$dir/dst", Some("parquet"), spark, fields, fields.reverse.map(f => f.copy(name = f.name.toLowerCase)))
      ManualLineage.reportCreateDataFrameAsCopy(s"$dir/frame.pkl", s"$dir/mem", Seq((1, "Ada")).toDF("id", "name"))
    }
    val formats = reported.dataSources.get.map(ds => ds.entity.pk.location.split('/').last -> ds.entity.format).toMap
    // The simple copy keeps the formats it was given. For the frame report, the input format comes
    // from the .pkl extension and the output is labelled spark.createDataFrame.
    assertEquals(Map("src.csv" -> Some("csv"), "dst" -> Some("parquet"), "frame.pkl" -> Some("pkl"), "mem" -> Some("spark.createDataFrame")), formats)
    val lineages = reported.processLineages.get.map(_.entity)
    val copy = lineages.find(_.name.matches("Generate `schema::.*/dst` from `schema::.*/src.csv`")).get
    assertEquals(Some(Map("id" -> Seq("id"), "name" -> Seq("Name"))), copy.pk.dataFlow.head.columnDataDependencies)
    assertTrue(lineages.exists(_.name.matches("Generate `schema::.*/mem` from `schema::.*/frame.pkl`")), lineages.toString)
  }
}
