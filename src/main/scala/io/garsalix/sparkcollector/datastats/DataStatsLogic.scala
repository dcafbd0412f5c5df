/*
 * Computes DataStats for one lineage run's output and its inputs, and reports them through a batch
 * API wrapper. At construction, the local stats configs are merged with remote per-LDS configs
 * fetched once for every distinct LDS name, and the inputs are split into enabled and disabled
 * sets. gatherDatastats then computes the output stats (via a tracked RDD or the QueryExecution)
 * and the input stats (via RDDs or DataFrames). Every path ends in reportIngestionStats, which
 * batches, enqueues and optionally sends the stats. Each datasource yields an Option[Unit] status,
 * Some for OK, and these are summarised in log lines only.
 */
package io.garsalix.sparkcollector.datastats

import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.model.{DataStats, DataStatsPK, LineageRunRef, SchemaRef}
import io.garsalix.sparkcollector.config.RemoteStatsConfig
import io.garsalix.sparkcollector.config.remote.RemoteConfigApi
import io.garsalix.sparkcollector.ingestion.BatchGarsalixEntitiesApiWrapper
import io.garsalix.sparkcollector.lineage.DatasourceAndSchema
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.rdd.{RDDStatsCache, RDDTrackers, RddDatasourceType}
import io.garsalix.sparkcollector.spark.datastats.{DataStatsExtractor, StatsConf}
import io.garsalix.sparkcollector.spark.inputs.InputDfExtractor
import io.garsalix.sparkcollector.spline.HDFSPathQualifierWithFallback
import io.garsalix.sparkcollector.system.{CustomDatastatsSparkJobsEcForRDD, EnvironmentProvider}
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

object DataStatsLogic {
  // a datasource together with its DataFrame, if it could be extracted
  type DatasourceDefinition = (DatasourceAndSchema, Option[DataFrame])
}

