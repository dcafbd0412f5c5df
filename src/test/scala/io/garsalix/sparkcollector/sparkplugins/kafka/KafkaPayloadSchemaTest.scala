/*
 * Reports a custom JSON payload schema for a Kafka stream with two bootstrap servers. It checks
 * that one manual schema appears per server, named from broker, topic and format, with each field
 * prefixed by value.
 */
package io.garsalix.sparkcollector.sparkplugins.kafka

import io.garsalix.sparkcollector.TrackedSpark
import org.apache.spark.sql.garsalix.KafkaStreamCustomSchema
import org.apache.spark.sql.types.{LongType, StringType, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class KafkaPayloadSchemaTest {

  @Test
  def payloadSchemaIsReportedForEachBootstrapServer(): Unit = {
    val reported = TrackedSpark.run() { (spark, _) =>
      val df = spark.readStream.format("kafka").option("kafka.bootstrap.servers", "b1:9092,b2:9092")
        .option("subscribe", "orders").load()
      // The stream is only loaded and never started, so no broker has to be reachable for the
      // report.
      KafkaStreamCustomSchema.reportCustomSchema(df, new StructType().add("id", LongType).add("item", StringType), "value.", "json")
    }
    val schemas = reported.schemas.get.map(_.entity).filter(_.name.startsWith("Manual schema"))
    assertEquals(Set("Manual schema for kafka://b1:9092/topic=orders json", "Manual schema for kafka://b2:9092/topic=orders json"),
      schemas.map(_.name).toSet)
    assertEquals(Seq("value.id" -> "long", "value.item" -> "string"), schemas.head.pk.fields.map(f => f.name -> f.fieldType))
  }
}
