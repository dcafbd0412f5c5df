package io.garsalix.sparkcollector.rdd

import java.lang.Double
import java.util.Date

import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.reflect.ClassTag
import scala.util.Try

final case class RddField(name: String, ct: ClassTag[_])

final case class RddDsEntry(path: String, rdd: RDD[Array[Any]], fields: Seq[RddField])

object RDDFastMultiStats extends GarsalixLogging {

  implicit class RDDOps[T](r: RDD[T]) {
    /**
     * Without a shuffle, coalesce can only lower the partition count, never raise it.
     */
    def maybeCoalesce(partitions: Int, coalesce: Boolean): RDD[T] = {
      if (coalesce) {
        r.coalesce(partitions)
      } else {
        r
      }
    }
  }


  type DsPath = String
  type PathIndex = Long
  type ObservationName = String
  type PathIndexAndObservationNameKey = (PathIndex, ObservationName)

  // boxed, so that a missing value can be represented as null
  type ObservationValue = Double

  @inline val STAT_NROWS: String = "nrows"
  @inline val NUMROWS_SUFFIX: String = s".${STAT_NROWS}"
  @inline val NULLROWS_SUFFIX: String = ".nullrows"
  @inline val MEAN_SUFFIX: String = ".mean"
  @inline val MEAN_SUM_SUFFIX: String = ".mean_sum"


  // -----------------------------
  // Reimplementation of stats for SparkDF
  // -----------------------------

  case class DataframeRddColumn(f: RddField, getterFn: ColumnValueGetter)

  type ColumnValueGetter = Row => Any

  def dataFrameRddDsEntry(path: String, df: DataFrame): Option[RddDsEntry] = {
    import org.apache.spark.sql.types._
    // TODO missing other types (BINARY,...)
    val perColumnInfo: Seq[DataframeRddColumn] = df.schema.flatMap { field =>
      // Columns of other types are left out entirely; each output array follows perColumnInfo
      // order, with values read by column name.
      field.dataType match {
        case IntegerType =>
          Some(DataframeRddColumn(RddField(field.name, ClassTag.Int), { row => row.getAs[Integer](field.name) }))
        case DoubleType =>
          Some(DataframeRddColumn(RddField(field.name, ClassTag.Double), { row => row.getAs[Double](field.name) }))
        case FloatType =>
          Some(DataframeRddColumn(RddField(field.name, ClassTag.Float), { row => row.getAs[java.lang.Float](field.name) }))
        case LongType =>
          Some(DataframeRddColumn(RddField(field.name, ClassTag.Long), { row => row.getAs[java.lang.Long](field.name) }))
        case BooleanType =>
          Some(DataframeRddColumn(RddField(field.name, ClassTag.Boolean), { row => row.getAs[java.lang.Boolean](field.name) }))
        case StringType =>
          Some(DataframeRddColumn(RddField(field.name, ClassTag(classOf[String])), { row => row.getAs[String](field.name) }))
        case _ =>
          None // Unsupported field type!
      }
    }.toSeq
    val supportedFieldNames = perColumnInfo.map(_.f.name).toSet
    val unsupportedFields = df.schema.fields.filterNot(f => supportedFieldNames.contains(f.name)).toSeq
    logInfo(s"Extracting Stats RDD from DataFrame. Supported fields: ${perColumnInfo.map(_.f)} Unsupported fields: ${unsupportedFields}")
    val columnGetters: Seq[ColumnValueGetter] = perColumnInfo.map(_.getterFn)
    // Only failures while building the RDD are caught here; errors from reading rows surface
    // later, when the stats job runs.
    val result:Try[RddDsEntry] = Try {
      RddDsEntry(path,
        df.rdd.mapPartitions(
          it => it.map(
            row => columnGetters.map(f => f(row)).toArray[Any]
          ),
          preservesPartitioning = true
        ),
        perColumnInfo.map(_.f)
      )
    }
    result
      .failed.foreach(err => logError(s"Unable to extract Stats RDD from DataFrame for path ${path}", err))
    result.toOption
  }

