/*
 * Converts a client datasource into a case class with Java-typed fields, unwrapping Scala Options
 * into nullable values and exposing the category collection as a java.util.List.
 */
package io.garsalix.sparkcollector.dataconversions

import scala.collection.JavaConverters._
import io.garsalix.dam.model.{DataSource => ClientDataSource}
import io.garsalix.dam.model.DataSourcePK

/**
 * Carries the client datasource fields as Java types.
 */
case class SimplerDatasource(
                              name: String,
                              format: String,
                              categories: java.util.List[String],
                              pk: DataSourcePK
                            )

object SimplerDatasource {
  /**
   * Name and pk are copied unchanged, while categories is unwrapped from its Option before being
   * wrapped as a Java list.
   */
  def fromClientType(d: ClientDataSource): SimplerDatasource = {
    // An absent format becomes null.
    SimplerDatasource(
      name = d.name,
      format = d.format.orNull,
      categories = d.categories.orNull.asJava,
      pk = d.pk
    )
  }
}
