/*
 * Builds a SaveIntoDataSourceCommand for in-memory data, first registering its format in
 * DatasourceFormatOverrides under the given path and, when it differs, its qualified form;
 * inMemPath and isInMem mark such paths with a fixed prefix.
 */
package io.garsalix.sparkcollector.datasources

import io.garsalix.sparkcollector.datasources.naming.DatasourceFormatOverrides
import io.garsalix.sparkcollector.rdd.RDDTrackers
import org.apache.spark.sql.execution.datasources.SaveIntoDataSourceCommand
import org.apache.spark.sql.garsalix.GarsalixSparkVersionProxy
import org.apache.spark.sql.Dataset

import scala.util.Try

object FakeInMemDatasource {
  val FAKE_FORMAT = "csv"
  val IN_MEM_FORMAT = "virtual (in memory)"
  val IN_MEM_PREFIX = "in-memory-data://"

  def inMemPath(path: String): String = s"$IN_MEM_PREFIX$path"
  def isInMem(path: String): Boolean = path.startsWith(IN_MEM_PREFIX)

  def createFakeInMemSaveCommand(ds: Dataset[_], path: String, format: String = IN_MEM_FORMAT): SaveIntoDataSourceCommand = {

    // If qualification throws, the raw path is kept, so the comparison below fails and only one
    // override is added.
    val qualifiedPath = Try(RDDTrackers.getQualifiedPath(ds.sparkSession.sparkContext, path)).toOption.getOrElse(path)
    if (qualifiedPath != path) {
      // register the format under the qualified path as well
      DatasourceFormatOverrides.addOverride(qualifiedPath, format)
    }
    DatasourceFormatOverrides.addOverride(path, format)
    GarsalixSparkVersionProxy.createFakeInMemSaveCommand(ds, path, format)
  }
}
