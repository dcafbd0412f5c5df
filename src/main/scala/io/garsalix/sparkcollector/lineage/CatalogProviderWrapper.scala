/*
 * Holds two deferred computations: one that produces a Spark LogicalPlan and one that yields
 * optional overridden datasource information.
 */
package io.garsalix.sparkcollector.lineage

import io.garsalix.sparkcollector.datasources.OverridenDatasourceInfo
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

case class CatalogProviderWrapper(
                                   query: () => LogicalPlan,
                                   extractCatalogProviderInfo: () => Option[OverridenDatasourceInfo]
                                 )
