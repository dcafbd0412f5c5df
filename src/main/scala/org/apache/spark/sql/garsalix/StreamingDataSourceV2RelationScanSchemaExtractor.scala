/*
 * Pattern-matches streaming data source V2 relations into an iterator of source URIs, each paired
 * with the scan's read schema as attributes. Values that are not such relations do not match.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.sparkplugins.kafka.KafkaExtractor
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.execution.datasources.v2.StreamingDataSourceV2Relation

object StreamingDataSourceV2RelationScanSchemaExtractor extends GarsalixLogging {
  def unapply(o: Any): Option[Iterator[(String, Seq[AttributeReference])]] = {
    o match {
      case relation: StreamingDataSourceV2Relation =>
        val pathsAndSchemas = relation.scan match {
          // Every Kafka URI is paired with the same schema from the scan.
          case KafkaExtractor(uris) => uris.map(uri => uri -> relation.scan.readSchema().toAttributes).toIterator
          case _ =>
            log.warn(s"Got unsupported StreamingDataSourceV2Relation.scan class=${relation.scan.getClass}")
            // Unsupported scans still match and return Some of an empty iterator after a warning
            // is logged.
            Map.empty[String, Seq[AttributeReference]].toIterator
        }
        Some(pathsAndSchemas)
      case _ =>
        None
    }
  }
}
