package io.garsalix.sparkcollector.lineage.model

final case class ColumnDependency(datasourcePath: String, inputColumn: String)

final case class LineageUtil(lin: DataFrameLineage) {

  /**
   * The input columns (data or control flow) that the output columns named `outputColumn` depend on.
   */
  def columnDependencies(outputColumn: String): Seq[ColumnDependency] = for {
    (outId, name) <- lin.outputQualifiedNames.toSeq if name == outputColumn
    (inId, _) <- lin.columnLineage.getOrElse(outId, Nil)
    path <- lin.columnDataSource.get(inId)
    inputColumn <- lin.inputQualifiedNames.get(inId)
  } yield ColumnDependency(path, inputColumn)
}