  // FIXME TODO: in this case (of DataFrame) there is no need for such an obscure type of `Array[Any]`, we could do something more natural like Map, or a special row class
  def computeStatsByPath(paths: Seq[String], spark: SparkSession,
                         partitions: Int,
                         coalesce: Boolean, dsType: RddDatasourceType.Value,
                         maybeDataFrames: Map[String, DataFrame] = Map.empty
                        ): Option[Map[String, Map[String, Double]]] = {
    val dses:Seq[RddDsEntry] = paths
      .flatMap{ path =>
        // A DataFrame supplied for the path takes precedence over the tracker lookup; paths whose
        // tracker info lacks the RDD or its fields are dropped with a warning.
        maybeDataFrames.get(path) match {
          case None =>
            RDDTrackers.getDatasourceInfo(path, dsType)(spark.sqlContext.sparkContext)
              .flatMap { inputInfo => {
                (inputInfo.typedRDD, inputInfo.rddFields) match {
                  case (Some(rdd), Some(rddFields)) =>
                    val fields = rddFields.map(f => RddField(f.name, f.ct))
                    Some(RddDsEntry(path, rdd, fields))
                  case _ =>
                    logWarn(s"RDD datastats [${dsType.toString}] - missing some info for path ${path}" +
                      s" (typedRDD.isEmpty=${inputInfo.typedRDD.isEmpty}, rddFields.isEmpty=${inputInfo.rddFields.isEmpty})")
                    None
                }
              }
            }
          case Some(df) =>
            dataFrameRddDsEntry(path, df)
        }
      }
    computeStats(dses, spark, partitions, coalesce)
  }


  /**
    * Prepare `Input` to `Aggregates` RDD (to prepare from raw data to stats to be aggregated).
    * Each input row is turned into one array of observations:
    * 1 value (for the rows count)
    * + N values (for nulls count) each being either 0 or 1
    * + 3 values (for min, max, mean sum) per numeric column
    * An extra row with neutral values is added, so that stats exist even for an empty input.
    */
  private def inputToAggregatesRDD(path: String, typedRdd: RDD[Array[Any]], fields: Seq[RddField], partitions:Int):
  (Array[ObservationName], RDD[Array[ObservationValue]]) = {
    val startTime = System.currentTimeMillis()
    // Only Date, Int, Long, Boolean and Double columns get min, max and mean; Float and String
    // columns get only null counts.
    val numericFields = fields.zipWithIndex.view
      .filter { case (f, i) =>
        val c = f.ct.runtimeClass
        (c == classOf[Date] || c == classOf[Int] || c == classOf[Long] || c == classOf[Boolean] || c == classOf[scala.Double])
      }
      .toSeq
    val numericStatsNames: Seq[ObservationName] = numericFields.flatMap { case (f, i) =>
      val fname = f.name
      Seq(fname + ".min", fname + ".max", fname + MEAN_SUM_SUFFIX)
    }.toSeq
    // TODO : HLL
    val numericInputIndexes: Array[Int] = numericFields.map { case (_, idx) => idx }.toArray
    // This order defines the array layout used by createStats and by the neutral row. Example:
    // fields a:Int, b:String give [nrows, a.nullrows, b.nullrows, a.min, a.max, a.mean_sum], so
    // statCount is 6.
    val statNames: Array[ObservationName] =
      (
        Seq(STAT_NROWS) ++
          fields.map(f => f.name + NULLROWS_SUFFIX) ++
          numericStatsNames
        ).toArray
    val statCount = statNames.length

    // Only the value "true", in any case, switches the neutral row's slice count to partitions;
    // otherwise the context's default parallelism is used.
    val useCustomSlices = sys.env.get("KSU_RDD_STATS_PARALLELIZE_CUSTOM_NUM_SLICES").map(_.toLowerCase).contains("true")
    val numSlices: Int = if (useCustomSlices) partitions else typedRdd.sparkContext.defaultParallelism
    // each aggregate has the same number of "dimensions" as the number of stats we are computing
    val defaultObservationsValuesRdd: RDD[Array[ObservationValue]] = typedRdd.sparkContext.parallelize(
      Seq(Array[ObservationValue](0.0) ++ fields.toArray.map(_ => 0.0: ObservationValue) ++ numericStatsNames.toArray.map(_ => null: ObservationValue)),
      numSlices = numSlices
    )

    // The neutral row (zero counts, null numeric stats) makes every stat name reach the
    // aggregation even when typedRdd is empty, so nrows comes out as 0 instead of missing.
    val rawAggregatesRdd: RDD[Array[ObservationValue]] = defaultObservationsValuesRdd.union(
      typedRdd.mapPartitions(
        iter => iter.map(row => createStats(row, numericInputIndexes, statCount))
      )
    )
    logWarn(s"Garsalix: built input-data RDD for ${path} DataStats in ${System.currentTimeMillis() - startTime}ms (stats inputRdd has ${statCount} stats, original input RDD had ${fields.size} fields)")
    (statNames, rawAggregatesRdd)
  }

