/*
 * Defines the contract for building schema-level lineage from existing data flow, input schemas
 * and an output schema. It also provides a lookup that turns a configured strategy name into a
 * column-name matcher.
 */
package io.garsalix.sparkcollector.lineage.utils

import io.garsalix.dam.model.{Schema, SchemaLineageDependencyDef}

trait LineageFallbackStrategy {
  def apply(existingDataFlow: Seq[SchemaLineageDependencyDef], inputSchemas: Seq[Schema], outputSchema: Schema): Seq[SchemaLineageDependencyDef]
}

object LineageFallbackStrategy {
  /**
   * These names accepted by withName are also exposed as constants; the other accepted names
   * appear only as literals in its match.
   */
  val CaseInsensitiveNameOrAll2AllMatcherStratName = "CaseInsensitiveNameOrAll2AllMatcherStrat"
  val ColumnLineageFullyDisabledStatName = "ColumnLineageFullyDisabledStat"
  val AllToAllLineageStratName = "AllToAllLineageStrat"

  /**
   * Builds a new matcher on each call, with nFieldsPerInput as the per-input cap. Unknown names
   * give None, and the disabled strategy is one shared object that ignores nFieldsPerInput.
   */
  def withName(name: String, nFieldsPerInput: Int): Option[ColumnNameMatcherStrategy] = {
    name match {
      case "CaseInsensitiveColumnNameMatcherStrat" => Some(new CaseInsensitiveColumnNameMatcherStrat(nFieldsPerInput))
      case "CaseSensitiveColumnNameMatcherStrat" => Some(new CaseSensitiveColumnNameMatcherStrat(nFieldsPerInput))
      case AllToAllLineageStratName => Some(new AllToAllLineageStrat(nFieldsPerInput))
      case CaseInsensitiveNameOrAll2AllMatcherStratName => Some(new CaseInsensitiveNameOrAll2AllMatcherStrat(nFieldsPerInput))
      case ColumnLineageFullyDisabledStatName => Some(ColumnLineageFullyDisabledStat)
      case "OutFieldEndsWithInFieldNameLineageStrat" => Some(new OutFieldEndsWithInFieldNameLineageStrat(nFieldsPerInput))
      case "OutFieldStartsWithInFieldNameLineageStrat" => Some(new OutFieldStartsWithInFieldNameLineageStrat(nFieldsPerInput))
      case _ => None
    }
  }
}
