/*
 * Reads fields of arbitrary objects by reflection, matching names only among fields declared on
 * the object's own class, not inherited ones. reflectGetField throws when the name is absent,
 * while reflectGetFieldIfExists logs and returns None instead.
 */
package io.garsalix.sparkcollector.lineage.utils

import java.lang.reflect.Field

import io.garsalix.sparkcollector.logging.GarsalixLogging

import scala.util.Try

object ReflectionHelpers extends GarsalixLogging {

  /**
   * Reads the static MODULE$ field to get a Scala object's singleton instance; get ignores its
   * argument for static fields.
   */
  def getScalaObjectClass(clsName: String) = Class.forName(clsName).getDeclaredField("MODULE$").get(None)

  def getField(o: Any, f: String): Option[Field] = o.getClass.getDeclaredFields.find(_.getName == f)

  def fieldExists(o: Any, f: String): Boolean = getField(o, f).nonEmpty

  def reflectGetField[T](o: Any, f: String): T = {
    val _f: Field = getField(o, f).getOrElse(
      throw new IllegalStateException(s"field $f do not exist.\navailable fields: ${o.getClass.getDeclaredFields.map(_.getName).toSeq.toString}")
    )
    // Lets private fields be read.
    _f.setAccessible(true)
    _f.get(o).asInstanceOf[T]
  }

  def reflectGetFieldIfExists[T](o: Any, f: String): Option[T] = {
    if (fieldExists(o, f)) {
      val res = Try {
        reflectGetField[T](o, f)
      }
      res.failed.map(logError(s"reflectGetFieldIfExists: field $f exists, but was not accessible", _))
      res.toOption
    } else {
      logInfo(s"reflectGetFieldIfExists: field $f did not exist")
      None
    }
  }

  def reflectGetClassFields(o: Any): Seq[String] = o.getClass.getDeclaredFields.toSeq.map(_.getName)

  def isOfClass(o: Any, cls: String) = o.getClass.getCanonicalName == cls

}
