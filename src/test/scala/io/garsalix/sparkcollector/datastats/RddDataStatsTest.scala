/*
 * Compares stats computed through RDDs with those a DataFrame would give. An RDD of Sale records
 * is marked with a CSV output schema and saved as text. A Parquet file is read back as an input
 * with RDD input stats. The offline store file shows how stats are split into ingestion batches. A
 * second test calls the multi-path stats computation directly.
 */
package io.garsalix.sparkcollector.datastats

import java.io.File

import io.garsalix.sparkcollector.TrackedSpark
import io.garsalix.sparkcollector.TrackedSpark.statsOf
import io.garsalix.sparkcollector.ingestion.offlinefile.OfflineIngestionFile
import io.garsalix.sparkcollector.rdd.RDDTrackers.Implicit._
import io.garsalix.sparkcollector.rdd.{RDDFastMultiStats, RddDatasourceType, RddField}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.reflect.ClassTag

/**
 * Rows of the RDD written as CSV; its two fields become the stat columns id and amount.
 */
case class Sale(id: Int, amount: Double)

class RddDataStatsTest {

  @Test
  def rddVariantsGiveTheDataFrameFiguresInBatchesOfTheConfiguredSize(): Unit = {
    var store: File = null
    val reported = TrackedSpark.run("compute_stats" -> true, "compute_output_stats" -> true, "remote_conf_enabled" -> false,
      "input_stats_via_rdd" -> true, "output_stats_compute_via_fast_rdd" -> true, "stats_ingestion_batch_size" -> 1) { (spark, dir) =>
      import spark.implicits._
      store = new File(dir, "store.jsonl")
      val sales = spark.sparkContext.parallelize(Seq(Sale(1, 2.5), Sale(2, 3.5), Sale(4, 1.0)))
      // The schema marker gets each row's values as an array in field order, plus a name and class
      // tag per field. These let the text output be given numeric column stats.
      sales.garsalixMarkCsvOutputSchema(Some(sales.map(s => Array[Any](s.id, s.amount))), Some(Seq(RddField("id", ClassTag.Int), RddField("amount", ClassTag.Double))))
        .map(s => s"${s.id},${s.amount}").garsalixSaveAsTextFile(s"$dir/sales")
      Seq((1, "a"), (2, null)).toDF("id", "name").write.parquet(s"$dir/names")
      Seq((1, 30)).toDF("id", "age").write.parquet(s"$dir/ages")
      spark.read.parquet(s"$dir/names").join(spark.read.parquet(s"$dir/ages"), "id").write.parquet(s"$dir/out")
    }
    // amount's mean is (2.5 + 3.5 + 1.0) / 3 = 7/3, the same as id's mean over 1, 2 and 4.
    val sales = Map("nrows" -> 3d, "id.nrows" -> 3d, "id.nullrows" -> 0d, "id.min" -> 1d, "id.max" -> 4d, "id.mean" -> 7d / 3,
      "amount.nrows" -> 3d, "amount.nullrows" -> 0d, "amount.min" -> 1d, "amount.max" -> 3.5, "amount.mean" -> 7d / 3)
    assertTrue(statsOf(reported, "/sales").nonEmpty)
    statsOf(reported, "/sales").foreach(s => assertEquals(sales, s))
    val names = Map("nrows" -> 2d, "id.nrows" -> 2d, "id.nullrows" -> 0d, "id.min" -> 1d, "id.max" -> 2d, "id.mean" -> 1.5, "name.nrows" -> 1d, "name.nullrows" -> 1d)
    // names is written once and read once by the join. Ids 1 and 2 give mean 1.5, and the single
    // null in name gives 1 row and 1 null row.
    assertEquals(Seq(names, names), statsOf(reported, "/names")) // as output, via DataFrame; as input, via RDD
    // Every batch that carries stats holds exactly one, matching stats_ingestion_batch_size 1.
    val statsPerBatch = OfflineIngestionFile.readFileOfBatches(store.getPath, normalize = false, zeroTimestamp = false).map(_.dataStats.toSeq.flatten.size)
    assertEquals(Set(1), statsPerBatch.filter(_ > 0).toSet)
  }

  @Test
  def aPathListedTwiceKeepsItsOwnStats(): Unit = {
    val spark = TrackedSpark.session()
    import spark.implicits._
    val dfs = Map("a" -> Seq(1, 2).toDF("id"), "b" -> Seq(5, 6, 7).toDF("id"))
    // "a" is listed twice but keys the result once, and its count is 2, not doubled.
    val stats = RDDFastMultiStats.computeStatsByPath(Seq("a", "a", "b"), spark, 2, coalesce = true, RddDatasourceType.Input, dfs).get
    assertEquals(Map("a" -> 2.0, "b" -> 3.0), stats.mapValues(_("nrows")))
  }
}
