package io.garsalix.sparkcollector.lineage.utils

import io.garsalix.dam.model.ModelHelpers.SchemaHelper
import io.garsalix.dam.model.{Schema, SchemaLineageDependencyDef}

abstract class ColumnNameMatcherStrategy(maxInputFieldsPerInputSchema: Int) extends LineageFallbackStrategy {

  def filterFieldNameMatches(inputFields: Seq[String], outputField: String): Seq[String]

  def columnsDisabled = false

  def apply(
             existingDataFlow: Seq[SchemaLineageDependencyDef],
             inputSchemas: Seq[Schema],
             outputSchema: Schema
           ): Seq[SchemaLineageDependencyDef] = {
    // group existing lineage by the compact form of its (input, output) schema refs
    val existingDataFlowBySchemas = existingDataFlow.groupBy(
      x => (x.fromSchemaRef.compact, x.toSchemaRef.compact)
    )
    // Gives exactly one entry per input schema, in input order. Existing entries whose schema pair
    // is not among these inputs are not returned.
    inputSchemas.map { inSchema =>

      val inSchemaRef = inSchema.toRef
      val outputSchemaRef = outputSchema.toRef
      // check if we already have an entry for this pair of schemas
      // else - it might be lineage from API - hence without column level
      val existingColumnDeps: Seq[SchemaLineageDependencyDef] = existingDataFlowBySchemas.getOrElse(
        (inSchemaRef.compact, outputSchemaRef.compact),
        // no previous lineage for this pair of input/output schemas
        Seq()
      )

      SchemaLineageDependencyDef(
        fromSchemaRef = inSchemaRef,
        toSchemaRef = outputSchemaRef,
        columnDataDependencies = if (columnsDisabled) None else {
          // Every output field gets at most maxInputFieldsPerInputSchema matches from this input;
          // a cap of 0 leaves every list empty.
          LineageUtils.maybeDepsOption(outputSchema.pk.fields.map(_.name).map(outField =>
            outField -> filterFieldNameMatches(inSchema.pk.fields.map(_.name), outField).take(maxInputFieldsPerInputSchema)
          ).toMap)
        },
        columnControlDependencies = if (columnsDisabled) None else existingColumnDeps.map(_.columnControlDependencies).headOption.flatten
      )
    }
  }
}
