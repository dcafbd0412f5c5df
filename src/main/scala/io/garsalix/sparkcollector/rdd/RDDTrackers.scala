/*
 * Records schema and path information for RDD-based CSV reads and writes, so that lineage and
 * inputs/outputs can be built later when a Spark action runs. One process-wide atomic map, keyed
 * by (Input/Output, path), holds a CsvSchemaInfo per path; a second map holds the pre-checkpoint
 * input paths of each RDD, keyed by RDD id. On the read side, the wrappers chain
 * garsalixReadTextFile, then map or mapPartitions, then garsalixMarkCsvInputSchema, which calls
 * verifyAndRegisterRDD. On the write side, garsalixMarkCsvOutputSchema, then map, then
 * garsalixSaveAsTextFile saves the data, registers the output and reports a synthetic save to the
 * listener. Lookups qualify the path and fall back to the longest matching prefix.
 */
package io.garsalix.sparkcollector.rdd

import io.garsalix.sparkcollector.datasources.FakeInMemDatasource
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spline.HDFSPathQualifierWithFallback
import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper

import scala.reflect.{ClassTag, classTag}
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.garsalix.{GarsalixSparkHacks, SparkLineageUtil}
import org.apache.spark.sql.{DataFrame, Dataset, Encoder, SQLContext, SparkSession}

import scala.util.Try
import scala.util.control.NonFatal

object RddDatasourceType extends Enumeration {
  val Input, Output = Value
}

/**
 * Describes one tracked dataset: the DTO RDD with its encoder and class tag, plus an optional
 * Array[Any] view and field list that take priority over the encoder when building attributes.
 */
final case class CsvSchemaInfo[T](outputDtoRdd: RDD[T],
                                  encoder: Encoder[T],
                                  outputDtoClassTag: ClassTag[T],
                                  typedRDD: Option[RDD[Array[Any]]] = None,
                                  descriptor: Option[Any] = None,
                                  rddFields: Option[Seq[RddField]] = None) {
  /**
   * The runtime class name of the DTO is used, so logs and printSchemas show the element type
   * rather than RDD contents.
   */
  override val toString = outputDtoClassTag.runtimeClass.toString

  /**
   * This is a def, so every call builds new AttributeReferences, each with a fresh expression id.
   */
  private def attributesFromEncoder =
    encoder.schema.view.map(f => AttributeReference(f.name, f.dataType, f.nullable, f.metadata)())

  /**
   * Being lazy, it is computed once, so repeated plan building sees stable expression ids.
   * Explicit rddFields win over the encoder schema. Both branches keep at most 500 columns, and
   * the views map only those columns.
   */
  lazy val attributes =
    rddFields match {
      case Some(rddFieldsList) =>
        // already encoded in RDD[Array[Any]]
        rddFieldsList.view.map(f => AttributeReference(f.name, SparkUtils.clstagToDataType(f.ct))()).take(500).toSeq
      case None => attributesFromEncoder.take(500).toSeq
    }
}

/**
  * `garsalixSchemaCache` collects info about RDD schema found on RDD read/write so later the lineage
  * and inputs/outputs can be constructed on Spark action (save, etc).
  */
object RDDTrackers extends GarsalixLogging {
  @transient
  private val garsalixSchemaCache = new AtomicReference[Map[(RddDatasourceType.Value, String), CsvSchemaInfo[_]]](Map.empty)

  // input paths of checkpointed RDDs, by RDD id
  @transient
  val checkpointedRddCache = new AtomicReference[Map[Int, Seq[String]]](Map.empty)

  /**
   * Searches the class's declared methods, then walks up the superclasses, returning the first
   * method whose name matches, whatever its parameters. The return inside foreach exits the whole
   * method.
   */
  private def getMethodInAllSubclasses(cls: Class[_], methodName: String): Option[java.lang.reflect.Method] = {
    cls.getDeclaredMethods.foreach(method => {
      if (method.getName == methodName)
        return Some(method)
    })

    val sup = cls.getSuperclass;
    if (sup != null)
      getMethodInAllSubclasses(sup, methodName)
    else {
      None
    }
  }

  /**
   * Makes a found method accessible even if it is private. When no class in the chain declares the
   * name, it throws IllegalStateException listing the object's declared fields.
   */
  private def callMethod[T](o: Any, m: String, args: java.lang.Object*): T = {
    val method = getMethodInAllSubclasses(o.getClass, m)
      .getOrElse(throw new IllegalStateException(s"method $m do not exist.\navailable fields: ${o.getClass.getDeclaredFields.map(f => f.getName).toSeq}"))
    method.setAccessible(true)
    method.invoke(o).asInstanceOf[T]
  }

