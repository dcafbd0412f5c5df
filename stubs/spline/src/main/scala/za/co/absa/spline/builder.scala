// Stands in for the Spline agent API (za.co.absa.spline.*): only what the collector calls, written from its callers.
package za.co.absa.spline.harvester.builder.dsformat {
  import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
  import org.apache.spark.sql.sources.DataSourceRegister
  import za.co.absa.spline.harvester.plugin.registry.AutoDiscoveryPluginRegistry

  import scala.util.Try

  /** Names formats and locations, qualifying paths through the registry's qualifier. */
  class PluggableDataSourceFormatResolver(pluginRegistry: AutoDiscoveryPluginRegistry) {
    def format(provider: AnyRef): Option[String] = Some(provider).collect { case r: DataSourceRegister => r.shortName }

    def qualify(path: String): String = Try(pluginRegistry.pathQualifier.qualify(path)).getOrElse(path)

    /** `<url>:jdbc table:<table>` or `<url>:jdbc query:<query>`, the collector's own JDBC naming. */
    def jdbcSource(options: Map[String, String]): String = {
      val o = CaseInsensitiveMap(options)
      o("url") + o.get("dbtable").map(":jdbc table:" + _).getOrElse(":jdbc query:" + o("query"))
    }

    /** Options as given (original-case keys), without the paths and credentials. */
    def params(options: Map[String, String]): Map[String, Any] = (options match {
      case m: CaseInsensitiveMap[String @unchecked] => m.originalMap
      case m => m
    }).filterKeys(k => !Set("path", "paths", "__globpaths__", "user", "password")(k.toLowerCase)).toMap
  }
}

package za.co.absa.spline.harvester.builder.write {
  import org.apache.spark.sql.SaveMode
  import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
  import org.apache.spark.sql.execution.command.CreateDataSourceTableAsSelectCommand
  import org.apache.spark.sql.execution.datasources.{InsertIntoHadoopFsRelationCommand, SaveIntoDataSourceCommand}
  import za.co.absa.spline.harvester.builder.dsformat.PluggableDataSourceFormatResolver
  import za.co.absa.spline.harvester.plugin.registry.AutoDiscoveryPluginRegistry

  case class WriteCommand(name: String, outputSource: String, append: Boolean, query: LogicalPlan,
                          params: Map[String, Any], format: Option[String])

  trait WriteCommandExtractor {
    def asWriteCommand(operation: LogicalPlan): Option[WriteCommand]
  }

  /** File writes (paths and catalog tables), data source saves (JDBC, or with a path) and CTAS; None for anything else. */
  class PluggableWriteCommandExtractor(pluginRegistry: AutoDiscoveryPluginRegistry, resolver: PluggableDataSourceFormatResolver)
    extends WriteCommandExtractor {
    def asWriteCommand(operation: LogicalPlan): Option[WriteCommand] = {
      def cmd(out: String, mode: SaveMode, query: LogicalPlan, options: Map[String, String], format: Option[String]) =
        Some(WriteCommand(operation.nodeName, out, mode == SaveMode.Append, query, resolver.params(options), format))
      // Only the three listed command types are recognised in this stub, so any other write yields
      // None; the real extractor also offers commands to its discovered plugins, such as the
      // Kafka, Cassandra or Elasticsearch ones.
      operation match {
        case c: InsertIntoHadoopFsRelationCommand =>
          cmd(resolver.qualify(c.outputPath.toString), c.mode, c.query, c.options, resolver.format(c.fileFormat))
        case c: SaveIntoDataSourceCommand =>
          val format = resolver.format(c.dataSource).orElse(c.options.get("format")).getOrElse(c.dataSource.getClass.getName)
          if (format == "jdbc") cmd(resolver.jdbcSource(c.options), c.mode, c.query, c.options, Some(format))
          else c.options.get("path").flatMap(p => cmd(resolver.qualify(p), c.mode, c.query, c.options, Some(format)))
        case c: CreateDataSourceTableAsSelectCommand =>
          val location = c.table.storage.locationUri
            .getOrElse(pluginRegistry.session.sessionState.catalog.defaultTablePath(c.table.identifier))
          cmd(resolver.qualify(location.toString), c.mode, c.query, c.table.storage.properties, c.table.provider)
        case _ => None
      }
    }
  }
}

