/*
 * Links an output column to each input column whose name is a prefix of it, so "id_hash" matches
 * "id".
 */
package io.garsalix.sparkcollector.lineage.utils

class OutFieldStartsWithInFieldNameLineageStrat(maxInputFieldsPerInputSchema: Int) extends ColumnNameMatcherStrategy(maxInputFieldsPerInputSchema) {
  override def filterFieldNameMatches(inputFields: Seq[String], outputField: String): Seq[String] = {
    inputFields.filter(inputField => outputField.startsWith(inputField))
  }
}
