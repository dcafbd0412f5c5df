/*
 * Holds string overrides in one AtomicReference map per subclass object; keys never added look up
 * as None.
 */
package io.garsalix.sparkcollector.datasources.naming

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.utils.AtomicRefUtils._

abstract class GenericKeyValueOverrides {
  val valueOverrides: AtomicReference[Map[String, String]] = new AtomicReference(Map.empty)

  def maybeOverridenValue(key: String): Option[String] = valueOverrides.get.get(key)

  def addOverride(key: String, forcedValue: String): Unit = {
    // Adding a key that already exists replaces its value, so the later call wins.
    valueOverrides.atomicallyUpdate{ oldMap => oldMap ++ Map(key -> forcedValue) }
  }
}
