/*
 * Builds, for each input datasource of a query, the DataFrame used for input data statistics, but
 * only when remote configuration or input discovery is on. maybeGetInputDfs pulls input DataFrames
 * out of the QueryExecution plan, keyed by normalized path, and passes each datasource to
 * getProjectedInputDf. That method reads the input again through hackyFallbackReadInputDF when the
 * plan map lacks the path. It can also narrow the columns to those getInputColumnsUsedInLineage
 * finds in lineage. In-memory inputs are dropped, inputs absent from the plan are kept paired with
 * None, and each input's work runs inside captureDatastatsErrors keyed by its path.
 */
package io.garsalix.sparkcollector.spark.inputs

import io.garsalix.sparkcollector.datasources.DatasourcePath.MapKeyedByStringOps
import io.garsalix.sparkcollector.lineage.DatasourceAndSchema
import io.garsalix.sparkcollector.lineage.model.{DataFrameLineage, LineageUtil}
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.rdd.RDDTrackers
import io.garsalix.sparkcollector.spark.datastats.QEInputsExtractor
import io.garsalix.sparkcollector.spark.datastats.DataStatsExtractor.captureDatastatsErrors
import io.garsalix.sparkcollector.spline.HDFSPathQualifierWithFallback
import io.garsalix.sparkcollector.system.EnvironmentProvider
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.execution.QueryExecution

object InputDfExtractor extends GarsalixLogging {

  def maybeGetInputDfs(spark: SparkSession,
                       qe: QueryExecution,
                       inputDatasources: Set[DatasourceAndSchema],
                       dataFrameLineage: DataFrameLineage,
                       collectorConf: EnvironmentProvider,
                       outDsPath: String
                      )(implicit pathQualifier: HDFSPathQualifierWithFallback,
                        envProvider: EnvironmentProvider
                      ): Seq[(DatasourceAndSchema, Option[DataFrame])] = {
    // With both flags off this returns Nil without extracting anything from the plan or the
    // lineage.
    if (collectorConf.remoteConfEnabled || collectorConf.inputDiscoveryEnabled) {
      logInfo(s"About to find all DataFrames for (${inputDatasources.size}) inputDatasources for output ${outDsPath} (in maybeGetInputDfs)")
      val inputStatsForOnlyLineageCols = collectorConf.inputDatastatsForOnlyLineageCols
      val inputDatastatsAllColumnsFallbackWhenNoLineage = collectorConf.inputDatastatsAllColumnsFallbackWhenNoLineage
      val keepInputFilters = collectorConf.inputDatastatsKeepFilters
      // FIXME: use later and less nested...
      lazy val inputDataFramesFromPlan = QEInputsExtractor.extractInputDataFrames(spark, qe, keepInputFilters, inputDatasources,
        envProvider.skipExtractionOfRddInputDataframesFromPlan, envProvider.unityOnDemandDatastatsMode).withNormalizedDsPathKey
      // FIXME: this should probably be part of lineage Lineage[DS, Map[InputCols, OutputCols]]
      lazy val usedInputColumnsByPath = getInputColumnsUsedInLineage(dataFrameLineage, outDsPath, inputDatastatsAllColumnsFallbackWhenNoLineage).withNormalizedDsPathKey
      logInfo(s"About to recover all DataFrames from QE Plan for output ${outDsPath} (in maybeGetInputDfs)")
      // Interpolating the size forces inputDataFramesFromPlan here. usedInputColumnsByPath stays
      // unevaluated until it is passed as an argument, which only happens for an input found in
      // the plan.
      logInfo(s"Recovered DataFrames from QE Plan for output ${outDsPath} - Found ${inputDataFramesFromPlan.size} over ${inputDatasources.size} input datasources (in maybeGetInputDfs)")
      // The lookup below uses inputDs.ds.pk.location, while getProjectedInputDf looks up
      // origDsPath.normalizedPath. So the fallback read there runs only when those two paths
      // differ.
      inputDatasources.toSeq.flatMap(inputDs => {
        val dsPath = inputDs.ds.pk.location
        captureDatastatsErrors(dsPath){
          if (!isInMemDataset(dsPath)) {
            val maybeDf =  if (!inputDataFramesFromPlan.contains(dsPath)) {
                logInfo(s"Skipped input DataFrame extraction for $dsPath (probably RDD input)")
               // => no stats for this input
              None
            } else {
              // IF found, limit, and resolve HDFS stats
              logInfo(s"About to find the DataFrame for DataStats for input $dsPath for output ${outDsPath} (in maybeGetInputDfs)")
               // IF WE ARE AT THIS ONE => WE SHOULD HAVE DS IN DataFrames recovered From QE Plan
              val df: DataFrame = getProjectedInputDf(spark, inputDataFramesFromPlan, usedInputColumnsByPath, inputStatsForOnlyLineageCols, inputDs, outDsPath)
              logInfo(s"Found the DataFrame for DataStats for input $dsPath for output ${outDsPath} (in maybeGetInputDfs)")
              Some(df)
            }
            // An input missing from the plan still yields a pair, with None for the DataFrame, so
            // callers see every non-in-memory input.
            Some(inputDs -> maybeDf)
          } else {
            logInfo(s"DataStats skipped for in-memory input $dsPath (in maybeGetInputDfs)")
            None // inmem => no stats for this
          }
        }
      }
      ).flatten //remove None for inMemDs
    } else {
      Nil
    }
  }