  /**
   * Output layout must match statNames from inputToAggregatesRDD: slot 0 is nrows, then one null
   * flag per row element, then min, max and mean_sum for each index in numericInputIndexes. The
   * row therefore needs exactly one element per field, in field order.
   */
  protected def createStats(row: Array[Any], numericInputIndexes: Array[Int], statCount: Int): Array[ObservationValue] = {
    // all the stats for this row + 1 for number of rows (so that we can count/sum this stat as well)
    val res: Array[ObservationValue] = new Array(statCount)
    res(0) = 1.0 // stats "NROWS" is always 1 on 1 row
    var i = 1
    // for nullrows
    row.foreach(x => {
      res(i) = if (x != null) 0.0 else 1.0
      i += 1
    })
    // min/max/mean sum
    numericInputIndexes.foreach(inIdx => {
      // Null, unmatched types and a Date at epoch 0 all become null, which min, max and sum treat
      // as absent rather than as zero.
      val x = row(inIdx)
      val numericValue: Double = x match {
        case null =>
          null
        case d: java.util.Date =>
          val timestamp = d.getTime
          if (timestamp == 0) {
            null
          } else {
            timestamp.toDouble
          }
        case ii: Int =>
          ii.toDouble
        case ll: Long =>
          ll.toDouble
        case bool: Boolean =>
          if (bool) {
            1.0
          } else {
            0.0
          }
        case dd: scala.Double =>
          dd
        case _ =>
          null
      }
      // The same value fills the min, max and mean_sum slots; they only diverge once sumStat
      // merges rows.
      res(i) = numericValue
      i += 1
      res(i) = numericValue
      i += 1
      res(i) = numericValue
      i += 1
    })
    res
  }

  def preaggregateLocally(inputRdd: RDD[Array[ObservationValue]], statNames: Array[String], spark: SparkSession,
                          pathIdx: Int): RDD[(PathIndexAndObservationNameKey, ObservationValue)] = {
    val bStatNames = spark.sqlContext.sparkContext.broadcast(statNames)

    // Coalesce all "raw" observations per _partition_, this way we decrease amount of data to be pushed through the wire
    // No need to care about data shuffle in this step
    inputRdd.mapPartitions(
      it => {
        val statNamesFromBcast = bStatNames.value
        val preaggregated: Iterator[Array[ObservationValue]] =
          // An empty partition yields None here and emits nothing, so the mostly empty slices of
          // the neutral-row RDD add no keys.
          it.reduceLeftOption((arr1, arr2) =>
          (arr1 zip arr2) zip statNamesFromBcast map { case ((v1, v2), statName) => sumStat(v1, v2, statName) }
          ).toIterator
        preaggregated
          .flatMap { fieldStatsArr =>
            statNamesFromBcast.zip(fieldStatsArr)
              .map { case (statName, statValue) => {
                // Keying by path index lets the RDDs of several datasets share one shuffle without
                // their stats colliding.
                val aggregationKey: PathIndexAndObservationNameKey = (pathIdx.toLong, statName)
                (aggregationKey, statValue)
              }
              }
          }
      }
      , preservesPartitioning = true
    )
  }

  def shuffleAggregateStats(rdd: RDD[(PathIndexAndObservationNameKey, ObservationValue)]): RDD[(PathIndexAndObservationNameKey, ObservationValue)] = {
    // expensive shuffle is happening here, but thanks to the above step we minimized amount of data transferred from executors
    rdd
      .keyBy(_._1)
      // extract statValue, bringing statName to key so to be able to compute sum based on it later
      .mapValues { case ((_, statName), statValue) => statName -> statValue }
      .foldByKey(("", null))((v1, v2) => {
        // The zero value ("", null) is neutral for every stat, because sumStat treats null as 0
        // for counts and as absent for min, max and sum. The name is taken from v2 because the
        // zero's empty name would make sumStat throw.
        val statName = v2._1
        statName -> sumStat(v1._2, v2._2, statName)
      })
      // remove statName from Value, as it's already in the Key
      .mapValues(_._2)
    // the result is RDD with unique keys (statID+pathID) and single Value for each key
  }

