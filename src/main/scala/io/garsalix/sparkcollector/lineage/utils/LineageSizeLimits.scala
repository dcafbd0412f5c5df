/*
 * Estimates how much memory a process lineage's column-level dependencies take and shrinks them
 * when a byte limit is given and exceeded. Sizes come from estStringSize, summed over each output
 * column and its inputs, across both the data and control dependencies of every data flow.
 * Trimming rewrites each dependency map with compactDependencyEntry and marks the lineage name.
 */
package io.garsalix.sparkcollector.lineage.utils

import io.garsalix.dam.model.ProcessLineage
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.lineage.utils.LineageUtils.ProcessLineageHelpers

object LineageSizeLimits extends GarsalixLogging {
  /**
   * Gives a rough cost for one string of two bytes per character plus 50 bytes of overhead, so
   * "id" counts as 54.
   */
  def estStringSize(s: String) = {
    s.length * 2L + 50L
  }

  implicit class SeqOps[T](s: Seq[T]) {
    def orIfEmpty(default: => Seq[T]): Seq[T] = {
      if (!s.isEmpty) s else default
    }
  }

  implicit class IterableLongOps[T](s: Iterable[Long]) {
    def sumLongs: Long = s.foldLeft(0L)(_ + _)
  }

  /**
   * None counts as 0, while {"a" -> Seq("a","b")} gives 52+52+52 = 156.
   */
  def columnDepsSizeBytes(maybeDeps: Option[Map[String, Seq[String]]]) = {
    maybeDeps.map(deps =>
      deps.view.map { case (outCol, depCols) =>
        depCols.view.map(estStringSize).sumLongs + estStringSize(outCol)
      }.sumLongs
    ).getOrElse(0L)
  }

  def computeApproxSizeBytes(l: ProcessLineage): Long = {

    l.pk.dataFlow.view.map{ f =>
      columnDepsSizeBytes(f.columnDataDependencies) +
        columnDepsSizeBytes(f.columnControlDependencies)
    }.sumLongs
  }

  def compactDependencyEntry(maybeDeps: Option[Map[String, Seq[String]]]): Option[Map[String, Seq[String]]] = {
    maybeDeps.map(deps =>
      deps.map {
        case (outputCol, inputColumns) =>
          // remove for every output columns any other column names than itself
          val newInputColumns = inputColumns.filter(_ == outputCol).orIfEmpty {
            // in case there is no column with the same name at the input,
            // keep just one, so that we still have an idea that there was something
            inputColumns.take(1)
          }
          outputCol -> newInputColumns
      }
    )
  }
  implicit class LineageSizeLimits(l: ProcessLineage) {
    def trimLineageSize(maybeMaxAllowedSizeBytes: Option[Long]): ProcessLineage = {
      // The size is lazy so that it is only computed when a limit is given.
      lazy val approxSizeBytes = computeApproxSizeBytes(l)
      maybeMaxAllowedSizeBytes match {
        case None =>
          logWarn("not limiting lineage size")
          l
        case Some(maxLinMemSize) if approxSizeBytes <= maxLinMemSize =>
          logWarn(s"estimated lineage size=${approxSizeBytes}B < max=${maxLinMemSize}, not limiting lineage size")
          l
        case Some(maxLinMemSize) =>
          logWarn(s"estimated lineage size=${approxSizeBytes}B < max=${maxLinMemSize}, limiting lineage size")
          // Trimming runs once; the new size is only logged and is not checked against the limit
          // again.
          val newLin =
            l.withDataflows {
              l.pk.dataFlow.map { dflow =>
                dflow.copy(
                  columnDataDependencies = compactDependencyEntry(dflow.columnDataDependencies),
                  columnControlDependencies = compactDependencyEntry(dflow.columnControlDependencies)
                )
              }
            }.copy(
              name = l.name + " [trimmed]"
            )
          logWarn(s"estimate lineage size after trimming=${computeApproxSizeBytes(newLin)}")
          newLin
      }
    }
  }
}
