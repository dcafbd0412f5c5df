/*
 * Reads the Databricks notebook path and user through reflection on the notebook context, stores
 * them in the Spark runtime config and then starts the collector with the Databricks provider
 * named as spark_environment_provider. DatabricksCollector.track fills the two notebook keys
 * first, and DatabricksEnvironmentProvider later reads them back from the same RuntimeConfig to
 * supply process, user, repo and maintainer names. ReflectionUtil does the untyped method calls on
 * objects whose classes are only known at runtime. The shared DEBUG flag switches extra stdout
 * prints in both objects.
 */
package io.garsalix.sparkcollector.environments

import java.lang.reflect.Method

import io.garsalix.sparkcollector.GarsalixSparkCollector.GarsalixSparkSession
import io.garsalix.sparkcollector.config.ConfKeys
import io.garsalix.sparkcollector.ingestion.BatchGarsalixEntitiesApiWrapper
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.sdk.{ConnectHelper, GarsalixPropertiesLoader}
import io.garsalix.sparkcollector.system.DefaultSparkEnvironmentProvider
import org.apache.spark.sql.{RuntimeConfig, SparkSession}
import caldezo.garsalix.org.apache.commons.configuration.Configuration

import scala.reflect.runtime.universe

/**
 * Same as the default provider except that debug output also goes to stdout and the ingestion
 * connection check is asynchronous unless configured otherwise.
 */
final case class AutotrackDatabricksEnvironmentProvider(override val configuration:Configuration, override val apiWrapper: BatchGarsalixEntitiesApiWrapper, override val sparkConf:RuntimeConfig) extends DefaultSparkEnvironmentProvider(configuration, apiWrapper, sparkConf) {

  override def printConfDebugToStdoutToo = true

  // Disable ingestion check for now
  override val ingestionConnectionCheckSynchronous = trackConfOrDefault(findConfigBoolean _, ConfKeys.IngestConnCheckSynchronous, default = false)

}

final case class DatabricksEnvironmentProvider(override val configuration:Configuration, override val apiWrapper: BatchGarsalixEntitiesApiWrapper, override val sparkConf:RuntimeConfig) extends DefaultSparkEnvironmentProvider(configuration, apiWrapper, sparkConf) {
  import DatabricksCollector._

  override def printConfDebugToStdoutToo = true

  /**
   * Unlike the autotrack variant, the connection check runs synchronously when the key is not
   * configured.
   */
  override val ingestionConnectionCheckSynchronous = trackConfOrDefault(findConfigBoolean _, ConfKeys.IngestConnCheckSynchronous, default = true)

  /**
   * The lambda ignores its argument and reads NB_PATH_KEY from the Spark conf, which track sets
   * before the provider is built.
   */
  override def explicitProcessName: Option[String] = trackConfWithoutDefault((c) => getNotebookPathFromSparkConf(sparkConf), ConfKeys.ProcessName)


  override def getUserName: Option[String] =  trackConfWithoutDefault((c) => getNotebookUserFromSparkConf(sparkConf), ConfKeys.UserName)

  /**
   * The repo name falls back to the process name, so by default both are the notebook path.
   */
  override def getRepoName: Option[String] = trackConfWithoutDefault((c) => explicitProcessName, ConfKeys.CodeRepo)

  /**
   * The maintainer list is the notebook user alone, or None when no user name is found.
   */
  override def getMaintainersNames: Option[Array[String]] = getUserName.map{ u => Array(u) }

}

object DatabricksCollector extends GarsalixLogging {
  val NB_ID_KEY = "io.garsalix.sparkcollector.notebook-id"
  val NB_URL_KEY = "io.garsalix.sparkcollector.notebook-url"
  val NB_PATH_KEY = "io.garsalix.sparkcollector.notebook-path"
  val NB_USER_KEY = "io.garsalix.sparkcollector.notebook-user"
  /**
   * Mutable and shared with ReflectionUtil, so setting it turns on prints in both objects.
   */
  var DEBUG = false

  def trackWithClassloader(spark: SparkSession, propsLoader: GarsalixPropertiesLoader, registerListener: Boolean, envProviderClass: String, overrideProperties: (String, Any)*): Unit = {

    // For example, a conf file with spark_environment_provider=X and an override ("a" -> 1) keeps
    // neither X nor the file's own "a"; the forced provider class and the override come later in
    // the list instead.
    val excludeConfFileProperties = Set("spark_environment_provider") ++ overrideProperties.map(_._1).toSet
    val configProperties =  propsLoader.properties.filterNot(p => excludeConfFileProperties.contains(p._1)).toList ++
          List("spark_environment_provider" -> envProviderClass) ++ overrideProperties

    GarsalixSparkSession(spark).initialize(ingestionUrl = None, ingestionToken = None, registerListener = registerListener)(configProperties: _*)
  }