package za.co.absa.spline.harvester.builder.read {
  import org.apache.spark.sql.catalyst.catalog.HiveTableRelation
  import org.apache.spark.sql.catalyst.expressions.Attribute
  import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
  import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
  import org.apache.spark.sql.execution.datasources.jdbc.JDBCOptions
  import za.co.absa.spline.harvester.builder.dsformat.PluggableDataSourceFormatResolver
  import za.co.absa.spline.harvester.plugin.registry.AutoDiscoveryPluginRegistry

  case class ReadCommand(name: String, sources: Seq[String], output: Seq[Attribute], params: Map[String, Any], format: Option[String])

  trait ReadCommandExtractor {
    def asReadCommand(operation: LogicalPlan): Option[ReadCommand]
  }

  /** Relations over files, JDBC tables/queries and Hive tables; None for in-memory, RDD and streaming leaves. */
  class PluggableReadCommandExtractor(pluginRegistry: AutoDiscoveryPluginRegistry, resolver: PluggableDataSourceFormatResolver)
    extends ReadCommandExtractor {
    def asReadCommand(operation: LogicalPlan): Option[ReadCommand] = {
      def cmd(sources: Seq[String], options: Map[String, String], format: Option[String]) =
        Some(ReadCommand(operation.nodeName, sources, operation.output, resolver.params(options), format))
      // Only batch file, JDBC and Hive relations are recognised in this stub; the real extractor
      // also passes other relations to its discovered plugins, so sources such as Kafka or
      // Cassandra are read here as nothing at all.
      operation match {
        case l: LogicalRelation if !l.isStreaming => l.relation match {
          case r: HadoopFsRelation =>
            cmd(r.location.rootPaths.map(p => resolver.qualify(p.toString)), r.options, resolver.format(r.fileFormat))
          // JDBCRelation is private to Spark's sql package
          case r if r.getClass.getName.endsWith(".jdbc.JDBCRelation") =>
            val o = r.getClass.getMethod("jdbcOptions").invoke(r).asInstanceOf[JDBCOptions]
            cmd(Seq(resolver.jdbcSource(o.parameters.originalMap)), o.parameters, Some("jdbc"))
          case _ => None
        }
        case h: HiveTableRelation =>
          cmd(Seq(resolver.qualify(h.tableMeta.location.toString)), h.tableMeta.storage.properties, Some("hive"))
        case _ => None
      }
    }
  }
}

package za.co.absa.spline.harvester.builder {
  import za.co.absa.spline.harvester.{ComponentCreatorFactory, HarvestingContext}
  import za.co.absa.spline.harvester.ModelConstants.OperationExtras
  import za.co.absa.spline.harvester.builder.read.ReadCommand
  import za.co.absa.spline.harvester.builder.write.WriteCommand
  import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
  import za.co.absa.spline.producer.model.{ReadOperation, WriteOperation}

  class OperationNodeBuilder[T](node: => T) {
    def build(): T = node
  }

  /** Builds operations whose schemas are attribute ids, registering the attributes and their types in the factory. */
  class OperationNodeBuilderFactory(userExtraMetadataProvider: UserExtraMetadataProvider,
                                    componentCreatorFactory: ComponentCreatorFactory, ctx: HarvestingContext) {
    import componentCreatorFactory.attributeConverter

    def writeNodeBuilder(wc: WriteCommand): OperationNodeBuilder[WriteOperation] = new OperationNodeBuilder(
      WriteOperation(wc.outputSource, Some(wc.name), wc.append, 0, Nil, Some(wc.query.output.map(attributeConverter.convert)),
        Some(wc.params), Some(Map(OperationExtras.DestinationType -> wc.format))))

    def readNodeBuilder(rc: ReadCommand, id: Int): OperationNodeBuilder[ReadOperation] = new OperationNodeBuilder(
      ReadOperation(rc.sources, id, Some(rc.name), Some(rc.output.map(attributeConverter.convert)),
        Some(rc.params), Some(Map(OperationExtras.SourceType -> rc.format))))
  }
}
