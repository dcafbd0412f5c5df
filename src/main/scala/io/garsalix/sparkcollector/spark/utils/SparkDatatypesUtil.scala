/*
 * Lists the names of a schema's top-level numeric fields, in schema order.
 */
package io.garsalix.sparkcollector.spark.utils

import org.apache.spark.sql.types.{NumericType, StructType}

object SparkDatatypesUtil {

  def numericFieldNames(schema: StructType) = {
    schema.fields.filter(_.dataType.isInstanceOf[NumericType]).map(_.name)
  }
}
