package io.garsalix.sparkcollector.datasources.naming

object DatasourceNamingStrategy extends Enumeration {
  type DatasourceNamingStrategy = Value
  val FullPath, LastFolderAndFile = Value

  /**
   * Names `path` by the strategy of the first rule whose regexp matches the whole path, or else by
   * `strategy`. E.g. LastFolderAndFile turns "hdfs://nn/data/dir1/dir2/file.csv" into "dir2/file.csv".
   */
  def convert(strategy: DatasourceNamingStrategy, path: String, rules: Seq[PathBasedNamingRule]): Option[String] = {
    val st = rules.collectFirst { case rule if rule.regexp.matcher(path).matches() => rule.strategy }.getOrElse(strategy)
    st match {
      case FullPath => Some(path)
      case LastFolderAndFile =>
        val parts = path.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*:/*", "").split("/").map(_.trim).filter(_.nonEmpty)
        if (parts.isEmpty) None else Some(parts.takeRight(2).mkString("/"))
    }
  }
}