  def getCheckpointInputPaths(checkpointedRdd: RDD[_]): Option[Seq[String]] = getCheckpointInputPaths(checkpointedRdd.id)

  /**
   * Gives None when the id was never marked by markCheckpoint; the logged count is then 0.
   */
  def getCheckpointInputPaths(rddId: Int): Option[Seq[String]] = {
    val res = checkpointedRddCache.get().get(rddId)
    val numInputPaths = res.map(_.size).getOrElse(0)
    logInfo(s"Returning checkpointed RDD id=$rddId inputPaths (count=${numInputPaths})")
    res
  }

  import org.apache.hadoop.fs.Path

  def getReliableCheckpointRDDInputPaths(checkpointedRddPath: String, sc: SparkContext) = {
    GarsalixSparkHacks.getCheckpointDir(sc)
      .map(new Path(_, "rdd-").toString)
      .flatMap(checkpointPrefix => {
        Try {
          checkpointedRddPath.replace(checkpointPrefix, "").stripSuffix("/").stripSuffix("\\").toInt
        } recover {
          // The rethrow inside recover leaves the Try a Failure, so toOption yields None after
          // logging.
          case NonFatal(ex) =>
            logError(s"Unable to parse checkpointedRddPath=$checkpointedRddPath checkpointPrefix=$checkpointPrefix", ex)
            throw ex
        } toOption
      })
      .flatMap(rddId => getCheckpointInputPaths(rddId))
  }

  /**
    * Records the input paths of the original RDD before it gets checkpointed,
    * since after checkpointing its original inputs can't be found from the RDD anymore.
    */
  def markCheckpoint[T: ClassTag](origRdd: RDD[T]): RDD[T] = {
    // An RDD that is already checkpointed is returned untouched, and no input paths are recorded
    // for it.
    if (SparkLineageUtil.isCheckpointed(origRdd)) {
      logWarn("markCheckpoint was called with an already checkpointed original RDD, ignoring")
      origRdd
    } else {
      // Any failure while finding or recording paths is dropped by the discarded Try, and the RDD
      // is still checkpointed.
      Try {
        logInfo(s"Garsalix checkpointing rdd.id=${origRdd.id}")
        val rddInputPaths = SparkLineageUtil.findRDDInputsPaths(origRdd).map(_._1).distinct.toBuffer
        logInfo(s"Garsalix checkpointing rdd.id=${origRdd.id} found ${rddInputPaths.length} input paths")
        // Marking the same RDD id again replaces its earlier path list.
        checkpointedRddCache.atomicallyUpdate(old =>
          old ++ Map(origRdd.id -> rddInputPaths)
        )
      }
      // checkpoint() only marks the RDD; the data is written when the next action runs on it.
      origRdd.checkpoint()
      origRdd
    }
  }

  /**
   * Builds a new qualifier from the context's Hadoop configuration on each call.
   */
  def getQualifiedPath(sparkContext: SparkContext, path: String): String = {
    val pathQualifier = new HDFSPathQualifierWithFallback(sparkContext.hadoopConfiguration)
    pathQualifier.qualify(path)
  }

  def clearSchemasCache() = garsalixSchemaCache.atomicallyUpdate(old => Map.empty)

  /**
    * Add schema to the local cache.
    * For an input RDD, resolves its input paths by calling `verifyAndRegisterRDD(schemaInfo.outputDtoRdd, path, schemaInfo)`.
    */
  def addSchema(dsType: RddDatasourceType.Value, path: String, schema: CsvSchemaInfo[_]): Unit = {
    // Input paths go through verifyAndRegisterRDD, so they may be stored under resolved and
    // qualified source paths rather than the given one. Output paths are stored exactly as passed.
    dsType match {
      case RddDatasourceType.Input => {
        verifyAndRegisterRDD(schema.outputDtoRdd, path, schema)
      }
      case RddDatasourceType.Output =>
        addSchemaInternal(dsType, path, schema)
    }

  }

  private[rdd] def addSchemaInternal(dsType: RddDatasourceType.Value, path: String, schema: CsvSchemaInfo[_]) = {
    // The key is stored as passed. Callers are expected to qualify it, since lookups compare
    // against qualified paths.
    // Merging with ++ means a later schema for the same (type, path) replaces the earlier one.
    garsalixSchemaCache.atomicallyUpdate(old =>
      old ++ Map(dsType -> path -> schema)
    )
  }

