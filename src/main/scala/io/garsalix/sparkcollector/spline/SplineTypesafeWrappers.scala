/*
 * Implicit wrapper classes read the optional fields and untyped extra or params maps of Spline
 * producer objects, cast values to the expected types and fall back to defaults. The read and
 * write wrappers expose schema, source or destination type and params. The plan wrapper reads app
 * details, the stored QueryExecution, data types and attributes from extraInfo, and resolves
 * column lineage from that QueryExecution's logical plan. Because of erasure, the Option and Seq
 * casts do not check element types.
 */
package io.garsalix.sparkcollector.spline

import io.garsalix.sparkcollector.lineage.{DataFrameLineageService, ExtraInfoKeys, GarsalixHarvestingCtx, GarsalixUnsupportedCommand}
import io.garsalix.sparkcollector.lineage.model.DataFrameLineage
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spline.SplineInputsToGarsalixConverter.DatasetSchema
import org.apache.spark.sql.execution.QueryExecution
import za.co.absa.spline.harvester.ModelConstants
import za.co.absa.spline.harvester.ModelConstants.OperationExtras
import za.co.absa.spline.model.Attribute
import za.co.absa.spline.model.dt.DataType
import za.co.absa.spline.producer.model.{ExecutionPlan, ReadOperation, WriteOperation}

import scala.util.Try
import scala.util.control.NonFatal

// logical types wrapping optional fields, where we are sure they are there..
object SplineTypesafeWrappers {

  implicit class ReadOpWrappers(op: ReadOperation) {
    // schema should be always defined for read I guess...
    def getSchema: Option[DatasetSchema] = op.schema.asInstanceOf[Option[DatasetSchema]]
    /**
     * A missing extra map or a missing SourceType key both give None.
     */
    def getSourceType: Option[String] = {
      // ReadSourceType
      op.extra.getOrElse(Map.empty).getOrElse(OperationExtras.SourceType,None).asInstanceOf[Option[String]]
    }
    /**
     * Absent params become an empty map, so callers that filter it get no options.
     */
    def getParams:Map[String, Any] = {
      op.params.getOrElse(Map.empty)
    }
  }

  implicit class WriteOpWrappers(writeOp: WriteOperation) {
    def getSchema: Option[DatasetSchema] = writeOp.schema.asInstanceOf[Option[DatasetSchema]]
    /**
     * Behaves like getSourceType: a missing extra map or DestinationType key gives None.
     */
    def getDestinationType: Option[String] = {
      writeOp.extra.getOrElse(Map.empty).getOrElse(OperationExtras.DestinationType,None).asInstanceOf[Option[String]]
    }
  }

  implicit class ExecutionPlanWrappers(execPlan: ExecutionPlan) extends GarsalixLogging {
    // extras are always there with app name id and datatypes/attributes..
    def getExtraInfo: Map[String,Any] = execPlan.extraInfo.getOrElse(Map.empty)
    /**
     * On a shared key, ++ keeps the value from moreExtraInfo, so an existing AppName "a" merged
     * with AppName "b" gives "b". The result is a new plan.
     */
    def withMoreExtraInfo(moreExtraInfo: Map[String,Any]):ExecutionPlan = {
      execPlan.copy(extraInfo = Some(getExtraInfo ++ moreExtraInfo))
    }
    /**
     * Gives "unknown" when the key is absent, and the same default applies to getAppId and
     * getFuncName.
     */
    def getAppName: String = getExtraInfo.getOrElse(ExtraInfoKeys.AppName, "unknown").asInstanceOf[String]
    def getAppId: String = getExtraInfo.getOrElse(ExtraInfoKeys.AppId, "unknown").asInstanceOf[String]
    /**
     * The throw is the by-name default, so it runs only when the key is missing.
     */
    def getQueryExecution: QueryExecution = getExtraInfo.getOrElse(ExtraInfoKeys.SparkQueryExecution, throw new IllegalStateException("QueryExecution not provided")).asInstanceOf[QueryExecution]
    def getFuncName: String = getExtraInfo.getOrElse(ExtraInfoKeys.QeFuncName, "unknown").asInstanceOf[String]

    def getAttributeLineage(implicit ctx: GarsalixHarvestingCtx):Option[DataFrameLineage] = {
      // Rethrowing inside recover ends up as a Failure, so toOption returns None for any non-fatal
      // error, including a missing QueryExecution and GarsalixUnsupportedCommand; only the other
      // errors are logged.
      Try(DataFrameLineageService.resolveLineage(getQueryExecution.logical)).recover({
        case ule: GarsalixUnsupportedCommand => throw ule
        case NonFatal(e) =>
          logError("Error while retrieving column lineage",e)
          throw e
      }).toOption
    }

    /**
     * A missing DataTypes entry gives an empty Seq.
     */
    def getDataTypes: Seq[DataType] = getExtraInfo
      .getOrElse(ModelConstants.ExecutionPlanExtra.DataTypes, Seq.empty)
      .asInstanceOf[Seq[DataType]]

    /**
     * A missing Attributes entry gives an empty Seq.
     */
    def getAttributes: Seq[Attribute] = getExtraInfo
      .getOrElse(ModelConstants.ExecutionPlanExtra.Attributes, Seq.empty)
      .asInstanceOf[Seq[Attribute]]
  }

}
