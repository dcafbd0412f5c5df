/*
 * Links an output column to each input column whose name is a suffix of it, so "user_id" matches
 * "id".
 */
package io.garsalix.sparkcollector.lineage.utils

class OutFieldEndsWithInFieldNameLineageStrat(maxInputFieldsPerInputSchema: Int) extends ColumnNameMatcherStrategy(maxInputFieldsPerInputSchema) {
  override def filterFieldNameMatches(inputFields: Seq[String], outputField: String): Seq[String] = {
    inputFields.filter(inputField => outputField.endsWith(inputField))
  }
}
