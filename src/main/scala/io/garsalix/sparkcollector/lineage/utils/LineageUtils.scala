package io.garsalix.sparkcollector.lineage.utils

import io.garsalix.dam.model.{ProcessLineage, Schema, SchemaLineageDependencyDef}

object LineageUtils {

  /**
   * None when there is no column dependency at all (no output column, or none with an input column).
   */
  def maybeDepsOption(deps: Map[String, Seq[String]]): Option[Map[String, Seq[String]]] =
    if (deps.values.forall(_.isEmpty)) None else Some(deps)

  implicit class ProcessLineageHelpers(l: ProcessLineage) {
    def withDataflows(dataFlow: Seq[SchemaLineageDependencyDef]): ProcessLineage =
      l.copy(pk = l.pk.copy(dataFlow = dataFlow))

    /**
     * When no schema pair has column-level data dependencies, they are filled in by the fallback
     * strategy (e.g. matching column names), if one is given.
     */
    def withColumnLineageFallbackIfEmpty(strategy: Option[ColumnNameMatcherStrategy], inputSchemas: List[Schema], outputSchema: Schema): ProcessLineage =
      strategy match {
        case Some(st) if l.pk.dataFlow.forall(_.columnDataDependencies.forall(_.isEmpty)) =>
          withDataflows(st(l.pk.dataFlow, inputSchemas, outputSchema))
        case _ => l
      }
  }
}