  /**
   * Plain substring test, so the marker may appear anywhere in the path, not just at the start.
   */
  def isInMemDataset(path: String): Boolean = {
    path.contains("in-memory-data:")
  }

  /**
   * Recovery order is a tracked RDD first, then a fresh Spark read of origPath for csv, parquet or
   * json with the recorded input options, then avro. Any other case throws IllegalStateException.
   * A missing format becomes "unknown", so only RDD recovery can succeed for it.
   */
  def hackyFallbackReadInputDF(spark: SparkSession, inputDs: DatasourceAndSchema, outDsPath: String): DataFrame = {

    val dsPath:String = inputDs.ds.pk.location

    // tries to recover the input DataFrame from the tracked RDDs
    object ExtractRddInputDataframe {
      /**
       * Extractor used by the match below: it yields None when the path is absent or RDDTrackers
       * has no DataFrame for it, letting the match fall through to the format-based cases.
       */
      def unapply(maybePath: Option[String]): Option[DataFrame] = {
        maybePath.flatMap { p =>
          logInfo(s"Trying to extract input DS ${dsPath} from RDD as SparkPlan failed for $p of output $outDsPath")
          val result = RDDTrackers.getInputRddDataframe(p, spark.sqlContext)
          if (result.isEmpty) logInfo(s"Aw!! Couldn't recover the RDD for input DS ${dsPath} for $p of output $outDsPath")
          else logInfo(s"Perfec!! Could recover the RDD for input DS ${dsPath} for $p of output $outDsPath")
          result
        }
      }
    }

    // FIXME: use generic...
    val supportedInputFormats = Set("csv", "parquet", "json")
    // Lower-cased so that, for example, "Parquet" or "CSV" still match the supported set.
    val inputFormat = inputDs.ds.format.getOrElse("unknown").toLowerCase
    // FIXME: what to pass here???
    val dsOptions = inputDs.inputOptions
    logInfo(s"***IF*** BRUTE force is used: following original (if known) `spark.read.options` will be used to read DS $dsPath of output $outDsPath when trying to get DataFrame from fallback (not QE Plan) read plan: $dsOptions")

    // Wrapping origPath in Some lets every case bind it; the RDD extractor is tried first because
    // it is the first case.
    Some(inputDs.origDsPath.origPath) match {
      case ExtractRddInputDataframe(df) => df
      case Some(origDsPath) if supportedInputFormats.contains(inputFormat)=> {
        // TODO probably log original options used to read this datasource, so at least some match exists...
        logInfo(s"input extraction from SparkPlan failed for $origDsPath of output $outDsPath, trying ***BRUTE*** force " +
          s"to read the source again with Spark as fallback with $dsOptions")
        // We do not provide user-specified schema, risking inconsistency between read data and reported in the catalog
        spark.read.format(inputFormat).options(dsOptions).load(origDsPath)
      }
      // Avro is read through the com.databricks.spark.avro format name and, unlike the formats
      // above, without the recorded input options.
      case Some(origAvroPath) if inputFormat == "avro" => {
        logInfo(s"input extraction from SparkPlan failed for $origAvroPath of output $outDsPath, trying ***BRUTE*** force " +
          s"to read the AVRO source again with Spark")
        spark.sqlContext.read.format("com.databricks.spark.avro").load(origAvroPath)
      }
      case _ => {
        logInfo(s"input extraction from SparkPlan failed for ${dsPath} of output $outDsPath, skipping this input as no fallback exists for input format '${inputFormat}'")
        throw new IllegalStateException("unable to extract input")
      }
    }
  }

