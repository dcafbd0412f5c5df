/*
 * Turns a Postgres JSON explain plan into the columns read from each relation. extract walks the
 * JSON recursively and emits a "schema.relation" name with its columns for each object holding
 * both Schema and Relation Name. parseExplain groups these pairs by name and folds each group with
 * combineColumns, so repeated relations merge into one entry.
 */
package io.garsalix.sparkcollector.sparkplugins.jdbc

import org.apache.spark.sql.garsalix.sparkplugins.jdbc.{AllColumns, ExtractedJdbcColumns, SomeColumns}
import caldezo.garsalix.org.json4s._
import caldezo.garsalix.org.json4s.JsonAST.JObject
import caldezo.garsalix.org.json4s.jackson.JsonMethods._

object GarsalixPostgresExplainParser {
  val REL_NAME_KEY = "Relation Name"
  val SCHEMA_KEY = "Schema"
  val OUTPUT_KEY = "Output"
  val ALIAS_KEY = "Alias"

  /**
   * Two explicit column sets are unioned, and if either side is AllColumns the merge widens to
   * AllColumns.
   */
  def combineColumns(cs1: ExtractedJdbcColumns, cs2: ExtractedJdbcColumns): ExtractedJdbcColumns = (cs1,cs2) match {
    case (SomeColumns(cols1), SomeColumns(cols2)) => SomeColumns(cols1 ++ cols2)
    case _ => AllColumns
  }
  def parseExplain(jsonStr: String): Seq[(String, ExtractedJdbcColumns)] = {
    extract(parse(jsonStr))
      .groupBy(_._1)
      .mapValues(grouped => grouped.map(_._2).reduce(combineColumns))
      .toSeq
  }

  // Walks the explain plan JSON and collects "schema.relation" -> read columns for every relation node
  def extract(jv: JValue): Seq[(String, ExtractedJdbcColumns)] = {
    jv match {
      case JArray(arr) =>
        arr.flatMap(extract)
      case JSet(set) =>
        set.toSeq.flatMap(extract)
      case obj: JObject if obj.values.contains(SCHEMA_KEY) && obj.values.contains(REL_NAME_KEY) =>
        val dsOpt = for {
          JField(SCHEMA_KEY, JString(schema)) <- obj.obj
          JField(REL_NAME_KEY, JString(relationName)) <- obj.obj
        } yield {
          val outputColumnNames = for {
            JField(ALIAS_KEY, JString(alias)) <- obj.obj
            JField(OUTPUT_KEY, JArray(arr)) <- obj.obj
            JString(outputColumn) <- arr
          } yield {
            // Strips the alias prefix: with alias t, output "t.id" becomes "id".
            outputColumn.replace(s"$alias.", "")
          }
          // A missing Alias or an Output with no strings gives AllColumns rather than an empty
          // set.
          val outputColumns = if (outputColumnNames.isEmpty) AllColumns else SomeColumns(outputColumnNames.toSet)
          s"$schema.$relationName" -> outputColumns
        }
        dsOpt
      case obj: JObject =>
        obj.obj.map(_._2).flatMap(extract)
      case _ => Nil
    }
  }
}
