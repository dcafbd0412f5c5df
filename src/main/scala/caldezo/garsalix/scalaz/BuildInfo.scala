/*
 * Exposes two fixed version strings and a combined text form.
 */
package caldezo.garsalix.scalaz

case object BuildInfo {
  val version = "7.2.29"
  val scalaVersion = "2.12.10"

  /**
   * Built once from both fields, e.g. "version: 7.2.29, scalaVersion: 2.12.10".
   */
  override val toString: String = {
    "version: %s, scalaVersion: %s".format(
      version, scalaVersion
    )
  }
}
