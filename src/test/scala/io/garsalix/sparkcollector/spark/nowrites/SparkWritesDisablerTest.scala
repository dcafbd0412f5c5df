/*
 * With Spark writes disabled, a parquet write outside the allowing job group leaves nothing on
 * disk, while one under that group is carried out; both are still reported as data sources.
 */
package io.garsalix.sparkcollector.spark.nowrites

import java.io.File

import io.garsalix.sparkcollector.TrackedSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SparkWritesDisablerTest {

  @Test
  def disabledWritesAreOnlyReportedUnlessTheJobGroupAllowsThem(): Unit = {
    SparkWritesDisabler.disableSparkWrites()
    // Captured out of the closure so the directories can be checked after the run returns.
    var dir: File = null
    val reported = TrackedSpark.run() { (spark, d) =>
      dir = d
      spark.range(3).write.parquet(s"$d/skipped")
      // The job group is set on this thread's local properties, so it covers the write that
      // follows here.
      spark.sparkContext.setJobGroup(SparkWritesDisabler.GARSALIX_ALLOW_SPARK_WRITES_JOB_GROUPID, "forced")
      spark.range(3).write.parquet(s"$d/written")
    }
    assertFalse(new File(dir, "skipped").exists())
    assertTrue(new File(dir, "written/_SUCCESS").exists())
    val locations = reported.dataSources.get.map(_.entity.pk.location)
    assertTrue(Seq("skipped", "written").forall(p => locations.exists(_.endsWith(s"/$p"))), locations.toString)
  }
}