  def toStrNullable(v: ObservationValue): String = {
    if(v == null) "[null]" else v.toString
  }

  def regroupByPath(stats: Array[(PathIndexAndObservationNameKey, ObservationValue)], pathsByIndex: Map[PathIndex, DsPath]):  Map[DsPath, Map[ObservationName, ObservationValue]] = {
    // Group by pathID (1st element of the key)
    stats
      .map { case ((pathIdx, statName), statValue) =>
        pathIdx -> (statName, statValue)
      }
      .groupBy(_._1)
      .mapValues(_.map(_._2))
      .map { case (pathIdx, statsArr) =>
        // Every path index in stats must be a key of pathsByIndex; the Map lookup throws
        // otherwise.
        val path = pathsByIndex(pathIdx)
        logInfo(s"Garsalix: got some stats for pathIdx=${pathIdx} path=${path}")
        path -> statsArr.map{ case (statName, statValue) =>
          log.debug( s"- ${statName}: ${toStrNullable(statValue)}")
          statName -> statValue
        }.toMap
      }
  }

  def elapsedSince(sinceTs: Long): String = {
    // For example, 1500 ms elapsed gives "1.5s".
    val elapsedSecs = (System.currentTimeMillis() - sinceTs).toDouble/1000
    s"${elapsedSecs}s"
  }

  /**
    * @return
    *         we return option as there can be no input data (nothing to add in the report)
    */
  def computeStats(dses: Seq[RddDsEntry], spark: SparkSession,
                   partitions: Int = 30,
                   coalesce: Boolean = true): Option[Map[String, Map[String, Double]]] = {
    val initTs = System.currentTimeMillis()

    val allDsPaths = dses.map(_.path)

    // TODO allDsPaths could be empty / or pathIndexes... in theory when the stats activated but no datasources
    lazy val pathsWithIndex = allDsPaths.zipWithIndex
    // Lazy, so it is built only when at least one dataset reaches the report stage.
    lazy val pathsByIndex: Map[PathIndex, DsPath] = pathsWithIndex
      .groupBy(_._2.toLong)
      .mapValues {
        _.head._1
      }
      .toMap

    // One pre-aggregated RDD per dataset, its path index being its position in dses; with no
    // datasets the result is None.
    val rdds = dses
      .zipWithIndex.map { case (RddDsEntry(dsPath, typedRdd, fields), pathIdx:Int) =>
      logWarn(s"Garsalix: building RDD for ${dsPath} DataStats (input RDD has ${fields.size} fields)")
      val (statNames, inputRdd) = inputToAggregatesRDD(dsPath, typedRdd, fields, partitions)
      preaggregateLocally(inputRdd, statNames, spark, pathIdx)
        .maybeCoalesce(partitions, coalesce)
    }
    (if (rdds.nonEmpty) Some(rdds) else None)
      .map(nonEmptyRddsList => spark.sparkContext.union(nonEmptyRddsList))
      .map { rdd =>
        logWarn(s"Garsalix: starting to calculate RDD stats (preparation stage took ${elapsedSince(initTs)})")
        val computeStartTime = System.currentTimeMillis()
        val stats: Array[(PathIndexAndObservationNameKey, ObservationValue)] = shuffleAggregateStats(rdd.maybeCoalesce(partitions, coalesce))
          .collect()
        logWarn(s"Garsalix:  calculated RDD stats in ${elapsedSince(initTs)} (computed in ${elapsedSince(computeStartTime)}), stats count = ${stats.length}...")

        // post-process stats: regroup per path, then add non-null counts and means
        val statsByPath = regroupByPath(stats, pathsByIndex)
        // addNonNullStats must run first: addMeanStats divides by the per-field ".nrows" it
        // creates.
        statsByPath.mapValues(m => addMeanStats(addNonNullStats(m)))
      }
  }


