/*
 * Tags paths with one fixed value, kept in this object's own override map.
 */
package io.garsalix.sparkcollector.datasources.naming

object InternalDatasourceTags extends GenericKeyValueOverrides {

  val TAG_INPUT_LINEAGE_ONLY = "input_lineage_only"
  def tagAsInputLineageOnly(path: String): Unit = addOverride(path, TAG_INPUT_LINEAGE_ONLY)

}