class DataStatsLogic(spark: SparkSession,
                     qe: QueryExecution,
                     inputDfs: Seq[DataStatsLogic.DatasourceDefinition],
                     outputDatasource: DatasourceAndSchema,
                     outputSchemaRef: SchemaRef,
                     processName: String,
                     lineageRunRef: LineageRunRef,
                     outputStatsMajorSwitch: Boolean = true,
                     reportBatch: Boolean = true,
                     sparkJobsEc: ExecutionContext,
                     collectorConf: EnvironmentProvider,
                     batch: BatchGarsalixEntitiesApiWrapper,
                 )
                    (implicit pathQualifier: HDFSPathQualifierWithFallback,
                     remoteConfigApi: Option[RemoteConfigApi]
                    )
  extends GarsalixLogging {

  /**
   * Example: Seq(Some(()), None, Some(())) gives "2 OK out of 3".
   */
  private def countSuccesses(maybeResults: Seq[Option[_]]): String = {
    val total = maybeResults.size
    val numSuccesses = maybeResults.count(_.isDefined)
    s"$numSuccesses OK out of $total"
  }

  /**
   * Blocks with no time limit, so a stalled RDD stats future stalls the calling thread
   * indefinitely.
   */
  @deprecated
  def await[T](fn: Future[T]) = Await.result(fn, Duration.Inf)

  /**
   * Rethrows the exception of a Failure, so the enclosing captureDatastatsErrors block sees it as
   * a failed calculation.
   */
  def tryGetStats[T](fn: Try[T]) = fn.get

  /**
   * Throws a TimeoutException once the limit passes; awaitSendResult catches it and reports it as
   * TIMEOUT.
   */
  def awaitSeconds[T](fn: Future[T], seconds: Long) = Await.result(fn, FiniteDuration(seconds, SECONDS))

  /**
   * Prefers the GUID reference and falls back to the PK's guid; it is None when neither is set,
   * and is used only in log text.
   */
  lazy val lineageRunString = lineageRunRef.byGUID.orElse(lineageRunRef.byPK.map(_.guid))

  lazy val outDsPath = outputDatasource.origDsPath.toString()

  /**
   * True only if the collector flag is on and RDDTrackers holds output info for this path; because
   * of the short-circuit &&, the lazy tracker lookup runs only when the flag is on.
   */
  lazy val outputDatastatsViaFastRdd = {
    lazy val maybeRddInfo = RDDTrackers.getDatasourceInfo(outDsPath, RddDatasourceType.Output)(spark.sparkContext)
    collectorConf.outputDatastatsViaFastRdd && maybeRddInfo.isDefined
  }

  /**
   * Logs at warn level and also to stdout, so the main milestones stand out from info-level
   * detail.
   */
  def logImportantStatsEvent(m: String) = logWarn(m, logStdout = true)

  val defaultStatsConfs = collectorConf.statsConfs

  def dsToLdsName(ds: DatasourceAndSchema) = ds.extractLdsName(collectorConf)

  val outLdsName = dsToLdsName(outputDatasource)
  /**
   * Distinct, so inputs sharing an LDS share one config entry and one enabled decision.
   */
  val inputLdsNames = inputDfs.map(_._1).map(dsToLdsName).distinct

  /**
   * Runs once per instance during construction, on the batch wrapper's execution context, bounded
   * by the configured remote timeout; output and input names are deduplicated together.
   */
  val remoteConfs =
    RemoteStatsConfig.query(collectorConf.remoteConfEnabled, processName,
      (inputLdsNames ++ List(outLdsName)).distinct,
      remoteConfigApi, collectorConf.remoteConfTimeout)(batch.executionContext)

  def getRemoteStatsConfForDs(ds: DatasourceAndSchema) =
    remoteConfs.getByLdsName(dsToLdsName(ds))

  val remoteOutputStatsConf = remoteConfs.getByLdsName(outLdsName)
  /**
   * The output's effective conf is the local default output conf overlaid with the remote conf for
   * the output LDS.
   */
  val outputConf = defaultStatsConfs.outputDs.withRemoteConf(remoteOutputStatsConf)

  /**
   * One (LDS name, effective conf) pair per distinct input LDS name.
   */
  val remoteInputConfs: Seq[(String, StatsConf)] = inputLdsNames.map(name =>
    name -> defaultStatsConfs.inputDs.withRemoteConf(remoteConfs.getByLdsName(name))
  )
  val enabledInputLdsConfs = remoteInputConfs
    .filter(_._2.statsEnabled)
    .toMap
  /**
   * Builds the reason text for disabled inputs; with disabled sources A, A and B the set collapses
   * duplicates and gives "A or B" (set order is not fixed).
   */
  val inputStatsDisabledBy = remoteInputConfs
    .filterNot(_._2.statsEnabled)
    .map(_._2.remoteConf.configSourceString)
    .toSet
    .mkString(" or ")

  /**
   * Partitions the raw input definitions by whether their LDS name is enabled, so the order of
   * inputs is kept within each side.
   */
  val (enabledInputDefs, disabledInputDefs) =
    inputDfs.partition(i => enabledInputLdsConfs.contains(dsToLdsName(i._1)))

  // Only logging depends on this branch; the confs above are computed either way.
  if (collectorConf.remoteConfEnabled) {
    logInfo(s"Remote Garsalix agent DataStats configuration was retrieved for lineage with output $outDsPath ; " +
      s"outputEnabled=${outputConf.statsEnabled} (conf source: ${remoteOutputStatsConf.configSourceString}), " +
      s"inputs=[${enabledInputDefs.size} enabled out of ${inputDfs.size} total, ${enabledInputLdsConfs.values.count(_.useRemoteConf == true)} enabled inputs use remoteConf]")
    if (disabledInputDefs.nonEmpty) {
      logInfo(
        s"""DataStats for some data-sources were disabled:
           |${disabledInputDefs.map(ds => s"  - ${ds._1.origDsPath} (by ${getRemoteStatsConfForDs(ds._1).configSourceString})").mkString("\n")}
           |""".stripMargin)
    }
    val inputsAndConf = enabledInputLdsConfs.toSeq.map(x => s"  - input LDS ${x._1}: ${x._2.remoteConf.toShortString}").mkString("\n")
    logInfo(
      s"""Printing local/remote configs at LDS level:
         |  - output LDS $outLdsName: ${remoteOutputStatsConf.toShortString}
         |$inputsAndConf
         |""".stripMargin)
  } else {
    logInfo("Remote Data-Stats conf disabled")
  }

  val outputStatsEnabledLive = outputConf.statsEnabled
  val inputDatastatsEnabledLive = enabledInputLdsConfs.nonEmpty

  /**
   * Some(()) marks success; None covers failures and also deliberate skips, so a skipped
   * datasource counts as not OK in the summaries.
   */
  val STATS_OK = Some(())
  val STATS_NOT_OK = None

  /**
   * OK only when every status is defined; an empty sequence counts as OK, since forall on empty is
   * true.
   */
  private def combineStatsStatuses[T](statuses: Seq[Option[T]]): Option[Unit] = {
    if (statuses.forall(_.isDefined)) STATS_OK
    else STATS_NOT_OK
  }

  /**
   * Computes and reports (if enabled) DataStats for the inputs and the output, catching and logging failures
   */
  def gatherDatastats(): Future[Unit] = {
    // When neither remote conf nor auto datastats is enabled, nothing is computed and an already
    // completed Future is returned.
    if (collectorConf.remoteConfEnabled || collectorConf.autoDatastatsEnabled) {
      logImportantStatsEvent(s"Starting (if enabled) gathering stats for lineage run: $lineageRunString")

      // Checks run in order: the constructor's major switch, then the live conf, and only then the
      // computation.
      val outputDatastatsStatus: Option[Unit] = if (!outputStatsMajorSwitch) {
        logImportantStatsEvent(s"Output DataStats not supported/enabled - skipping stats for output $outDsPath")
        STATS_NOT_OK
      } else if (!outputStatsEnabledLive) {
        logImportantStatsEvent(s"Output DataStats disabled by ${remoteOutputStatsConf.configSourceString} - skipping stats for output $outDsPath")
        STATS_NOT_OK
      } else {
        DataStatsExtractor.captureDatastatsErrors(outDsPath) {
          logImportantStatsEvent(s"Starting to calculate DataStats for output $outDsPath")

          // In-memory outputs have no location to take stats from, so they are skipped and marked
          // not OK.
          val outStatus: Option[Unit] = if (!InputDfExtractor.isInMemDataset(outputDatasource.ds.pk.location)) {
            if (outputDatastatsViaFastRdd) {
              computeOutputStatsViaRdd()
            } else {
              computeOutputStatsViaDF(outputConf)
            }
          } else {
            // this is typically the case when simply .collect() is called on a DataFrame
            logInfo(s"DataStats skipped for in-memory output $outDsPath")
            STATS_NOT_OK
          }
          logInfo(s"DataStats successfully calculated for output $outDsPath")
          outStatus
        }.getOrElse {
          logFailure(s"DataStats calc failed for output $outDsPath")
          STATS_NOT_OK
        }
      }

      // Yields only a text summary for the final log line; individual input statuses are not
      // returned to the caller.
      val inputDatastatsStatusReport = if (!inputDatastatsEnabledLive) {
        s"stats disabled $inputStatsDisabledBy"
      } else {
        // calculate stats for input N datasets
        logImportantStatsEvent(s"Found total ${inputDfs.size} input datasources of those ${enabledInputDefs.size} are enabled (remoteConfEnabled=${collectorConf.remoteConfEnabled})  for lineage with output $outDsPath")

        // Partition RDD/DF
        val (fromRdds, fromDataframes) = partitionInputsByComputeStrategy(enabledInputDefs)
        logImportantStatsEvent(s"About to calculate DataStats for ${inputDfs.size} inputs (fromRdds=${fromRdds.size}, fromDataframes=${fromDataframes.size}) for lineage with output $outDsPath")

        // RDD
        val rddInputStatuses: Seq[Option[Unit]] =
          // Skips the RDD stats request entirely when no input takes the RDD route.
          if (fromRdds.nonEmpty) {
            computeInputStatsViaRDD(fromRdds)
          } else {
            Seq()
          }

        // regular inputs go via DataFrame
        val regularInputStatuses: Seq[Option[Unit]] = computeInputStatsViaDF(fromDataframes)

        // RDD statuses come first, then DataFrame statuses; the order affects only this count.
        val inputStatuses = rddInputStatuses ++ regularInputStatuses
        countSuccesses(inputStatuses)
      }
      logImportantStatsEvent(s"DataStats calculation fully finished for lineage " +
        s"(inputs: $inputDatastatsStatusReport, output: ${countSuccesses(Seq(outputDatastatsStatus))})")

      // All work above has already finished synchronously, including blocking awaits, so the
      // Future is completed on return.
      Future.successful(())
    } else {
      Future.successful(())
    }
  }

  // Currently if configured, we try to use RDD
  private def partitionInputsByComputeStrategy(inputDefs: Seq[DataStatsLogic.DatasourceDefinition]): (Seq[DataStatsLogic.DatasourceDefinition], Seq[DataStatsLogic.DatasourceDefinition]) = {
    // RDD inputs: all of them if configured as such, otherwise only those whose tracked RDD info has fields and a typed RDD
    val (fromRdds, regularDfs) = inputDefs.partition(i =>
      collectorConf.inputStatsViaRdd || {
        // The tracker lookup uses the qualified path, while the RDD stats request later keys
        // inputs by origPath.
        val maybeRddInfo = RDDTrackers.getInputInfo(i._1.origDsPath.qualifiedPath)(spark.sparkContext)
        maybeRddInfo.exists(imp => imp.rddFields.isDefined && imp.typedRDD.isDefined)
      }
    )
    (fromRdds, regularDfs)
  }

  /**
   * Returns one status per input definition, in input order.
   */
  private def computeInputStatsViaDF(regularDfs: Seq[DataStatsLogic.DatasourceDefinition]): Seq[Option[Unit]] = {
    regularDfs.map {
      case (inputDs, Some(input)) =>
        val dsPath = inputDs.ds.pk.location

        DataStatsExtractor.captureDatastatsErrors(dsInfo = dsPath) {
          logInfo(s"About to calculate DataStats for input $dsPath")

          // Recomputes the same merged conf that enabledInputLdsConfs holds for this input's LDS
          // name.
          val finalStatsConf =
          defaultStatsConfs.inputDs.withRemoteConf(getRemoteStatsConfForDs(inputDs))

          val datastats = tryGetStats(DataStatsExtractor.statsForDF(finalStatsConf, input, dsPath)(sparkJobsEc))
          logInfo(s"DataStats successfully calculated for input $dsPath")

          // Without a schema, no stats are reported and the input is marked not OK; if stats are
          // empty, nothing is sent and the status is OK.
          inputDs.schema.flatMap { schema =>
            val statsList = datastats.toSeq.map(stats => ((dsPath, schema.toRef), stats))
            val statuses = reportIngestionStats(statsList, lineageRunRef, "input", collectorConf)(batch)
            combineStatsStatuses(statuses)
          }
        }.getOrElse {
          logFailure(s"DataStats calc failed for input $dsPath")
          STATS_NOT_OK
        }
      case (inputDs, None) =>
        logWarn(s"Input DataFrame not extracted for ${inputDs.ds.pk.location}, unable to calculate DataStats")
        STATS_NOT_OK
    }.toSeq
  }

  /**
   * Runs one combined request for all RDD inputs; if the whole block fails, one None is returned
   * per input so the counts still match the input count.
   */
  private def computeInputStatsViaRDD(fromRdds: Seq[DataStatsLogic.DatasourceDefinition]): Seq[Option[Unit]] = {
    val calcTitle = s"${fromRdds.size} RDD inputs in lineage with output $outDsPath"
    DataStatsExtractor.captureDatastatsErrors(calcTitle) {
      logInfo(s"About to request DataStats for $calcTitle")
      // Waits with no timeout on a request run on the dedicated RDD stats execution context.
      val multiDatastats = await(
        RDDStatsCache.statsForRDDs(defaultStatsConfs.inputDs,
          fromRdds.map(_._1.origDsPath.origPath), outDsPath, spark, RddDatasourceType.Input,
          if (collectorConf.inputStatsViaRdd) {
            // When RDD stats are forced, DataFrames are passed keyed by origPath; inputs whose
            // DataFrame was not extracted are left out of the map.
            fromRdds.flatMap(ds => ds._2.map(df => ds._1.origDsPath.origPath -> df)).toMap
          } else {
            Map.empty
          }
        )(CustomDatastatsSparkJobsEcForRDD.datastatsSparkJobsEc)
      )
      logInfo(s"DataStats successfully calculated for $calcTitle (got ${multiDatastats.size} stats either from cache or from Spark)")

      // Inputs lacking a schema or missing from the result are dropped; for example, three RDD
      // inputs with one lacking a schema produce two entries, so fewer statuses are returned than
      // inputs.
      val statsList = fromRdds.flatMap {
        case (inputDs, _) =>
          val dsPath = inputDs.origDsPath.origPath
          inputDs.schema.flatMap { schema =>
            multiDatastats.get(dsPath).map(stats => ((dsPath, schema.toRef), stats))
          }
      }
      val sendStatuses = reportIngestionStats(statsList, lineageRunRef, "input", collectorConf)(batch)
      logInfo(s"RDD Input DataStats sent for $calcTitle (out of ${multiDatastats.size} total, ${sendStatuses.flatten.size} seem OK)")
      sendStatuses
    }.getOrElse { // whole block failed
      logFailure(s"DataStats calc failed for $calcTitle")
      fromRdds.map(_ => None)
    }
  }

  /**
   * Stats are computed from the captured QueryExecution under the given merged conf; a failed Try
   * is rethrown for the caller's error capture.
   */
  private def computeOutputStatsViaDF(statsConf: StatsConf): Option[Unit] = {
    logImportantStatsEvent(s"About to request DataStats for $outDsPath using regular DataFrames")
    val statsList = tryGetStats(DataStatsExtractor.statsForQE(statsConf, spark, qe, outDsPath)(sparkJobsEc)
    ).map(stats => ((outDsPath, outputSchemaRef), stats)).toSeq
    val statuses = reportIngestionStats(statsList, lineageRunRef, "output", collectorConf)(batch)
    combineStatsStatuses(statuses)
  }

  /**
   * Requests stats only for the output path, with the default output conf; if the result map has
   * no entry for it, nothing is sent and the status is OK.
   */
  private def computeOutputStatsViaRdd(): Option[Unit] = {
    val calcTitle = s"RDD output stats $outDsPath via non-DataFrame stats"
    logImportantStatsEvent(s"About to request DataStats for $calcTitle")
    val multiDatastats = await(
      RDDStatsCache.statsForRDDs(defaultStatsConfs.outputDs, List(outDsPath), outDsPath, spark, RddDatasourceType.Output)(CustomDatastatsSparkJobsEcForRDD.datastatsSparkJobsEc)
    )
    logImportantStatsEvent(s"DataStats successfully calculated for $calcTitle (got ${multiDatastats.size} stats either from cache or from Spark)")

    val statsList = multiDatastats.get(outDsPath).map(stats => ((outDsPath, outputSchemaRef), stats)).toSeq
    val statuses = reportIngestionStats(statsList, lineageRunRef, "output", collectorConf)(batch)
    combineStatsStatuses(statuses)
  }

  /**
   * Returns (Some(()), "OK") on success, (None, "TIMEOUT") on timeout, or (None, "FAIL: message")
   * for any other failure.
   */
  def awaitSendResult[T](sendFuture: Future[T], envProvider: EnvironmentProvider): (Option[Unit], String) = {
    val tryResult = Try(awaitSeconds(sendFuture, envProvider.statsWaitSendSeconds))
    val txtStatus = tryResult match {
      case Success(x) =>
        "OK"
      case Failure(to: java.util.concurrent.TimeoutException) =>
        "TIMEOUT"
      case Failure(x) =>
        s"FAIL: ${x.getMessage}"
    }
    val status: Option[Unit] = tryResult.toOption.map(x => ())
    (status, txtStatus)
  }

  /**
   * Returns one status per entry of statsList: a group of entries shares the result of its single
   * send, replicated by Seq.fill.
   */
  def reportIngestionStats(statsList: Seq[((String, SchemaRef), Map[String, Double])], lineageRunRef: LineageRunRef, dsType: String, envProvider: EnvironmentProvider)(
    batchGarsalixEntitiesApiWrapper: BatchGarsalixEntitiesApiWrapper): Seq[Option[Unit]] = {
    val maxStatsInBatch = envProvider.statsBatchSizeLimit
    val waitSend = envProvider.statsWaitUntilSent
    // Splits the list into chunks of at most the batch size limit; for example, 5 entries with a
    // limit of 2 give chunks of 2, 2 and 1, and so three sends. The limit must be positive for
    // grouped.
    val statuses = statsList.grouped(maxStatsInBatch).flatMap { subList =>
      // When reporting, each chunk gets a fresh empty batch, so sends never mix chunks; otherwise
      // entries accumulate in the shared wrapper unsent.
      val batch = if (reportBatch) batchGarsalixEntitiesApiWrapper.empty() else batchGarsalixEntitiesApiWrapper
      val pathsInSingleBatch = subList.map { case ((dsPath, schemaRef), stats) =>
        // The primary key combines the compacted schema reference and lineage run reference, so
        // one output carries one DataStats entity per run.
        val statsEnt = new DataStats(pk = DataStatsPK(schemaRef = schemaRef.compact,
          lineageRunRef = lineageRunRef.compact),
          stats = stats, extra_properties = None)
        logInfo(s"Enqueuing DataStats right now for ${dsType} (numStats=${stats.size}, dsPath=${dsPath}, pk=${statsEnt.pk})")
        statsEnt.enqueToBatch(batch.Implicits.implicitBatchItemsCont)
        dsPath
      }
      // Nothing is sent in this mode, so the chunk counts as OK once its entries are stored.
      val res = if (reportBatch == false) {
        logInfo(s"Storing DataStats to be later used by .toPandas() for ${dsType} (numStats=${pathsInSingleBatch.size}), but not sending them yet")
        STATS_OK
      } else {
        logInfo(s"Enqueuing DataStats right now for ${pathsInSingleBatch.size} ${dsType}(s) $pathsInSingleBatch")
        // Starts the send without blocking; the returned future is only awaited when waitSend is
        // on.
        val sendFuture = batch.reportToGarsalixAndLogErrorNonBlocking(suppressExceptions = false)

        if (waitSend) {
          val (resOption, txtStatus) = awaitSendResult(sendFuture, envProvider)
          logInfo(s"Done trying to send multiple DataStats [$txtStatus] for ${pathsInSingleBatch.size} ${dsType}(s) $pathsInSingleBatch")
          resOption
        } else {
          // Without waiting, the chunk is marked OK regardless of how the send later ends.
          STATS_OK
        }
      }
      Seq.fill(pathsInSingleBatch.size)(res)
    }
    statuses.toSeq
  }

}
