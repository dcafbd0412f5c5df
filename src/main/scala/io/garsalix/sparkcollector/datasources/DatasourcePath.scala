/*
 * Wraps a raw datasource path and lazily derives a qualified path through the implicit qualifier,
 * then a sanitized form of it exposed as normalizedPath; the companion's implicit classes turn
 * strings into such paths and rekey maps by normalized path.
 */
package io.garsalix.sparkcollector.datasources

import io.garsalix.sparkcollector.datasources.DataSourceConverters._
import io.garsalix.sparkcollector.spline.HDFSPathQualifierWithFallback

/**
  * Holds the information about the datasource paths (original, qualified/absolute) and other related logic
  */
final case class DatasourcePath(origPath: String)(implicit normalizingPathQualifier: HDFSPathQualifierWithFallback) {
  lazy val qualifiedPath: String = normalizingPathQualifier.qualify(origPath)
  lazy val sanitizedQualifiedPath: String = sanitizeDsPath(qualifiedPath)
  lazy val normalizedPath: String = sanitizedQualifiedPath

  override def toString: String = origPath
}

object DatasourcePath {
  implicit class StringOps(s: String) {
    def toDsPath(implicit pathQualifier: HDFSPathQualifierWithFallback): DatasourcePath = {
      DatasourcePath(s)
    }
  }
  implicit class MapKeyedByStringOps[V](m: Map[String, V]) {
    def withNormalizedDsPathKey(implicit pathQualifier: HDFSPathQualifierWithFallback): Map[String, V] = {
      // Distinct keys that normalize to the same path collapse into one entry, keeping the value
      // iterated last.
      m.map({case (k, v) =>
        k.toDsPath.normalizedPath -> v
      })
    }
  }

}
