package io.garsalix.sparkcollector

// Representation of the project info as a scala object
case object SparkCollectorProjectInfo {
  val assembly_assemblyJarName = "garsalix-spark-collector-1.3.0_spark-3.4.0.jar"
  val version = "1.3.0"

  val scalaVersion = "2.12.17"

  val gitHeadCommit: Option[String] = Some("3177375ac10c5edead790fd9ea4d31cd7d9865f2")
  val builtAtString = "2023-07-06 13:59:15.792+0000"
  val builtAtMillis = 1688651955792L

  /**
   * This is a val, so it is formatted once. gitHeadCommit prints in the Some(...) form.
   */
  override val toString: String = {
    "assembly_assemblyJarName: %s, version: %s, scalaVersion: %s, gitHeadCommit: %s, builtAtString: %s, builtAtMillis: %s" // format as a single string
      .format(assembly_assemblyJarName, version, scalaVersion, gitHeadCommit, builtAtString, builtAtMillis)
  }
}
