/*
 * Describes one declared input by path, format and a column-to-type map, which is lazily turned
 * into nullable fields with null types read as "unknown".
 */
package io.garsalix.sparkcollector.lineage

import java.util

import io.garsalix.dam.model.FieldDef

import scala.collection.JavaConverters._

case class SimpleInputDsSchema(path: String, format: String, schema: util.Map[String, String]) {
  lazy val fields = schema.asScala.map { case (name, maybeDataType) =>
    FieldDef(name, Option(maybeDataType).getOrElse("unknown"), true)
  }.toSeq
}
