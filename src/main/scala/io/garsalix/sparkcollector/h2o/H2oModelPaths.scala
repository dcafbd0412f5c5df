/*
 * Turns model paths into sanitized data source path strings.
 */
package io.garsalix.sparkcollector.h2o

import io.garsalix.sparkcollector.datasources.DataSourceConverters.sanitizeDsPath

object H2oModelPaths {

  def normalizeModelPath(path: String): String = {
    // A path with no colon, such as /models/m1, becomes file:/models/m1 before sanitizing.
    val newPath = if (!path.contains(":")) {
      // for local model
      "file:" + path
    } else {
      path
    }
    sanitizeDsPath(newPath)
  }
}