  def listSchemas = garsalixSchemaCache.get()

  /**
   * Keeps only the path part of Input keys; Output entries are excluded.
   */
  def listAllInputPaths = garsalixSchemaCache.get().keySet.filter(_._1 == RddDatasourceType.Input).map(_._2)

  def getInputInfo(path: String)(implicit sc: SparkContext): Option[CsvSchemaInfo[_]] = {
    getDatasourceInfo(path)
  }

  def getDatasourceInfo(path: String, dsType: RddDatasourceType.Value = RddDatasourceType.Input)(implicit sc: SparkContext): Option[CsvSchemaInfo[_]] = {
    val qPath = getQualifiedPath(sc, path)
    logInfo(s"About to find ${dsType} Schema for $path, qualified path = $qPath, existing input path keys: ${garsalixSchemaCache.get().keySet}")

    garsalixSchemaCache.get().get(dsType -> qPath) match {
      case x@Some(_) =>
        logInfo(s"Found Schema for qualified path ($qPath) in `garsalixSchemaCache` for $path")
        x
      case None =>
        logInfo(s"While finding Schema for qualified path $qPath nothing matched in `garsalixSchemaCache`, we're going to scan `garsalixSchemaCache` reported paths to match it partially (`reported startsWith path`) for $path")
        // partial match: the qualified path starts with a reported path
        val found = garsalixSchemaCache.get().filterKeys {
          case (dsTypeActual, reportedPath) if dsTypeActual == dsType =>
            val matching = qPath.startsWith(reportedPath)
            if (matching) {
              logInfo(s"Found matching reported path $reportedPath to find Schema for qualified path $qPath in `garsalixSchemaCache` for $path")
            }
            matching
          case _ => false
        }.toSeq
        if (found.isEmpty) {
          logInfo(s"***WARN*** While finding Schema for qualified path $qPath nothing matched EVEN PARTIALLY in `garsalixSchemaCache` for $path")
          Option.empty[CsvSchemaInfo[_]]
        } else if (found.size > 1) {
          logInfo(s"***KINDA GOOD*** While finding Schema for qualified path $qPath SEVERAL PARTIAL matches have been found in `garsalixSchemaCache` for $path. The reported paths are ${found.map(_._1._2).mkString(", ")}")
          // just return the info for the longest reported path
          val longestPathOne = found.sortBy(-_._1._2.length).head
          logInfo(s"***KINDA GOOD*** Because finding Schema for qualified path $qPath SEVERAL PARTIAL matches have been found in `garsalixSchemaCache` for $path, we're going to use the smallest reported path: ${longestPathOne._1._2}")
          // we care only about the schema info
          Some(longestPathOne._2)
        } else {
          val one = found.head
          logInfo(s"***GOOD*** While finding Schema for qualified path $qPath ONE PARTIAL matches has been found in `garsalixSchemaCache` for $path. The reported path is ${one._1._2}")
          // we care only about the schema info
          Some(one._2)
        }
    }
  }

  /**
   * Gives the tracked attributes (at most 500) for an input path, or None when the path is
   * unknown.
   */
  def getInputRDDSchema(path: String)(implicit sc: SparkContext) = {
    getInputInfo(path).map(_.attributes)
  }

  def getInputRddDataframe(path: String, sqlContext: SQLContext): Option[DataFrame] = {
    getInputInfo(path)(sqlContext.sparkContext).map { datasetInfo =>
      rddToDataframe(datasetInfo, sqlContext)
    }
  }

  /**
   * Returns the analyzed logical plan of the DataFrame rebuilt from the tracked RDD.
   */
  def getInputRddPlan(path: String, sqlContext: SQLContext) = {
    getInputRddDataframe(path, sqlContext).map(sparkDS =>
      // TODO: shall we use `analyzed` or `optimizedPlan`?
      sparkDS.queryExecution.analyzed
    )
  }

  // DEBUG PURPOSE
  def debugSchemasReport(sqlContext: SQLContext) = {
    // show(2) runs a Spark job on each tracked RDD; its failures are swallowed so one bad entry
    // does not stop the report.
    listSchemas.foreach { case (key, datasetInfo) =>
      val dataset = rddToDataframe(datasetInfo, sqlContext)
      println(s"some dataset data for DS [$key]:")
      Try(dataset.show(2))
    }
  }