  /**
   * Takes the plan DataFrame for the normalized path, or reads it through the fallback. When
   * inputStatsForOnlyLineageCols is false the whole DataFrame is returned. Otherwise it is
   * narrowed to the lineage columns, and an input with no lineage entry throws
   * IllegalStateException.
   */
  def getProjectedInputDf(spark:SparkSession, inputDataFramesFromPlan:Map[String,DataFrame], usedInputColumnsByPath: Map[String, Seq[String]], inputStatsForOnlyLineageCols:Boolean, inputDs:DatasourceAndSchema, outDsPath:String): DataFrame = {
    // FIXME: use debug mode & probably add optional filters
    val dsPath = inputDs.origDsPath.normalizedPath
    val df = inputDataFramesFromPlan.getOrElse(dsPath, {
      logInfo(s"Unable to find input DataFrame for $dsPath from DataFrames recovered from QE Plan of output ${outDsPath}, found only these inputs: ${inputDataFramesFromPlan.mkString("\n")}")
      hackyFallbackReadInputDF(spark, inputDs, outDsPath)
    })
    if (!inputStatsForOnlyLineageCols) {
      df
    } else {
      logInfo(s"About to limit the Input DataFrame to only the input fields of input DS $dsPath in the lineage with output $outDsPath")

      // A def, so the message with the full map dump is built only on the failure path.
      def msg() = s"unable to determine input columns for input '$dsPath', input columns are known only for these DSes: ${usedInputColumnsByPath.mkString("\n")}"

      // FIXME: here if fails => lineage has DS, but no info about cols used from this DS
      val usedColumnNames = usedInputColumnsByPath.getOrElse(dsPath, {
        logInfo(msg())
        throw new IllegalStateException(msg())
      })
      import org.apache.spark.sql.functions._
      // Columns are selected by name in lineage order; Spark rejects a name absent from df's
      // schema when the select is analysed.
      df.select(usedColumnNames.map(colName => col(colName)): _*)
    }
  }

  /**
   * Maps each input path to the distinct input columns that output columns depend on. For example,
   * outputs a and b both depending on id of /in/x give "/in/x" -> Seq("id"). With the fallback
   * flag on, paths known only from inputColumnsByInputPath are added with all their known columns.
   */
  def getInputColumnsUsedInLineage(dataFrameLineage: DataFrameLineage, outDsPath: String, inputDatastatsAllColumnsFallbackWhenNoLineage: Boolean): Map[String, Seq[String]] = {
    val directlyUsedInOutputs = dataFrameLineage.outputQualifiedNames.toSeq.flatMap {
      case (_, outCol: String) =>
        // Only the column name of each output pair is used; the first element is ignored.
        LineageUtil(dataFrameLineage).columnDependencies(outCol)
    }.groupBy(_.datasourcePath
    ).mapValues(_.map(_.inputColumn).distinct)
    if (!inputDatastatsAllColumnsFallbackWhenNoLineage) {
      directlyUsedInOutputs
    } else {
      // when there is no lineage info for a given input, we fallback to using ALL columns from that input
      val allKnownInputColumns = dataFrameLineage.inputColumnsByInputPath()
      // Union of both key sets, so a path present in either map gets an entry, and direct lineage
      // wins when both have it.
      directlyUsedInOutputs.keySet.++(allKnownInputColumns.keySet).map { dsPath =>
        dsPath -> directlyUsedInOutputs.get(dsPath).orElse {
          val res = allKnownInputColumns.get(dsPath)
          logWarn(s"DS not found in directlyUsedInOutputs in lineage of output=${outDsPath}, using all known input columns for DS=${dsPath} . columns=${res}")
          res
        }.get
      }.toMap
    }
  }

}
