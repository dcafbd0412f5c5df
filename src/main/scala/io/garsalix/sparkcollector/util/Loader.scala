package io.garsalix.sparkcollector.util

object Loader {

  /**
   * Defines the class `className` from `classBytes` in `classLoader`, so the (patched) bytes are used
   * instead of the ones the loader would read itself. When the loader already defined it, the
   * LinkageError comes wrapped in an InvocationTargetException, so callers' Try still catches it.
   */
  def loadClass(classLoader: ClassLoader, classBytes: Array[Byte], className: String): Class[_] = {
    val defineClass = classOf[ClassLoader].getDeclaredMethod("defineClass", classOf[String], classOf[Array[Byte]], Integer.TYPE, Integer.TYPE)
    defineClass.setAccessible(true)
    defineClass.invoke(classLoader, className, classBytes, Int.box(0), Int.box(classBytes.length)).asInstanceOf[Class[_]]
  }
}
