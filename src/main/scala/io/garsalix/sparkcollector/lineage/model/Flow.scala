package io.garsalix.sparkcollector.lineage.model

/**
 * Kind of a column dependency: the value flows into the column (DataFlow), or only decides which
 * rows or values it gets, as in filters, join conditions and CASE WHEN branches (ControlFlow).
 */
sealed trait Flow extends Product with Serializable

case object DataFlow extends Flow

case object ControlFlow extends Flow
