package io.garsalix.sparkcollector.logging

import java.io.File
import java.nio.file.Files

import io.garsalix.sparkcollector.TrackedSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class CollectorLogFileTest {

  @Test
  def logFileGetsTheCollectorsLinesOnly(): Unit = {
    val logFile = File.createTempFile("garsalix-collector", ".log")
    TrackedSpark.run("collector_log_level" -> "INFO", "collector_log_file_path" -> logFile.getPath) { (spark, dir) =>
      spark.range(3).write.parquet(s"$dir/out")
    }
    val lines = Files.readAllLines(logFile.toPath).asScala
    assertTrue(lines.exists(_.contains("Entities reported successfully")), lines.mkString("\n"))
    assertTrue(lines.exists(_.matches("""\d+ \[main\] INFO io\.garsalix\.sparkcollector\.\S+ .*- Garsalix: .*""")), lines.mkString("\n"))
    assertFalse(lines.exists(_.matches("""\d+ \[.*\] \w+ org\.apache\.spark\..*""")), "no Spark lines unless asked")
  }
}
