/*
 * Tries case-insensitive name matching first. When no input column matches, it falls back to
 * linking every input column, so an output column gets no inputs only when the input schema has no
 * columns.
 */
package io.garsalix.sparkcollector.lineage.utils

import io.garsalix.sparkcollector.lineage.utils.LineageSizeLimits._
class CaseInsensitiveNameOrAll2AllMatcherStrat(maxInputFieldsPerInputSchema: Int) extends ColumnNameMatcherStrategy(maxInputFieldsPerInputSchema) {
  val caseInsensitiveMatcher = new CaseInsensitiveColumnNameMatcherStrat(maxInputFieldsPerInputSchema)
  override def filterFieldNameMatches(inputFields: Seq[String], outputField: String): Seq[String] = {
    caseInsensitiveMatcher.filterFieldNameMatches(inputFields, outputField).orIfEmpty(inputFields)
  }
}
