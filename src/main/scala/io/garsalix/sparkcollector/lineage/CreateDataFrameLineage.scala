/*
 * Keeps a process-wide cache from inputs id to declared input datasources, so that DataFrames
 * built in memory can report where their data came from. registerLineage records a format override
 * for each input path and then stores the list. dataframeWithLineageTag tags a DataFrame with
 * PREFIX plus the id. Later, unapply reads the tag from a logical plan and turns the cached
 * entries into path and attribute pairs.
 */
package io.garsalix.sparkcollector.lineage

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.utils.AtomicRefUtils._
import io.garsalix.sparkcollector.datasources.naming.DatasourceFormatOverrides
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.rdd.{RDDTrackers, SparkUtils}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.garsalix.CreateDataFrameLineageTag
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConverters._
import scala.util.Try

object CreateDataFrameLineage  extends GarsalixLogging {

  val PREFIX = "ksu_createDataFrame_id_"

  /**
   * Holds an immutable map inside the reference, so each get returns one whole map and is never a
   * half-applied update.
   */
  val manualLineageCache: AtomicReference[Map[String, Seq[SimpleInputDsSchema]]] = new AtomicReference(Map.empty[String, Seq[SimpleInputDsSchema]])

  def hasCustomLineages = manualLineageCache.get.nonEmpty

  def retrieveLineageByTag(inputsTag: String): Option[Seq[SimpleInputDsSchema]] = {
    manualLineageCache.get().get(inputsTag)
  }

  def storeLineage(inputsId: String, inputDatasources: Seq[SimpleInputDsSchema]): Unit = {
    manualLineageCache.atomicallyUpdate { old =>
      // A second call with the same id replaces the earlier list rather than appending to it.
      old ++ Map(inputsId -> inputDatasources)
    }
  }

  def clearLineages(): Unit = {
    manualLineageCache.atomicallyUpdate { old =>
      Map.empty[String, Seq[SimpleInputDsSchema]]
    }
  }

  def makeInputsTag(inputsId: String) = PREFIX + inputsId

  /**
   * For example, "ksu_createDataFrame_id_42" gives Some("42"), and any string without the prefix
   * gives None.
   */
  def extractInputsTag(collectMetricsId: String): Option[String] = if (collectMetricsId.startsWith(PREFIX)) {
    Some(collectMetricsId.stripPrefix(PREFIX))
  } else {
    None
  }

  def dataframeWithLineageTag(df: DataFrame, inputsId: String): DataFrame = {
    val inputsTag = makeInputsTag(inputsId)
    CreateDataFrameLineageTag.addTagToSparkDf(df, inputsTag)
  }

  def registerLineage(
                       sparkSession: SparkSession,
                       inputsId: String,
                       inputDatasources: java.util.List[SimpleInputDsSchema]
                    ): Unit = {
    for (input<-inputDatasources.asScala) {
      // Inputs with a null format add no override, but they are still stored below.
      Option(input.format).foreach { fmt =>
        val origPath = input.path
        // If qualifying the path throws, the raw path becomes the override key.
        val qualifiedPath = Try(RDDTrackers.getQualifiedPath(sparkSession.sparkContext, origPath)).toOption.getOrElse(origPath)
        DatasourceFormatOverrides.addOverride(qualifiedPath, fmt)
      }
    }
    storeLineage(inputsId, inputDatasources.asScala)
  }

  def hasInputs(plan: LogicalPlan): Boolean =
    CreateDataFrameLineageTag.unapply(plan).nonEmpty

  def unapply(plan: LogicalPlan): Option[Seq[(String, Seq[AttributeReference])]] = {
    CreateDataFrameLineageTag.unapply(plan) match {
      case Some(inputsTag) =>
        // This is Some even when the cache holds nothing for the tag, giving an empty sequence, so
        // any tagged plan matches.
        val res = Some(extractInputPathsAndSchemaByTag(inputsTag))
        logInfo(s"Found Garsalix in-mem DS tag=$inputsTag, extractedLineage=${res}")
        res
      case None =>
        None
    }
  }

  def extractInputPathsAndSchemaByTag(inputsTag: String): Seq[(String, Seq[AttributeReference])] = {
    // An unknown tag yields an empty Seq. Each input yields one pair, with field types converted
    // by SparkUtils.strToDatatype.
    retrieveLineageByTag(inputsTag).toSeq.flatMap { inputs =>
      inputs.flatMap { i => Seq(
        i.path -> i.fields.map{ f => AttributeReference(f.name, SparkUtils.strToDatatype(f.fieldType))() }
      )}
    }
  }
}
