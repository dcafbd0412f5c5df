package io.garsalix.sparkcollector.datasources

import io.garsalix.dam.model.{DataSource, DataSourcePK, PhysicalLocationRef}
import io.garsalix.sparkcollector.datasources.naming.{DatasourceFormatOverrides, DatasourceLogicalNameOverrides, DatasourceNameOverrides, DatasourceNamingStrategy}
import io.garsalix.sparkcollector.lineage.GarsalixFallbackHarvesters
import io.garsalix.sparkcollector.system.EnvironmentProvider

object DataSourceConverters {

  /**
   * One spelling per location: "file:/x", "file://x" and "file:///x" all become "file:///x", and
   * trailing slashes go ("hdfs://nn/data/" -> "hdfs://nn/data"); in-memory locations stay as they are.
   */
  def sanitizeDsPath(path: String): String = {
    val oneFileStyle = if (path.startsWith("file:")) "file:///" + path.stripPrefix("file:").dropWhile(_ == '/') else path
    oneFileStyle.replaceAll("(?<=[^/:])/+$", "")
  }

  /**
   * The datasource at `dsPath`. Overrides (given ones, and the format/name/logical name registries)
   * are looked up under the original, qualified and normalized path. The name is the overridden
   * one, else the file name (useFileNameAsDsName), else the short name (shorten_data_source_names),
   * else the location; the logical name goes into the categories as "logical::<name>".
   */
  def toDataSource(dsPath: DatasourcePath,
                   overrides: Map[String, OverridenDatasourceInfo] = Map.empty,
                   format: Option[String],
                   useFileNameAsDsName: Boolean = false
                  )(implicit environmentProvider: EnvironmentProvider, physicalLocationRef: PhysicalLocationRef): DataSource = {
    val location = dsPath.normalizedPath
    val keys = Seq(dsPath.origPath, dsPath.qualifiedPath, location).distinct
    def lookup[T](f: String => Option[T]): Option[T] = keys.view.flatMap(f(_)).headOption

    val maybeOverride = lookup(overrides.get)
    val name = lookup(DatasourceNameOverrides.maybeOverridenValue).orElse(maybeOverride.map(_.name)).getOrElse {
      if (useFileNameAsDsName) location.split('/').last
      else if (environmentProvider.useShortDatasourceNames) {
        DatasourceNamingStrategy.convert(environmentProvider.datasourceShortNameStrategy, location, environmentProvider.shortDsNamePathBasedRules).getOrElse(location)
      } else location
    }
    val dsFormat = lookup(DatasourceFormatOverrides.maybeOverridenValue)
      .orElse(maybeOverride.flatMap(_.format))
      .orElse(format)
      .orElse(GarsalixFallbackHarvesters.datasourceFormat(location).filterNot(_.contains("/"))) // a file extension only
    val logicalCategory = maybeOverride.flatMap(_.ldsName).map("logical::" + _)
      .orElse(lookup(DatasourceLogicalNameOverrides.maybeOverridenValue).map("logical::" + _))
      .orElse(environmentProvider.getDatasourceLogicalCategory(location))
    DataSource(name, dsFormat, logicalCategory.map(Seq(_)), DataSourcePK(location, physicalLocationRef))
  }
}