  def track(spark:SparkSession, confFile:String, overrideProperties: (String, Any)*) = {
    val classLoader = getClass().getClassLoader()
    val propsLoader = new ConnectHelper(confFile)

    // FIXME: will not work on standard spark
    spark.conf.set(NB_PATH_KEY, getNotebookPath(classLoader).getOrElse("unknown"))
    // Set before initialize: the provider reads the user and code base once, when it is built.
    spark.conf.set(NB_USER_KEY, getNotebookUserName(classLoader).getOrElse("unknown"))
    // this will make GarsalixSparkCollector initialize DatabricksEnvironmentProvider (instead of the normal DefaultSparkEnvironmentProvider)
    trackWithClassloader(spark, propsLoader, true, "io.garsalix.sparkcollector.environments.DatabricksEnvironmentProvider", overrideProperties: _*)
  }

  def getNotebookPathFromSparkConf(sparkConf:RuntimeConfig): Option[String] = {
    // When the key is unset the placeholder default is returned, so this gives Some unless the
    // stored value is null.
    Option(sparkConf.get(NB_PATH_KEY, "databricks notebook"))
  }

  def getNotebookUserFromSparkConf(sparkConf:RuntimeConfig): Option[String] = {
    Option(sparkConf.get(NB_USER_KEY, "databricks user"))
  }

  private def getDbutilsNotebookContext(classLoader: ClassLoader = getClass.getClassLoader): Option[Any] = {
    // ClassLoader is important in this case in databricks - will not work with classloader null ( system classloader )
    val className = "com.databricks.dbutils_v1.DBUtilsHolder"
    // If the DBUtilsHolder class cannot be found through this loader, staticModule throws rather
    // than returning None.
    val mirror = universe.runtimeMirror(classLoader)
    val moduleSymbol = mirror.staticModule(className)
    val moduleMirror: universe.ModuleMirror = mirror.reflectModule(moduleSymbol)
    val instanceMirror: universe.InstanceMirror = mirror.reflect(moduleMirror.instance)
    val fields = moduleSymbol.typeSignature.decls.filter(_.asTerm.isVal)
    // The val is matched by its symbol's printed form; if no such val exists the result is None
    // and no reflective call is made.
    fields.find(_.toString=="value dbutils").map { f =>
      val fieldMirror: universe.FieldMirror = instanceMirror.reflectField(f.asTerm)
      val notebook = ReflectionUtil.callMethod(fieldMirror.get, "notebook")
      ReflectionUtil.callMethod(notebook, "getContext")
    }
  }

  def getNotebookPath(classLoader: ClassLoader = getClass.getClassLoader): Option[String] = {
    val res = getDbutilsNotebookContext(classLoader).flatMap {
      // The context's notebookPath is cast to Option[String], so a value of another type only
      // fails later, where the result is used.
      c: Any => ReflectionUtil.callMethod(c, "notebookPath").asInstanceOf[Option[String]]
    }
    val msg = s"Garsalix got Databricks notebook path: ${res}"
    // Logged at warn level so the path shows up in driver logs without DEBUG.
    logWarn(msg)
    if (DEBUG) {
      println(msg)
    }
    res
  }

  def getNotebookUserName(classLoader: ClassLoader): Option[String] = {
    getDbutilsNotebookContext(classLoader).flatMap {
      c: Any => ReflectionUtil.callMethod(c, "userName").asInstanceOf[Option[String]]
    }
  }

}

object ReflectionUtil {
  import DatabricksCollector.DEBUG
  /**
   * Finds the first method with the given name and argument count, searching the object's own
   * class before its superclasses and including non-public methods, then invokes it.
   */
  def callMethod(obj:Any, methodName:String, _args:Any*): Any = {
    // NOTE: making sure args are treated as AnyRef...
    val args = _args.map{ x:Any => x.asInstanceOf[AnyRef]}
    // the class of obj followed by all of its superclasses
    def _parents: Stream[Class[_]] = Stream(obj.getClass()) #::: _parents.map(_.getSuperclass)
    // getSuperclass returns null above Object, which ends the otherwise endless stream.
    lazy val parents = _parents.takeWhile(cls => cls != null).toList
    lazy val methods:List[Method] = parents.flatMap(_.getDeclaredMethods())
    // FIXME: does not check param types...
    // lazy, so a null obj is not looked into
    lazy val method = methods.find(m => m.getName == methodName && m.getParameterCount == _args.size).
      getOrElse(throw new IllegalArgumentException(s"Method ${methodName} not found"))
    // A null receiver returns null without a lookup, so a missing method raises
    // IllegalArgumentException only for non-null objects.
    if (obj != null) {
      method.setAccessible(true)
      if (DEBUG) { println(s"calling method:${methodName}") }
      // Primitive arguments were boxed above, because invoke takes Object varargs.
      val res = method.invoke(obj, args :_*)
      if (DEBUG) { println(s"res:${Option(res)}") }
      res
    } else {
      if (DEBUG) { println(s"obj was null, so ${methodName} was not called") }
      null
    }
  }
}
