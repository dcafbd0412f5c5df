/*
 * Command-line tool that reads an offline file of batches, reports them once unchanged, then
 * reports anonymized, time-shifted copies for each day offset in a range. Every report goes out in
 * groups of numBatchesInParallel, and each group is awaited before the next starts. withSystemExit
 * turns the whole run's outcome into the process exit code.
 */
package io.garsalix.sparkcollector.ingestion.offlinefile

import io.garsalix.dam.model.BatchEntityReportProxy
import io.garsalix.dam.model.BatchHelpers.ToProxy
import io.garsalix.sparkcollector.ingestion.{GarsalixEntitiesApiWrapper, SparkCollectorIngestionClient}

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.control.NonFatal

object EntitySender {

  def main(args: Array[String]): Unit = {
    // A wrong argument count exits with 1; non-numeric arguments throw while parsing, before
    // withSystemExit can catch them.
    if (args.length != 4) {
      println(s"Expected these arguments: [OfflineFilePath] [numberOfCopies] [initialOffsetDays] [numBatchesInParallel]")
      System.exit(1)
    }
    val filePath = args(0)
    val numberOfCopies = args(1).toLong
    val initialOffsetDays = args(2).toLong
    val numBatchesInParallel = args(3).toInt
    val batches = OfflineIngestionFile.readFileOfBatches(filePath, singleLinePerBatch = true, normalize = false, zeroTimestamp = false)
    withSystemExit {
      val ingestionClient = initClient()
      // The unmodified batches go first, labelled offset 0, before any copies.
      reportBatchesConcurrently(ingestionClient, 0, batches.map(b => b.proxy()), numBatchesInParallel)
      (initialOffsetDays until initialOffsetDays + numberOfCopies).map { offset =>
        println(s"Processing daysOffset=$offset...")
        // we want to keep the mapping of names -> anonymized name
        val nameCache: mutable.Map[String, String] = mutable.HashMap.empty[String, String]
        // Both caches are recreated per offset, so they are shared across all batches of one
        // offset but not between offsets.
        val guidRefsCache: mutable.Map[String, String] = mutable.HashMap.empty[String, String]
        val changed = for {
          b <- batches
        } yield {
          new EntityAnonymizer(b, nameCache, guidRefsCache).createLineageRunsWithStats(timeOffset = offset)
        }
        reportBatchesConcurrently(ingestionClient, offset, changed, numBatchesInParallel)
      }
    }
  }

  /**
   * Success exits 0 and any NonFatal error exits 1; fatal errors propagate without reaching
   * System.exit.
   */
  def withSystemExit(fn: => Unit) = {
    val exitCode = try {
      fn
      0
    } catch {
      case NonFatal(ex) =>
        println(s"Terminated with error:$ex")
        ex.printStackTrace()
        1
    }
    System.exit(exitCode)
  }

  private def reportBatchesConcurrently(ingestionClient: GarsalixEntitiesApiWrapper, offset: Long, batches: Seq[BatchEntityReportProxy], numBatchesInParallel: Int): Unit = {
    // split in group of batches and sent Future in parallel (within each group of parallel batches):
    val timeout = 5.minutes
    for {
      // The index runs over the whole list, so 5 batches with 2 in parallel give groups (0,1),
      // (2,3), (4); grouped rejects a size of zero.
      batchesInParallel <- batches.zipWithIndex.grouped(numBatchesInParallel)
    } {
      import ingestionClient.Implicits._
      val futures = Future.traverse(batchesInParallel) { case (b, idx) =>
        println(s"Reporting daysOffset=$offset batch=$idx...")
        reportBatch(b, ingestionClient)
      }
      // A group slower than five minutes throws a timeout, which withSystemExit turns into exit
      // code 1.
      Await.result(futures, timeout)
    }
  }

  def reportBatch(b: BatchEntityReportProxy, ingestionClient: GarsalixEntitiesApiWrapper): Future[Unit] = {
    val batchContainer = ingestionClient.toBatchContainer.fromBatchProxy(b)
    batchContainer.reportToGarsalixAndLogErrorNonBlocking(suppressExceptions = true)
  }

  // Creates a client from the default configuration
  def initClient(): GarsalixEntitiesApiWrapper = {
    // Only the API wrapper is kept; the configurator is discarded.
    val (_, ingestionClient) = SparkCollectorIngestionClient.create()
    ingestionClient
  }

}
