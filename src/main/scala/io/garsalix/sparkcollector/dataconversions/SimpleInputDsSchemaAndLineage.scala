/*
 * Pairs one input datasource with its schema and a lineage map, held in Java collections for
 * callers outside Scala.
 */
package io.garsalix.sparkcollector.dataconversions

case class SimpleInputDsSchemaAndLineage(ds: SimplerDatasource, schema: SimplerSchema,
                                         lineage: java.util.Map[String, java.util.List[String]])
