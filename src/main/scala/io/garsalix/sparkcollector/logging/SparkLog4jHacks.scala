package io.garsalix.sparkcollector.logging

import org.apache.log4j.varia.{DenyAllFilter, LevelRangeFilter, StringMatchFilter}
import org.apache.log4j.{Level, Logger, RollingFileAppender, WriterAppender}
import org.apache.spark.sql.SparkSession
import org.slf4s.Logging

import scala.util.Try
import scala.util.control.NonFatal

object SparkLog4jHacks {

  val bufferedIO = false

  var isFileAppenderAdded = false

  def internalSparkLog4JLogger(spark: SparkSession): Option[org.apache.log4j.Logger] = {
    // SparkSession's log method is not public, so it is fetched by reflection and made accessible
    // before invoking.
    val logMethod = spark.getClass.getDeclaredMethod("log")
    logMethod.setAccessible(true)
    val logSlf4J = logMethod.invoke(spark)

    // the concrete logger class is matched by name
    if (logSlf4J.getClass.getName == "org.slf4j.impl.Log4jLoggerAdapter" || logSlf4J.getClass.getName == "org.slf4j.Logger" || logSlf4J.getClass.getName == "org.apache.logging.slf4j.Log4jLogger") {
      println(s"GARSALIX: spark.log is ${logSlf4J.getClass}")
      // Yields None when the adapter lacks a "logger" field or holds a non-log4j logger.
      Slf4JLoggingHacks.getInternalLog4JLogger(logSlf4J)
    } else {
      println(s"GARSALIX: spark.log expected to be org.slf4j.Logger or org.slf4j.impl.Log4jLoggerAdapter, but is: ${logSlf4J.getClass}")
      None
    }
  }

  /**
   * The lock and flag make this run at most once per JVM; later calls are ignored, even with
   * another fileName.
   */
  def addCollectorFileLogger(spark: SparkSession, fileName: String, maxFileSize: String = "100MB", newLevel: Level = Level.INFO, captureSparkLogs: Boolean): Unit = this.synchronized {
    if (!isFileAppenderAdded) {
      val fAppender = createFileAppender(maxFileSize, fileName, newLevel, captureSparkLogs)
      // try to capture spark logs also
      if(captureSparkLogs)
        // Spark's logger level is left as is; only the appender is shared.
        Slf4JLoggingHacks.addAppender(SparkLog4jHacks.internalSparkLog4JLogger(spark), newLevel, fAppender, updateRootLoggerLevel = false)
      // Dam related logs to a different file
      Slf4JLoggingHacks.addAppender(Slf4JLoggingHacks.getSlf4jInternalLogger, newLevel, fAppender, updateRootLoggerLevel = true)
      // Set even if addAppender failed, because that method prints errors instead of throwing.
      isFileAppenderAdded = true
    }
  }

  private def createFileAppender(maxFileSize: String, fileName: String, newLevel: Level, captureSparkLogs: Boolean) = {
    val fAppender = new RollingFileAppender()
    //Do we want to keep only last 10 000 lines or lines of last 5 runs? It can be quite big :(
    fAppender.setMaxFileSize(maxFileSize)
    // Append is false, so the file is truncated when the appender is created; the 8 KiB buffer
    // only applies when bufferedIO is true.
    fAppender.setFile(fileName, false, SparkLog4jHacks.bufferedIO, 8 * 1024)
    fAppender.setThreshold(newLevel)
    // log4j 2's log4j-1.2 bridge applies the appender's filters but not its threshold: this first filter does
    val levelFilter = new LevelRangeFilter()
    levelFilter.setLevelMin(newLevel)
    fAppender.addFilter(levelFilter)
    fAppender.activateOptions()
    fAppender.setLayout(SparkVersionLog4jProxy.getLogLayout)
    fAppender.setName("garsalix-log-file-appender")
    val upperCaseGarsalixFilter = new StringMatchFilter()
    upperCaseGarsalixFilter.setStringToMatch("GARSALIX")
    val lowerCaseGarsalixFilter = new StringMatchFilter()
    lowerCaseGarsalixFilter.setStringToMatch("garsalix")
    val capitalizedGarsalixFilter = new StringMatchFilter()
    capitalizedGarsalixFilter.setStringToMatch("Garsalix")
    // Matching is a case-sensitive substring test, hence three spellings; a match accepts, a miss
    // passes on, and DenyAllFilter must stay last.
    if(!captureSparkLogs) {
      // accept Garsalix log lines
      fAppender.addFilter(upperCaseGarsalixFilter)
      fAppender.addFilter(lowerCaseGarsalixFilter)
      fAppender.addFilter(capitalizedGarsalixFilter)
      // deny any other log
      fAppender.addFilter(new DenyAllFilter)
    }
    fAppender
  }
}

object Slf4JLoggingHacks extends Logging{
  def addAppender(
                   maybeInternalLogger: Option[Logger],
                   newLevel: Level,
                   fAppender: WriterAppender,
                   updateRootLoggerLevel: Boolean
                 ): Unit = {
    Try {
      this.synchronized {
        maybeInternalLogger.foreach { internalLogger =>
          val rootLogger = internalLogger.getLoggerRepository.getRootLogger

          rootLogger.addAppender(fAppender)

          // if app logger has not enough level to make sure logs get to appender,
          // lower its level
          // TODO - should we really change app behaviour like that? Changing the level?
          val currentLevel = rootLogger.getLevel
          if (updateRootLoggerLevel && currentLevel != null && currentLevel.isGreaterOrEqual(newLevel)) {
            // through log4j 2's log4j-1.2 bridge a logger's own level reaches no other logger: the root's configured level does
            org.apache.logging.log4j.core.config.Configurator.setRootLevel(newLevel.getVersion2Level)
          }
        }
      }
    }.recover {
      // Failures are printed and swallowed; the caller never sees them.
      case NonFatal(ex) =>
        println("GARSALIX: Error while trying to add Dam debug to file logger", ex)
        ex.printStackTrace()
    }
  }

  def getSlf4jInternalLogger: Option[org.apache.log4j.Logger] = {
    Slf4JLoggingHacks.getInternalLog4JLogger(log.underlying)
  }

  def getInternalLog4JLogger(slfLogger: AnyRef): Option[org.apache.log4j.Logger] = {
    Try {
      // getDeclaredField searches only the concrete class, not its superclasses.
      val loggerInF = slfLogger.getClass.getDeclaredField("logger")
      loggerInF.setAccessible(true)

      val loggerIn = loggerInF.get(slfLogger)

      // Any other logger is a MatchError, caught by Try, and becomes None.
      loggerIn match {
        case logger: org.apache.log4j.Logger => logger
        // log4j 2 behind slf4j (Spark 3.3+): its log4j-1.2 bridge logger of the same name
        case logger: org.apache.logging.log4j.Logger => org.apache.log4j.Logger.getLogger(logger.getName)
      }
    }.toOption
  }
}
