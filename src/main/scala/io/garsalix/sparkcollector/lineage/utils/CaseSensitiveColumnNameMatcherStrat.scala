/*
 * Links an output column only to input columns with exactly the same name, case included, so "Id"
 * misses "id".
 */
package io.garsalix.sparkcollector.lineage.utils

class CaseSensitiveColumnNameMatcherStrat(maxInputFieldsPerInputSchema: Int) extends ColumnNameMatcherStrategy(maxInputFieldsPerInputSchema) {
  override def filterFieldNameMatches(inputFields: Seq[String], outputField: String): Seq[String] = {
    inputFields.filter(inputField => inputField == outputField)
  }
}
