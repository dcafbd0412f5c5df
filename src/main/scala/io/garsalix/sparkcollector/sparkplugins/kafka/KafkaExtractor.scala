package io.garsalix.sparkcollector.sparkplugins.kafka

import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers
import org.apache.spark.sql.util.CaseInsensitiveStringMap

object KafkaExtractor {
  /**
   * Matched by class name, so the Kafka connector class is never referenced directly.
   */
  def unapply(maybeKafkaScan: Any): Option[Seq[String]] = maybeKafkaScan.getClass.getName match {
    case "org.apache.spark.sql.kafka010.KafkaSourceProvider$KafkaScan" =>
      // The options are read reflectively by field name, and an empty Option stays empty.
      ReflectionHelpers.reflectGetFieldIfExists[CaseInsensitiveStringMap](maybeKafkaScan, "options").map(extractUris)
    case _ =>
      None
  }

  def extractUris(optionsMap: CaseInsensitiveStringMap): Seq[String] = {
    val bootstrapServers = optionsMap.get("kafka.bootstrap.servers")
    val topic = optionsMap.get("subscribe")
    val serverUris = bootstrapServers.split(",").map(server => s"kafka://${server}/topic=${topic}")
    serverUris.toSeq
  }
}