  /**
    * Computable stats:
    * - nrows
    * - nullrows
    * - min
    * - max
    * - mean
    *
    * not computable:
    * - count_distinct (TODO could be approximated via HLL/bloom filter)
    *
    */

  def addNonNullStats(stats: Map[ObservationName, ObservationValue]):  Map[ObservationName, ObservationValue] = {
    // Per-field non-null count is total nrows minus the field's nullrows, e.g. nrows 10 and
    // a.nullrows 3 give a.nrows 7. A field whose nullrows is null gets no count.
    stats ++ stats
      .filterKeys(isNullrowsStatName)
      .flatMap { case (obsName, fieldNullrows) =>
        val newStatName = obsName.replace(NULLROWS_SUFFIX, NUMROWS_SUFFIX) // put ".nrows" instead of ".nullrows"
        stats
          .get(STAT_NROWS)
          .collect {
            case count: Double if fieldNullrows != null =>
              val numNonNulls: Double = count - fieldNullrows
              newStatName -> numNonNulls
          }
      }
  }

  /**
   * Mean is mean_sum divided by the non-null count, e.g. a.mean_sum 14 and a.nrows 7 give a.mean
   * 2.0. The mean_sum entries are then dropped from the result.
   */
  def addMeanStats(stats: Map[ObservationName, ObservationValue]):  Map[ObservationName, ObservationValue] = {
    (
      stats ++ stats
        .filterKeys(isMeanSumStatName)
        .flatMap { case (sumObsName, obsValue) =>
          val meanObsName = sumObsName.replace(MEAN_SUM_SUFFIX, MEAN_SUFFIX) // put ".mean" instead of ".mean_sum"
          val nonNullObsName = sumObsName.replace(MEAN_SUM_SUFFIX, NUMROWS_SUFFIX) // put ".nrows" instead of ".mean_sum"
          stats
            .get(nonNullObsName)
            .collect {
              case nonNullObsValue if nonNullObsValue != null =>
                (meanObsName, safeDiv(obsValue, nonNullObsValue))
            }
        }
      )
      // filter out mean_sum as this would be misinterpreted as just a simple stat to just "sum up" - while in fact this stat has slightly different nature
      .filterKeys(!isMeanSumStatName(_))
  }

  // when we cannot compute a meaningful/defined stat value we put null
  @inline def safeDiv(x: Double, y: Double): Double = {
    // Null when either operand is null or the divisor is zero, e.g. a field that is null in every
    // row.
    if (y == null || x == null || y == 0) {
      null
    } else {
      x / y
    }
  }

  @inline def maybeNotnull(x:Double, y:Double): Double = {
    // Null means "no observation", so the other operand wins; both null gives null.
    if (x == null) y else x
  }

  @inline def min(x:Double, y:Double): Double = {
    if (y == null || x == null) {
      maybeNotnull(x, y)
    } else {
      if (x < y) {
        x
      } else {
        y
      }
    }
  }

  @inline def max(x:Double, y:Double): Double = {
    if (y == null || x == null) {
      maybeNotnull(x, y)
    } else {
      if (x > y) {
        x
      } else {
        y
      }
    }
  }

  @inline def sum(x:Double, y:Double): Double = {
    if (y == null || x == null) {
      maybeNotnull(x, y)
    } else {
      x + y
    }
  }

  @inline def isMeanSumStatName(statName: String): Boolean = statName.endsWith(MEAN_SUM_SUFFIX)

  @inline def isNullrowsStatName(statName: String): Boolean = statName.endsWith(NULLROWS_SUFFIX)

  /**
   * Counts add with null as 0; min, max and mean_sum skip nulls. Any other suffix throws, so every
   * name built in inputToAggregatesRDD must end in one of these.
   */
  @inline def sumStat(v1: Double, v2: Double, statType: String): Double = {
    if (isNullrowsStatName(statType) || statType == STAT_NROWS) { // TODO create stats types instead and match on it
      maybeNotnull(v1, 0.0) + maybeNotnull(v2, 0.0)
    } else if (statType.endsWith(".min") ) {
      min(v1, v2)
    } else if (statType.endsWith(".max") ) {
      max(v1, v2)
    } else if (isMeanSumStatName(statType)) {
      sum(v1, v2)
    } else {
      throw new RuntimeException(s"unsupported stat name: ${statType}")
    }
  }
}
