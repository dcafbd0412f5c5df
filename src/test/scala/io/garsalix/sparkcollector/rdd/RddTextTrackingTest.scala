/*
 * Runs an RDD job through the tracking wrappers: it reads a CSV text file, parses lines into Sale
 * records, filters them and writes text again. It then checks the reported source locations, the
 * two marked schemas and that exactly one lineage is reported.
 */
package io.garsalix.sparkcollector.rdd

import java.nio.file.Files

import io.garsalix.sparkcollector.TrackedSpark
import io.garsalix.sparkcollector.rdd.RDDTrackers.Implicit._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

case class Sale(shop: String, amount: Double)

class RddTextTrackingTest {

  @Test
  def textToTextRddJobReportsLineageWithTheMarkedSchemas(): Unit = {
    val reported = TrackedSpark.run() { (spark, dir) =>
      import spark.implicits._
      // Two rows, of which only south (4.0) passes the amount > 3 filter below.
      Files.write(new java.io.File(dir, "sales.csv").toPath, "north,2.5\nsouth,4.0\n".getBytes)
      val sales = spark.sparkContext.garsalixReadTextFile(s"$dir/sales.csv")
        .map { l => val Array(s, a) = l.split(","); Sale(s, a.toDouble) }.garsalixMarkCsvInputSchema()
      sales.filter(_.amount > 3).garsalixMarkCsvOutputSchema(None, None).map(s => s"${s.shop};${s.amount}").garsalixSaveAsTextFile(s"$dir/big")
    }
    val locations = reported.dataSources.get.map(_.entity.pk.location)
    assertTrue(locations.exists(_.endsWith("/sales.csv")) && locations.exists(_.endsWith("/big")), locations.toString)
    // Both the input and the output marks are derived from Sale, so at least two schemas must list
    // shop then amount.
    assertTrue(reported.schemas.get.map(_.entity.pk.fields.map(_.name)).count(_ == Seq("shop", "amount")) >= 2, reported.schemas.toString)
    assertEquals(1, reported.processLineages.get.size)
  }
}
