/*
 * Immutable record mapping extra dependency paths to the attribute references of their schemas.
 */
package io.garsalix.sparkcollector.h2o

import org.apache.spark.sql.catalyst.expressions.AttributeReference

final case class H2oPipelineInputResolverRule(
                                        extraDependencyPathsAndSchemas: Map[String, Seq[AttributeReference]]
                                      )