  /**
   * Casts the existentially typed RDD and encoder to Any so they can be paired. This works only
   * because both came from the same CsvSchemaInfo[T], which keeps them of one element type.
   */
  def rddToDataframe(datasetInfo: CsvSchemaInfo[_], sqlContext: SQLContext): DataFrame = {
    def toDataset[T](rdd: RDD[T], encoder: Encoder[T]): Dataset[T] = {
      sqlContext.implicits.rddToDatasetHolder(rdd)(encoder).toDS()
    }

    // TODO: why is this preferred over doing `createDataFrame`/`createDataset` with an `RDD[Row]`
    //    by creating a Row with a Schema created by inspection provided to the data-frame factory method
    val anyRdd: RDD[Any] = datasetInfo.outputDtoRdd.asInstanceOf[RDD[Any]]
    val dataset: Dataset[Any] = toDataset(anyRdd, datasetInfo.encoder.asInstanceOf[Encoder[Any]])
    dataset.toDF()
  }

  def printSchemas = {
    println(garsalixSchemaCache.get().mapValues(_.outputDtoClassTag.toString()))
  }

  /**
   * Registers the same schema under every source path found in the RDD lineage whose flag is true.
   * If resolution fails or finds nothing, the given inputPath is used instead. Every path is
   * qualified before it is stored.
   */
  def verifyAndRegisterRDD[T1, T2](origRdd: RDD[T1], inputPath: String, schemaInfo: CsvSchemaInfo[T2]): Unit = {
    val resolvedInputPaths =
      Try {
        // this operation might fail
        SparkLineageUtil.findRDDInputsPaths(origRdd).collect {
          case (p, true) => p
        }
      }.toOption.toSeq.flatten

    val paths = if (resolvedInputPaths.nonEmpty) resolvedInputPaths else List(inputPath)

    if(paths.size > 1) {
      logWarn(s"Garsalix currently assumes RDD input dir $inputPath to contain no more than one file per RDD for optimized RDD DataStats to be correctly reported")
    }

    paths
      .map(getQualifiedPath(origRdd.sparkContext, _))
      .foreach { p =>
        addSchemaInternal(RddDatasourceType.Input, p, schemaInfo)
      }
  }

  object Implicit {

    /**
     * Adds garsalixReadTextFile to SparkContext; it keeps the text RDD and the path together so
     * the DTO mapping that follows can be registered.
     */
    implicit class SparkContextWrapper(sc: SparkContext) {

      // allows to track the RDD and the DTO schema all at once!
      def garsalixReadTextFile(path: String, minPartitions: Int = sc.defaultMinPartitions) = {
        val textRdd = sc.textFile(path, minPartitions)
        new GarsalixCsvInputStringRddDtoToDtoWrapper(textRdd, path)
      }
    }

    /**
     * Applies only to RDDs whose element type has both a ClassTag and an Encoder in implicit
     * scope.
     */
    implicit class DatasourceSchemaMarkers[T: ClassTag : Encoder](rdd: RDD[T]) {

      def garsalixMarkCsvOutputSchema(arrayRdd: Option[RDD[Array[Any]]], rddFields: Option[Seq[RddField]]) = {
        new GarsalixCsvRddDtoToTextWriteWrapper(rdd, rddFields, arrayRdd)
      }
    }

  }

  /**
   * Holds the DTO RDD before it is serialized, so the schema recorded on save describes DTO
   * fields, not the serialized lines.
   */
  class GarsalixCsvRddDtoToTextWriteWrapper[DtoT](rdd: RDD[DtoT],
                                               rddFields: Option[Seq[RddField]] = Option.empty,
                                               arrayRdd: Option[RDD[Array[Any]]] = Option.empty
                                              )(implicit dtoEnc: Encoder[DtoT], dtoClassTag: ClassTag[DtoT]) {
    def mapPartitions[SerT: ClassTag](f: Iterator[DtoT] => Iterator[SerT],
                      preservesPartitioning: Boolean = false
                     ): GarsalixCsvRddWriteWrapper[DtoT, SerT] = {
      val mapped = rdd.mapPartitions(f, preservesPartitioning)
      new GarsalixCsvRddWriteWrapper(mapped, dtoSchema)
    }

    def map[SerT: ClassTag](f: DtoT => SerT): GarsalixCsvRddWriteWrapper[DtoT, SerT] = {
      val mapped = rdd.map(f)
      new GarsalixCsvRddWriteWrapper(mapped, dtoSchema)
    }

    /**
     * Each call builds a new CsvSchemaInfo around the unserialized DTO RDD.
     */
    private def dtoSchema = {
      new CsvSchemaInfo(rdd, dtoEnc, dtoClassTag, arrayRdd, rddFields = rddFields)
    }
  }

