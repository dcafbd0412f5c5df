/*
 * Reads user, repository, version, process and project settings from an Apache Commons
 * Configuration and turns them into model entities queued for batch sending through the API
 * wrapper. The string getters go through trackConfWithoutDefault, and trackExtraConf calls them
 * for that side effect. The vals at the bottom run at construction, in declaration order, so
 * building an instance already enqueues the user and code-version entities.
 */
package io.garsalix.sparkcollector.system

import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.model._
import io.garsalix.sparkcollector.config.{ApacheConfExtractor, ConfKeys}
import io.garsalix.sparkcollector.ingestion.{BaseGarsalixClientConfigurator, BatchGarsalixEntitiesApiWrapper}
import org.apache.spark.sql.RuntimeConfig
import caldezo.garsalix.org.apache.commons.configuration.Configuration

class DefaultSparkEnvironmentProvider(val configuration: Configuration, val apiWrapper: BatchGarsalixEntitiesApiWrapper, val sparkConf: RuntimeConfig)
  extends BaseGarsalixClientConfigurator with EnvironmentProvider with ApacheConfExtractor {

  import apiWrapper.Implicits._

  /**
   * Option turns a null from getString, as for an absent key, into None.
   */
  private def getOptStringConfValue(key: String): Option[String] = Option(configuration.getString(key))
  private def trackOptStringConfValue(key: String): Option[String] = trackConfWithoutDefault(getOptStringConfValue, key)

  def getUserName: Option[String] = trackOptStringConfValue(ConfKeys.UserName)

  def getRepoName: Option[String] = trackOptStringConfValue(ConfKeys.CodeRepo)

  def getVersionValue: Option[String] = trackOptStringConfValue(ConfKeys.CodeVersion)

  def getMaintainersNames: Option[Array[String]] = Option(configuration.getStringArray(ConfKeys.UserName))

  def explicitProcessName: Option[String] = trackConfWithoutDefault(findConfigString, ConfKeys.ProcessName)

  def getProjectName: Option[String] = trackOptStringConfValue(ConfKeys.ProjectName)

  // reading each value registers it as tracked configuration
  override def trackExtraConf(): Unit = {
    getUserName
    getRepoName
    getVersionValue
    explicitProcessName
    getProjectName
  }

  val getUser: Option[User] = getUserName.map(name => UserHelper(User(UserPK(name))).enqueToBatch)

  /**
   * Steps run in order and stop at the first None, so a present repo name with no version still
   * enqueues the code base and maintainers but yields None.
   */
  val getCodeVersion: Option[CodeVersion] = for {
    name <- getRepoName
    codeRepo = CodeBaseHelper(CodeBase(CodeBasePK(name))).enqueToBatch
    maintainersNames <- getMaintainersNames
    // Maintainers are kept as references, and each user entity is enqueued first.
    maintainers = maintainersNames.toList.map(n => UserHelper(User(UserPK(n))).enqueToBatch.toRef)
    version <- getVersionValue
  } yield CodeVersionHelper(CodeVersion(CodeVersionPK(version, codeRepo), maintainers)).enqueToBatch

  val getRuntimeEnvironment: Option[String] = trackOptStringConfValue(ConfKeys.RuntimeEnvironment)

  val getProject: Option[ProjectRef] = getProjectFromConfig(apiWrapper)
}
