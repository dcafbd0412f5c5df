package io.garsalix.sparkcollector.lineage

/**
 * What plan harvesting needs to know about the running process, e.g. to name inputs without a path.
 */
final case class GarsalixHarvestingCtx(processName: String)