  // just tracking the original path, string based RDD
  class GarsalixCsvInputStringRddDtoToDtoWrapper[T: ClassTag](textRdd: RDD[T], inputPath: String) {
    def mapPartitions[U: ClassTag : Encoder](f: Iterator[T] => Iterator[U],
                             preservesPartitioning: Boolean = false
                            ) = {
      val mapped = textRdd.mapPartitions(f, preservesPartitioning)
      new GarsalixInputDtoRddSchemaAdderWrapper(mapped, textRdd, inputPath)
    }

    def map[U: ClassTag : Encoder](f: T => U) = {
      val mapped = textRdd.map(f)
      new GarsalixInputDtoRddSchemaAdderWrapper(mapped, textRdd, inputPath)
    }
  }

  /**
   * Nothing is registered until garsalixMarkCsvInputSchema is called; mapping alone only builds
   * this wrapper.
   */
  class GarsalixInputDtoRddSchemaAdderWrapper[T, O]
    (mappedRdd: RDD[T], origRdd: RDD[O], inputPath: String,
     typedRDD: Option[RDD[Array[Any]]] = Option.empty,
     rddFields: Option[Seq[RddField]] = Option.empty)
    (implicit mappedClassTag: ClassTag[T], origClassTag: ClassTag[O], encoder: Encoder[T]) {
    def getMappedRdd = mappedRdd

    private def toSchema = {
      new CsvSchemaInfo(mappedRdd, encoder, classTag[T], typedRDD, rddFields = rddFields)
    }

    /**
     * Returns a new wrapper instead of changing this one; the schema is built from whichever
     * wrapper the mark call is made on.
     */
    def withRddInfo(typedRDD: RDD[Array[Any]], rddFields: Seq[RddField]) = {
      new GarsalixInputDtoRddSchemaAdderWrapper(mappedRdd, origRdd, inputPath, Some(typedRDD), Some(rddFields))
    }

    /**
     * Registers the input, then hands back the mapped DTO RDD for normal use.
     */
    def garsalixMarkCsvInputSchema() = {
      verifyAndRegisterRDD(origRdd, inputPath, schemaInfo = toSchema)
      mappedRdd
    }
  }

  class GarsalixCsvRddWriteWrapper[DtoT: ClassTag : Encoder, SerializedT](serRdd: RDD[SerializedT], schemaInfo: CsvSchemaInfo[DtoT]) {
    /**
     * The save runs first, so an exception from it propagates and nothing is recorded for that
     * path.
     */
    def garsalixSaveAsTextFile(path: String): Unit = {
      serRdd.saveAsTextFile(path)
      _trackSave(path)
    }

    /**
     * The output schema is always registered under the qualified path. Failures while building or
     * reporting the synthetic save come back as a Failure and are not thrown. getOrCreate reuses
     * the active session when there is one.
     */
    def _trackSave(path: String, format: String = "text file"): Try[Unit] = {
      val qualifiedPath = getQualifiedPath(serRdd.sparkContext, path)
      addSchemaInternal(RddDatasourceType.Output, qualifiedPath, schemaInfo)
      // and try to produce an event to reflect the save
      Try {
        val spark = SparkSession.builder().config(serRdd.sparkContext.getConf).getOrCreate()
        val outDs = rddToDataframe(schemaInfo, spark.sqlContext)
        val fakeSavePlan = FakeInMemDatasource.createFakeInMemSaveCommand(outDs, qualifiedPath, format)
        // SKIP: else Spark 3.4 runs the fake command once the listener looks at the plan and reports it a second time
        val fakeSaveQe = outDs.sparkSession.sessionState.executePlan(fakeSavePlan, org.apache.spark.sql.execution.CommandExecutionMode.SKIP)
        GarsalixSparkHacks.callSparkListenerOnSuccess("save", fakeSaveQe)
      }
    }

    // TODO: factorize by delegating to `def garsalixSaveAsTextFile(path: String) {}`
    import org.apache.hadoop.io.compress.CompressionCodec

    /**
     * Does the same as garsalixSaveAsTextFile, but writes through the given compression codec.
     */
    def saveAsTextFile(path: String, codec: Class[_ <: CompressionCodec]): Unit = {
      serRdd.saveAsTextFile(path, codec)
      _trackSave(path)
    }
  }

}
