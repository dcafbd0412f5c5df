/*
 * Matches every input column to each output column regardless of names; the shared apply caps the
 * count.
 */
package io.garsalix.sparkcollector.lineage.utils

class AllToAllLineageStrat(maxInputFieldsPerInputSchema: Int) extends ColumnNameMatcherStrategy(maxInputFieldsPerInputSchema) {
  override def filterFieldNameMatches(inputFields: Seq[String], outputField: String): Seq[String] = inputFields
}
