package io.garsalix.sparkcollector.spark.inputs.filters

import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.types._

/**
 * Renders a literal as plain SQL for the reported input filters: 'it''s', 5, 1.5, TRUE, NULL, without
 * Spark's type suffixes (5L, 1.5D); dates, timestamps and the rest as Spark renders them
 * (DATE '2020-01-31').
 */
object SqlLiteralConverter {
  def convert(l: Literal): String = (l.value, l.dataType) match {
    case (null, _) => "NULL"
    case (s, StringType) => "'" + s.toString.replace("'", "''") + "'"
    case (b: Boolean, BooleanType) => if (b) "TRUE" else "FALSE"
    case (d: Double, _) if d.isNaN || d.isInfinite => l.sql
    case (f: Float, _) if f.isNaN || f.isInfinite => l.sql
    case (n, _: NumericType) => n.toString
    case _ => l.sql
  }
}
