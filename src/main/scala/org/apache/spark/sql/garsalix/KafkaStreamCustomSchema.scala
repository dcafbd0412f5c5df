/*
 * Finds Kafka streaming sources in a DataFrame's logical plan and registers a caller-supplied
 * schema for each Kafka URI found. `StreamDataframeKafkaExtractor` walks the plan depth first and
 * collects every `StreamingRelationV2` whose source is "kafka". Its `extractUris` turns each
 * relation's extra options into URIs. `reportCustomSchema` then calls `CustomSchemaUtils` once per
 * URI.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.dam.model.Schema
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spline.SplineDatatypeConverters
import io.garsalix.sparkcollector.sparkplugins.kafka.KafkaExtractor
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.streaming.StreamingRelationV2
import org.apache.spark.sql.types.{StructType}
import org.apache.spark.sql.DataFrame

object StreamDataframeKafkaExtractor extends SplineDatatypeConverters with GarsalixLogging {
  def findRelationInPlan(p: LogicalPlan): Seq[StreamingRelationV2] = {
    p match {
      // Recursion stops at a matching Kafka node and does not look below it; a leaf that is not
      // Kafka yields Nil.
      case rd: StreamingRelationV2 if rd.sourceName == "kafka" =>
        Seq(rd)
      case plan => if(plan.children.nonEmpty) plan.children.flatMap(findRelationInPlan) else Nil
    }
  }

  def extractUris(df: DataFrame) = {
    val kafkaRels = findRelationInPlan(df.queryExecution.logical)
    kafkaRels.flatMap({ kafkaRel =>
      KafkaExtractor.extractUris(kafkaRel.extraOptions)
    })
  }
}

object KafkaStreamCustomSchema extends SplineDatatypeConverters with GarsalixLogging {

  def reportCustomSchema(
    df: DataFrame,
    structTypeSchema: StructType,
    fieldNamePrefix: String,
    schemaDesc: String
  ): Seq[Seq[Schema]] = {
    val uris = StreamDataframeKafkaExtractor.extractUris(df)
    // An empty result is only logged; the method still returns an empty Seq instead of failing.
    if(uris.isEmpty){
      logWarn(s"Couldnt find any Kafka stream sources in the provided DataFrame, so wont register any custom schema")
    }
    // One inner Seq is returned per URI, in plan order, and duplicate URIs are reported again.
    uris.map(dsLocation => {
      CustomSchemaUtils.reportCustomSchemaForUri(df.sparkSession, dsLocation, structTypeSchema, fieldNamePrefix, schemaDesc, "kafka")
    })
  }
}
