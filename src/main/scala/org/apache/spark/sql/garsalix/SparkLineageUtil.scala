package org.apache.spark.sql.garsalix

import io.garsalix.sparkcollector.lineage.plugins.EmptyCustomSparkInputResolverTrait

/**
 * Singleton with nothing added, so the trait's own members apply unchanged.
 */
object EmptyCustomSparkInputResolver extends EmptyCustomSparkInputResolverTrait {
}
