package io.garsalix.sparkcollector.sdk

import java.io.{ByteArrayInputStream, FileInputStream, InputStream, StringBufferInputStream}
import java.util.Properties

import scala.collection.JavaConverters.propertiesAsScalaMapConverter
import scala.collection.mutable.{Map => MMap}
import scala.util.Try

class ConnectHelper(propertiesFile: String = "./application.properties",
                    overrideProperties:Map[String, Any] = Map.empty[String, Any],
                    override val customDefaultProperties:Map[String, String] = Map.empty[String, String]
                   ) extends  GarsalixPropertiesLoader(customDefaultProperties) {
  override def inputStream: InputStream = new FileInputStream(propertiesFile)
  override val overridenProperties: Map[String, Any] = overrideProperties
}

abstract class GarsalixPropertiesLoader(val customDefaultProperties:Map[String, String]) {
  def inputStream: InputStream
  def overridenProperties:Map[String, Any] = Map.empty[String, Any]
  private val _properties: MMap[String, Any] = {

    val p = new Properties()
    val in = inputStream
    try p.load(in) finally in.close()
    // Each value is tried as Boolean, then Int, then Long, and otherwise stays a string: "true"
    // becomes true, "42" an Int, "3000000000" a Long, and "1.5" stays a String.
    val m = MMap.empty[String, Any]
    // to discover the boolean and numeric types
    m ++= (p.asScala.mapValues(v => Try(v.toBoolean).orElse(Try(v.toInt)).orElse(Try(v.toLong)).getOrElse(v)): scala.collection.Map[String, Any])
      // add the custom default properties if not present
    customDefaultProperties.foreach{ case (key, value) =>
      // Values from the stream win, and a default only fills a missing key.
      if (!m.contains(key) ) m.put(key, value)
    }
    // if username not in the custom default properties, or in the application properties, then add it from system
    if (!m.contains("user_name")) {
      // The USER environment variable takes precedence over the JVM's user.name.
      val username: String = sys.env.get("USER").orElse(sys.props.get("user.name")).getOrElse("Unknown")
      m.put("user_name", username)
    }
    m
  }

  /**
   * The overridden properties win over the stream and the defaults. Empty values are dropped after
   * defaults are merged, so a key set empty in the file hides its default instead of falling back to it.
   */
  lazy val properties: Map[String, Any] = (_properties.toMap ++ overridenProperties).filterNot(_._2 == "")

  /**
   * The cast to T is unchecked, so a wrong T fails where the value is used, not here.
   */
  def get[T](key: String) = properties.get(key).map(_.asInstanceOf[T])
}

class BytearrayPropertiesLoader(bytes:Array[Byte],
                                overrideProperties:Map[String, Any],
                                override val customDefaultProperties:Map[String, String] = Map.empty[String, String]
                               ) extends GarsalixPropertiesLoader(customDefaultProperties) {
  override def inputStream: InputStream = new ByteArrayInputStream(bytes)
  override val overridenProperties: Map[String, Any] = overrideProperties
}

class EmptyPropertiesLoader(overrideProperties:Map[String, Any],
                            override val customDefaultProperties:Map[String, String] = Map.empty[String, String]
                           ) extends GarsalixPropertiesLoader(customDefaultProperties) {
  override def inputStream: InputStream = new StringBufferInputStream("")
  override val overridenProperties: Map[String, Any] = overrideProperties
}
