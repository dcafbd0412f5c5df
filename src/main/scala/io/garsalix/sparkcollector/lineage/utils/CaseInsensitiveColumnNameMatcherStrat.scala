/*
 * Links an output column to the input columns whose names are equal to it once both are
 * lowercased, so "ID" matches "id".
 */
package io.garsalix.sparkcollector.lineage.utils

class CaseInsensitiveColumnNameMatcherStrat(maxInputFieldsPerInputSchema: Int) extends ColumnNameMatcherStrategy(maxInputFieldsPerInputSchema) {
  override def filterFieldNameMatches(inputFields: Seq[String], outputField: String): Seq[String] = {
    inputFields.filter(inputField => inputField.toLowerCase == outputField.toLowerCase())
  }
}
