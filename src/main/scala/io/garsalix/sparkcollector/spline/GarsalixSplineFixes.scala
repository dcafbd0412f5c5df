/*
 * Wraps Spline lineage harvesting so that a failed or empty harvest can fall back to a minimal
 * execution plan holding only the write operation. handleSplineErrors logs harvest failures and
 * treats them as empty. When GarsalixCollector.isSupported accepts the call, it builds a fallback
 * plan through fallbackExecPlan and extractStandaloneSplineWriteOp and pairs it with a fresh
 * event. An empty outputSource marks a plan with no write. A path qualifier is also defined that
 * keeps the raw path when qualification fails and rewrites file URIs to the three-slash form.
 */
package io.garsalix.sparkcollector.spline

import java.util.UUID

import io.garsalix.sparkcollector.lineage.GarsalixCollector
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.hadoop.conf.Configuration

import scala.util.Try
import org.apache.spark.sql.execution.QueryExecution
import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
import za.co.absa.spline.harvester.iwd.IgnoredWriteDetectionStrategy
import za.co.absa.spline.harvester.{ComponentCreatorFactory, HarvestingContext}
import za.co.absa.spline.harvester.builder.OperationNodeBuilderFactory
import za.co.absa.spline.harvester.builder.read.ReadCommandExtractor
import za.co.absa.spline.harvester.builder.write.WriteCommandExtractor
import za.co.absa.spline.harvester.conf.SplineConfigurer.SplineMode
import za.co.absa.spline.harvester.ModelConstants.ExecutionPlanExtra
import za.co.absa.spline.harvester.qualifier.HDFSPathQualifier
import za.co.absa.spline.producer.model.{ExecutionEvent, ExecutionPlan, Operations, SystemInfo, WriteOperation}

import scala.util.control.NonFatal

/**
 * Pairs a built write operation with the plan-level extra info (application name, data types,
 * attributes) gathered while building it.
 */
final case class SplineWriteOpResult(writeOp: WriteOperation, extraInfo: Map[String,Any])

object GarsalixSplineFixes {
  /**
   * None means there is nothing to report for the query.
   */
  type HarvestResult = Option[(ExecutionPlan, ExecutionEvent)]

  /**
   * An empty outputSource is the marker for "no write", as set by emptyWriteOperation.
   */
  def maybeWriteOp(plan: ExecutionPlan):Option[WriteOperation] = {
    if (plan.operations.write.outputSource != "") Some(plan.operations.write) else None
  }
}

class GarsalixSplineFixes(ctx: HarvestingContext
                      ,splineMode: SplineMode.SplineMode
                      ,writeCommandExtractor: WriteCommandExtractor
                      ,readCommandExtractor: ReadCommandExtractor
                      ,iwdStrategy: IgnoredWriteDetectionStrategy
                      ,userExtraMetadataProvider: UserExtraMetadataProvider
                      ) extends GarsalixLogging {

  import GarsalixSplineFixes._

  /**
   * A harvest that failed or returned None both lead to the fallback branch; a successful Some is
   * returned unchanged.
   */
  def handleSplineErrors(splineResult: Try[HarvestResult], qe:QueryExecution, funcName: String): HarvestResult = {
    splineResult
        .recover{case NonFatal(ex) =>
          logError(s"Failed extracting Garsalix lineage from QueryExecution (funcName=${funcName})", ex)
          // Throwing inside Try.recover turns back into a Failure, so the next toOption yields
          // None and the exception never leaves this method.
          throw ex
        }
        .toOption.flatten
        .orElse {
          // Unsupported calls get no plan at all rather than an empty one.
          if(GarsalixCollector.isSupported(funcName, qe)) {
            logInfo(s"Defaulting to Garsalix fallback spline result (funcName=${funcName})")
            val res = fallbackExecPlan(qe)
            logInfo(s"Did Garsalix fallback for write operation extraction succeeded: ${maybeWriteOp(res).isDefined} (funcName=${funcName})")
            // The fallback plan may still carry no write operation; that case is only logged
            // above.
            Some((res, emptyExecEvent))
          } else {
            logInfo(s"Ignoring (funcName=${funcName})")
            None
          }
        }
  }

  /**
   * Its empty outputSource makes maybeWriteOp return None for fallback plans without a write.
   */
  private def emptyWriteOperation = WriteOperation("", None, true, 123, List.empty, None, None)

  /**
   * The plan gets a random id, no reads or other operations and a blank SystemInfo; extraInfo is
   * set only when a write operation was extracted, otherwise it is None and write is the empty
   * marker.
   */
  def fallbackExecPlan(qe: QueryExecution): ExecutionPlan = {
    val maybeWriteOp = extractStandaloneSplineWriteOp(qe)
    val uuid = UUID.randomUUID()
    ExecutionPlan(
      id = uuid,
      operations = Operations(
        write = maybeWriteOp.map(_.writeOp).getOrElse(emptyWriteOperation),
        reads = None,
        other = None
      ),
      systemInfo = SystemInfo("",""),
      agentInfo = None,
      extraInfo =  maybeWriteOp.map(_.extraInfo)
    )
  }

  /**
   * Each call gets a fresh id and the current time.
   */
  def emptyExecEvent = ExecutionEvent(UUID.randomUUID(), System.currentTimeMillis(), None, None)

  def extractStandaloneSplineWriteOp(qe: QueryExecution): Option[SplineWriteOpResult] = {
    // A new factory per call keeps these converters local to this query; their values are read
    // below only after build() has run on them.
    val componentCreatorFactory = new ComponentCreatorFactory
    val opNodeBuilderFactory = new OperationNodeBuilderFactory(userExtraMetadataProvider, componentCreatorFactory, ctx)
    val r: Option[SplineWriteOpResult] = Try {
      // A logical plan that is not a recognised write command gives None, which leads to no
      // SplineWriteOpResult.
      writeCommandExtractor.asWriteCommand(qe.logical)
        .map(cmd => opNodeBuilderFactory.writeNodeBuilder(cmd).build())
    }
      .recover {
        case NonFatal(e) =>
          // As in handleSplineErrors, the rethrow only logs the failure; the result becomes None.
          logError(s"Unable to extract write operation info", e)
          throw e
      }
      .toOption
      .flatten
      .map(writeOp => {
        SplineWriteOpResult(writeOp,
          Map[String, Any](
            ExecutionPlanExtra.AppName -> qe.sparkSession.sparkContext.appName,
            ExecutionPlanExtra.DataTypes -> componentCreatorFactory.dataTypeConverter.values,
            ExecutionPlanExtra.Attributes -> componentCreatorFactory.attributeConverter.values
          )
        )
      })
    logInfo(s"extractStandaloneSplineWriterOp result: ${r}")
    r
  }
}

class HDFSPathQualifierWithFallback(hadoopConfiguration: Configuration) extends HDFSPathQualifier(hadoopConfiguration){

  // falls back to the unqualified path when qualification fails
  override def qualify(path: String): String = {
    // Any non-fatal failure of the parent qualifier leaves the path exactly as given.
    val newPath = Try(super.qualify(path)).getOrElse(path)
    ensureThreeSlashes(newPath)
  }

  def ensureThreeSlashes(newPath: String): String = newPath match {
    case x if x.startsWith("file:///") => x
    case x if x.startsWith("file://") => x.replace("file://","file:///")
    case x if x.startsWith("file:/") => x.replace("file:/","file:///")
    case x => x
  }

  def ensureOneSlash(newPath: String): String = newPath match {
    case x if x.startsWith("file:///") => x.replace("file:///","file:/")
    case x if x.startsWith("file://") => x.replace("file://","file:/")
    case x => x
  }
}
