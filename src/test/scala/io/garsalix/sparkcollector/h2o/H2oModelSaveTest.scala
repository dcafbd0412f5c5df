/*
 * Drives the H2O model-save path by hand. The tracked handler builds lineage for the training
 * read, and a JSON save event is parsed. processH2oModelSave then sends the model, its data
 * source, a lineage and each training with its metrics. The handler's dispatcher supplies the API
 * wrapper and configuration, and a Hadoop path qualifier is passed explicitly.
 */
package io.garsalix.sparkcollector.h2o

import io.garsalix.sparkcollector.{GarsalixSparkCollector, TrackedSpark}
import io.garsalix.sparkcollector.spline.HDFSPathQualifierWithFallback
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class H2oModelSaveTest {

  @Test
  def modelSaveEventReportsTheModelItsLineageAndEachTraining(): Unit = {
    val reported = TrackedSpark.run() { (spark, dir) =>
      import spark.implicits._
      Seq((1.0, 0), (2.0, 1)).toDF("x", "label").write.parquet(s"$dir/train")
      val handler = GarsalixSparkCollector.getGarsalixEventHandlerForSession(spark).get
      // Labels the virtual data source lineage and leaves output stats off.
      val inputs = handler.retrieveVirtualDsLineageReport("h2o_model_save", spark.read.parquet(s"$dir/train").queryExecution, 0, outputStatsEnabled = false).toSeq
      val event = H2oModelSaveHandler.parseH2oEvent(s"""{"full_path": "$dir/gbm", "model_id": "gbm1", "model_class": "GBM", "model_file_format": "mojo",
        "trainings": [{"timestamp": 1700000000000, "main_metrics": {"auc": 0.9}}, {"timestamp": 1700000060000, "main_metrics": {"auc": 0.95}}]}""")
      val dispatcher = handler.lineageDispatcher
      // The call returns a Future, so the block waits for it before the tracked run ends and its
      // reports are read.
      Await.result(H2oModelSaveHandler.processH2oModelSave(inputs, dispatcher.apiWrapper, event, dispatcher.configuration)(
        new HDFSPathQualifierWithFallback(spark.sparkContext.hadoopConfiguration)), 60.seconds)
    }
    assertTrue(reported.dataSources.get.exists(_.entity.format.contains("H2O Model: mojo GBM")), reported.dataSources.toString)
    assertEquals(Seq("H2O Model: GBM"), reported.models.get.map(_.entity.pk.name))
    assertTrue(reported.modelTrainings.isDefined && reported.processLineages.get.exists(_.entity.name.startsWith("Lineage of")))
    // One metric per training: AUC 0.9 and 0.95.
    assertEquals(Set(0.9, 0.95), reported.modelMetrics.get.flatMap(_.entity.metrics.values).toSet)
  }
}
