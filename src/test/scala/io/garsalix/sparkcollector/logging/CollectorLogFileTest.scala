package io.garsalix.sparkcollector.logging

import java.io.File
import java.nio.file.Files

import io.garsalix.sparkcollector.TrackedSpark
import org.apache.log4j.Level
import org.apache.logging.log4j.core.LoggerContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class CollectorLogFileTest {

  @Test
  def logFileGetsTheLinesFromItsLevelUpAndTheCollectorsOnlyUnlessAsked(): Unit = {
    val debugFile = File.createTempFile("garsalix-collector", ".log")
    val warnFile = File.createTempFile("garsalix-collector", ".log")
    // not the server's folder: Spark's lines that name it would pass the filter that keeps the lines saying "garsalix"
    val out = Files.createTempDirectory("out")
    val server = new TrackedSpark.Server("{}")
    try {
      val spark = server.tracked("collector_log_level" -> "DEBUG", "collector_log_file_path" -> debugFile.getPath, "collector_log_include_spark_logs" -> true)
      spark.range(3).write.parquet(s"$out/1")
      server.reported()
      // the log file is set up once per JVM, its appender under one name: a WARN one in its place, set up as tracking does
      LoggerContext.getContext(false).getConfiguration.getRootLogger.removeAppender("garsalix-log-file-appender")
      SparkLog4jHacks.isFileAppenderAdded = false
      SparkLog4jHacks.addCollectorFileLogger(spark, warnFile.getPath, newLevel = Level.WARN, captureSparkLogs = false)
      spark.range(3).write.parquet(s"$out/2")
      server.reported()
    } finally server.stop()
    def lines(file: File) = Files.readAllLines(file.toPath).asScala
    val line = """\d+ \[.*?\] (\w+) (\S+) .*""".r
    def levelsAndLoggers(file: File) = lines(file).collect { case line(level, logger) => (level, logger) }
    val debugLines = levelsAndLoggers(debugFile)
    def has(level: String, loggerPrefix: String) = debugLines.exists { case (l, logger) => l == level && logger.startsWith(loggerPrefix) }
    assertTrue(has("DEBUG", "io.garsalix.") && has("INFO", "io.garsalix."), debugLines.toString)
    assertTrue(has("INFO", "org.apache.spark."), "Spark's lines, as asked")
    val warnLines = levelsAndLoggers(warnFile)
    assertEquals(Set("WARN"), warnLines.map(_._1).toSet)
    assertTrue(warnLines.forall(_._2.startsWith("io.garsalix.")), warnLines.toString)
  }
}
