/*
 * Finds Event Hubs streaming sources in a DataFrame's logical plan and reports a caller-supplied
 * StructType as a manual schema for each source's URI. EventHubsCustomSchema passes the DataFrame
 * to EventHubUriExtractor, which walks the plan, rebuilds each relation's Event Hubs configuration
 * by reflection and formats a URI from it. Each URI then goes to CustomSchemaUtils, which prefixes
 * the field names, ties the schema to a data source GUID and enqueues it in a fresh batch for
 * reporting. If no lineage dispatcher is available, a warning is logged and no schema is reported.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.dam.model._
import io.garsalix.sparkcollector.GarsalixSparkCollector
import io.garsalix.sparkcollector.azure.{AzureEventHub, EhConfWrapper}
import io.garsalix.sparkcollector.environments.ReflectionUtil
import io.garsalix.sparkcollector.lineage.DefaultEntities
import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spline.SplineDatatypeConverters
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.streaming.StreamingRelation
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SparkSession}

object EventHubUriExtractor extends SplineDatatypeConverters with GarsalixLogging {
  /**
   * Searches depth first and stops at a matching relation, so its children are not searched; a
   * non-matching leaf gives an empty result.
   */
  def findEhInPlan(p: LogicalPlan): Seq[StreamingRelation] = {
    p match {
      case eh:StreamingRelation if eh.dataSource.className == "eventhubs"  => Seq(eh)
      case _ if p.children.nonEmpty =>  p.children.flatMap(findEhInPlan)
      case _ => Seq()
    }
  }

  /**
   * Gives one URI for each relation that has the connection string option and whose configuration
   * yields a URI, or an empty result if there are none.
   */
  def extractUris(df: DataFrame) = {
    val eventHubRels = findEhInPlan(df.queryExecution.logical)
    eventHubRels.flatMap { eHubsRel =>
      // Only the presence of the connection string is checked; its value is unused, and toConf
      // gets the full option map. Relations without it yield no URI.
      // the connector's EventHubsConf.toMap gives lower-case keys
      org.apache.spark.sql.catalyst.util.CaseInsensitiveMap(eHubsRel.dataSource.options).get("eventhubs.connectionString").flatMap { encryptedConnStr =>
        // EventHubsConf companion object, looked up by reflection
        val eventHubsConfCls = ReflectionHelpers.getScalaObjectClass("org.apache.spark.eventhubs.EventHubsConf$")
        val ehConfFromDf = ReflectionUtil.callMethod(eventHubsConfCls,"toConf",eHubsRel.dataSource.options)
        EhConfWrapper.reflectExtractFromEhConf(ehConfFromDf).map(AzureEventHub.formatUri)
      }
    }
  }
}

object EventHubsCustomSchema {

  /**
   * Gives one Seq[Schema] for each URI found; each is empty when the collector is not initialized.
   */
  def reportCustomSchema(df: DataFrame, structTypeSchema: StructType, fieldNamePrefix:String, schemaDesc: String) = {
    EventHubUriExtractor.extractUris(df).map { dsLocation =>
      CustomSchemaUtils.reportCustomSchemaForUri(df.sparkSession, dsLocation, structTypeSchema, fieldNamePrefix, schemaDesc, "event hubs")
    }
  }
}

object CustomSchemaUtils extends SplineDatatypeConverters with GarsalixLogging {

  def reportCustomSchemaForUri(spark: SparkSession, dsLocation: String, structTypeSchema: StructType, fieldNamePrefix: String, schemaDesc: String, dsType: String): Seq[Schema] = {
    import io.garsalix.dam.model.ModelHelpers._

    // The schema points at its data source by GUID only, built from the URI and the default
    // unknown location.
    val dsGuid = DataSourcePK(dsLocation, DefaultEntities.unknownLocation.toRef).guid

    // With the prefix "body." the field "id" becomes "body.id".
    val schemaFields = sparkAttributesToSchema(structTypeSchema.toAttributes.toList).map {
      f => f.copy(name = fieldNamePrefix + f.name)
    }
    val schemaPK = SchemaPK(
      dataSourceRef = DataSourceRef(byGUID = Some(dsGuid), byPK = None),
      fields = schemaFields
    )
    val s = Schema(s"Manual schema for $dsLocation $schemaDesc",pk = schemaPK)
    // send schema to garsalix
    GarsalixSparkCollector.maybeLineageDispatcher(spark).map(_.apiWrapper).orElse {
      logWarn(s"Unable to report custom Schema for $dsType stream. Garsalix not initialized? ")
      None
    }.toSeq.map{ apiWrapper =>
      val batch = apiWrapper.toBatchContainer.empty
      import batch.Implicits._
      s.enqueToBatch
      batch.reportToGarsalixAndLogErrorNonBlocking(suppressExceptions = false)
      s
    }
  }
}
