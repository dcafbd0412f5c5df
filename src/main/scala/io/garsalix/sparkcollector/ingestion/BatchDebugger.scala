/*
 * Adds a one-line summary to a batch proxy that counts each non-empty entity list and names it
 * after the class of its first entity.
 */
package io.garsalix.sparkcollector.ingestion

import io.garsalix.dam.model.{BatchEntityReportProxy, BatchWithTS}

object BatchDebugger {
  implicit class BatchOverview(p: BatchEntityReportProxy) {
    /**
     * The entity counts by type, e.g. "[1 Process, 2 Schema]".
     */
    def toShortOverview: String = p.batch.productIterator.collect {
      case Some(xs: Seq[_]) if xs.nonEmpty => s"${xs.size} ${xs.head.asInstanceOf[BatchWithTS[_]].entity.getClass.getSimpleName}"
    }.mkString("[", ", ", "]")
  }
}
