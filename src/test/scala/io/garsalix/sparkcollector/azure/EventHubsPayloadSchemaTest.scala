/*
 * Reports a manual payload schema for an Event Hubs stream and checks the schema name and the
 * prefixed field names that reached the server.
 */
package io.garsalix.sparkcollector.azure

import io.garsalix.sparkcollector.TrackedSpark
import org.apache.spark.eventhubs.EventHubsConf
import org.apache.spark.sql.garsalix.EventHubsCustomSchema
import org.apache.spark.sql.types.{DoubleType, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class EventHubsPayloadSchemaTest {

  @Test
  def payloadSchemaIsReportedForTheEventHub(): Unit = {
    val connStr = "Endpoint=sb://shop-ns.servicebus.windows.net/;SharedAccessKeyName=reader;SharedAccessKey=c2VjcmV0;EntityPath=orders"
    val reported = TrackedSpark.run() { (spark, _) =>
      val df = spark.readStream.format("eventhubs").options(EventHubsConf(connStr).toMap).load()
      // The "body." prefix is put before each field name, and "json" is the format.
      EventHubsCustomSchema.reportCustomSchema(df, new StructType().add("amount", DoubleType), "body.", "json")
    }
    // The schema is found by its name prefix; get fails the test when none was reported.
    val schema = reported.schemas.get.map(_.entity).find(_.name.startsWith("Manual schema")).get
    // The expected name keeps only the endpoint and entity path of the connection string, followed
    // by the format. The dots in the pattern match any character.
    assertTrue(schema.name.matches("Manual schema for Azure Eventhub :: Endpoint=sb://shop-ns.servicebus.windows.net/?;EntityPath=orders json"), schema.name)
    assertEquals(Seq("body.amount"), schema.pk.fields.map(_.name))
  }
}
