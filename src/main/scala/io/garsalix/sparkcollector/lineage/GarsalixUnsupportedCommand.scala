/*
 * An IllegalArgumentException raised when a plan command cannot be handled for lineage.
 */
package io.garsalix.sparkcollector.lineage

class GarsalixUnsupportedCommand(val msg: String) extends IllegalArgumentException(msg)
