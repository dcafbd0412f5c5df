// Stands in for the Spline agent API (za.co.absa.spline.*): only what the collector calls, written from its callers.
package za.co.absa.spline.harvester.conf {
  import caldezo.garsalix.org.apache.commons.configuration.{AbstractConfiguration, Configuration}
  import org.apache.spark.sql.SparkSession
  import org.slf4j.LoggerFactory
  import za.co.absa.spline.harvester.{LineageHarvesterFactory, QueryExecutionEventHandler}
  import za.co.absa.spline.harvester.dispatcher.LineageDispatcher
  import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
  import za.co.absa.spline.harvester.iwd.IgnoredWriteDetectionStrategy
  import za.co.absa.spline.producer.model.{ExecutionEvent, ExecutionPlan}

  import scala.collection.JavaConverters._

  object SplineConfigurer {
    object SplineMode extends Enumeration {
      type SplineMode = Value
      val DISABLED, REQUIRED, BEST_EFFORT = Value
    }
  }

  import SplineConfigurer.SplineMode

  object DefaultSplineConfigurer {
    val ModeKey = "spline.mode"
  }

  /** Members are lazy (or defs), so subclasses can swap them before anything is built. */
  class DefaultSplineConfigurer(sparkSession: SparkSession, configuration: Configuration) {
    lazy val splineMode: SplineMode.SplineMode =
      SplineMode.withName(configuration.getString(DefaultSplineConfigurer.ModeKey, SplineMode.BEST_EFFORT.toString).trim.toUpperCase)

    def queryExecutionEventHandler: QueryExecutionEventHandler = new QueryExecutionEventHandler(
      new LineageHarvesterFactory(sparkSession, splineMode, ignoredWriteDetectionStrategy, userExtraMetadataProvider), lineageDispatcher)

    /** Only logs what it gets. */
    lazy val lineageDispatcher: LineageDispatcher = new LineageDispatcher {
      private val log = LoggerFactory.getLogger(classOf[DefaultSplineConfigurer])
      // Sends nothing and answers with the plan's own id, while the real agent's default
      // dispatcher posts each plan and event to a Spline producer over HTTP.
      def send(plan: ExecutionPlan): String = { log.info(s"lineage: $plan"); plan.id.toString }
      def send(event: ExecutionEvent): Unit = log.info(s"lineage event: $event")
    }
    protected lazy val ignoredWriteDetectionStrategy: IgnoredWriteDetectionStrategy = new IgnoredWriteDetectionStrategy {}
    protected lazy val userExtraMetadataProvider: UserExtraMetadataProvider = new UserExtraMetadataProvider {}
  }

  /** A Hadoop configuration seen as a commons-configuration one; added properties go to it. */
  class HadoopConfiguration(hadoopConfiguration: org.apache.hadoop.conf.Configuration) extends AbstractConfiguration {
    override def isEmpty: Boolean = hadoopConfiguration.size == 0
    override def containsKey(key: String): Boolean = hadoopConfiguration.get(key) != null
    override def getProperty(key: String): AnyRef = hadoopConfiguration.get(key)
    override def getKeys: java.util.Iterator[String] = hadoopConfiguration.iterator.asScala.map(_.getKey).asJava
    override protected def addPropertyDirect(key: String, value: Any): Unit = hadoopConfiguration.set(key, String.valueOf(value))
  }
}

package za.co.absa.spline.harvester.dispatcher {
  import za.co.absa.spline.producer.model.{ExecutionEvent, ExecutionPlan}

  trait LineageDispatcher {
    def send(plan: ExecutionPlan): String
    def send(event: ExecutionEvent): Unit
  }
}

package za.co.absa.spline.harvester.extra {
  trait UserExtraMetadataProvider
}

package za.co.absa.spline.harvester.iwd {
  trait IgnoredWriteDetectionStrategy
}

package za.co.absa.spline.harvester.qualifier {
  import org.apache.hadoop.conf.Configuration
  import org.apache.hadoop.fs.Path

  /** Qualifies a path against its file system (default scheme, working dir); throws for unknown schemes. */
  class HDFSPathQualifier(hadoopConfiguration: Configuration) {
    def qualify(path: String): String = {
      val p = new Path(path)
      p.getFileSystem(hadoopConfiguration).makeQualified(p).toString
    }
  }
}

package za.co.absa.spline.harvester.plugin.registry {
  import org.apache.spark.sql.SparkSession
  import za.co.absa.spline.harvester.qualifier.HDFSPathQualifier

  /**
   * No plugins are discovered in this stub: the registry only carries the path qualifier and the
   * session, whereas the real auto-discovery registry scans the classpath for plugin classes and
   * routes reads and writes through them.
   */
  class AutoDiscoveryPluginRegistry(val pathQualifier: HDFSPathQualifier, val session: SparkSession)
}
