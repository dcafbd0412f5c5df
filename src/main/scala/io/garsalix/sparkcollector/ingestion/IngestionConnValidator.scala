/*
 * Checks at startup whether the ingestion server answers, unless running offline or disabled by a
 * zero timeout. A process-run message is sent through PySparkUtils, which also hands back a future
 * for the connection check and the dispatcher that sent it. The check is then either awaited on
 * the calling thread for up to the timeout or watched asynchronously with the dispatcher's
 * execution context and actor system. Either way, logResult turns the outcome into one log line.
 */
package io.garsalix.sparkcollector.ingestion

import java.util.concurrent.TimeoutException

import io.garsalix.sparkcollector.config.ConfKeys
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.pyspark.PySparkUtils
import io.garsalix.sparkcollector.system.EnvironmentProvider
import io.garsalix.sparkcollector.utils.FutureHelper
import org.apache.spark.sql.SparkSession

import scala.concurrent.Await
import scala.concurrent.duration.FiniteDuration
import scala.util.Try
import scala.util.control.NonFatal

object IngestionConnValidator extends GarsalixLogging {

  private[sparkcollector] def validateIngestion(spark:SparkSession,envProvider: EnvironmentProvider): Unit = {

    import envProvider._

    val logToStdout = printConfDebugToStdoutToo

    def logInfoStdout(msg: String): Unit = logInfo(msg, logToStdout)

    if (!isOffline) {
      val timeout = ingestionConnectionCheckTimeoutSeconds
      // A timeout of 0 seconds is the switch that turns the check off.
      if (timeout.toSeconds == 0) {
        logInfoStdout(s"Not validating Garsalix ingestion server connection because disabled by conf ${ConfKeys.IngestConnCheckTimeout}=0")
      } else {
        // The body runs for each value sendProcessRun yields; if it yields none, nothing is
        // validated or logged.
        for {
          (_, connCheckFuture,linDispatcher) <- PySparkUtils.sendProcessRun(spark, logToStdout)
        } yield {
          logInfoStdout(s"Validating Garsalix ingestion server connection... will wait for up to $timeout (conf ${ConfKeys.IngestConnCheckTimeout}=${timeout.toSeconds}).")
          if (ingestionConnectionCheckSynchronous) {
            // Blocks the caller for up to the timeout; Try turns the TimeoutException from Await
            // into a Failure so startup goes on.
            val checkResultOrTimeout = Try {
              Await.result(connCheckFuture, timeout)
            }
            logResult(logToStdout, checkResultOrTimeout, timeout)
          } else {
            // Borrowed from the dispatcher's batch wrapper, so the timeout and callback run on the
            // same context and actor system the ingestion client uses.
            implicit val ec = linDispatcher.commonEntitiesApiBatch.Implicits.implicitEc
            implicit val as = linDispatcher.commonEntitiesApiBatch.Implicits.implicitActorSystem
            // Returns at once; the result is logged later, when the check finishes or the timeout
            // fires.
            FutureHelper.futureOrTimeout(connCheckFuture, timeout).onComplete({ checkResultOrTimeout =>
              logResult(logToStdout, checkResultOrTimeout, timeout)
            })
          }
        }
      }
    } else {
      // Offline here means reports go to a file, so there is no server to check.
      logInfoStdout(s"Not validating Garsalix ingestion server connection because ${ConfKeys.ReportToFile}=true")
    }

  }

  /**
   * Success logs info, a timeout logs a warning, other non-fatal errors log an error with the
   * cause; fatal errors stay in the returned Failure.
   */
  private def logResult(logToStdout: Boolean, checkResultOrTimeout: Try[Unit], timeout: FiniteDuration): Try[Unit] = {
    checkResultOrTimeout.map { _ =>
      logInfo(s"Garsalix ingestion server connection is OK!", logToStdout)
    }.recover {
      case t: TimeoutException => logWarn(s"Timeout occurred while validating Garsalix ingestion server connection - no reply within ${timeout.toString}", logToStdout)
      case NonFatal(err) => logError(s"Error occurred while validating Garsalix ingestion server connection", err, logToStdout)
    }
  }

}
