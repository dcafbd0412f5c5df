package io.garsalix.sparkcollector.lineage.utils

/**
 * Means there is no col-2-col level lineage. Only table-level
 */
object ColumnLineageFullyDisabledStat extends ColumnNameMatcherStrategy(0) {
  override def columnsDisabled: Boolean = true
  /**
   * apply never calls this, because columnsDisabled is true.
   */
  override def filterFieldNameMatches(inputFields: Seq[String], outputField: String) = ???
}
