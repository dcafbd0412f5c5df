/*
 * Keeps a process-wide registry of H2O pipeline models, keyed by uid, each holding its model path
 * and input columns, and uses it to adjust Spark lineage. Registration and clearing replace one
 * shared map atomically, and every lookup reads the map as it stands at that moment. For a
 * ScalaUDF whose function class is an H2O MOJO prediction, the model uid is read by reflection and
 * the registered input columns become dependencies of that UDF. The same registry supplies extra
 * leaf-node schemas and drives cleanLineage, which removes unreferenced sources that sit on
 * registered paths.
 */
package io.garsalix.sparkcollector.h2o

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper
import io.garsalix.sparkcollector.lineage.model.{ControlFlow, DataFlow, DataFrameLineage, Flow}
import io.garsalix.sparkcollector.lineage.plugins.EmptyCustomSparkInputResolverTrait
import org.apache.spark.sql.garsalix.SparkLineageUtil.getF
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, ScalaUDF}
import org.slf4s.Logging

import scala.util.Try

object H2oPipelineCustomSparkInputResolver extends EmptyCustomSparkInputResolverTrait with Logging {

  def garsalixLogInfo(s: => String): Unit = {
    log.info(s)
  }

  /**
   * Registering a uid that already exists replaces its rule, because the right-hand map wins in
   * ++.
   */
  private val modelMapping: AtomicReference[Map[String, H2oPipelineInputResolverRule]] = new AtomicReference(Map.empty)

  def getModelKey(uid: String): String = uid

  def registerPipelineModel(modelUid: String, modelPath: String, modelInputSchemaExprs: Seq[AttributeReference]): Unit = {
    modelMapping.atomicallyUpdate { old =>
      old ++ Map(modelUid ->
        H2oPipelineInputResolverRule(Map(modelPath -> modelInputSchemaExprs))
      )
    }
  }

  def unregisterAllPipelineModels(): Unit = {
    modelMapping.atomicallyUpdate { old =>
      Map.empty
    }
  }

  def fetchPipelineModelMapping(uid: String): Option[H2oPipelineInputResolverRule] = {
    modelMapping.get().get(getModelKey(uid))
  }

  def fetchAllRegisteredModels(): Map[String, H2oPipelineInputResolverRule] = {
    modelMapping.get()
  }

  override def cleanLineage(lin: DataFrameLineage): DataFrameLineage = {
    // This is the union of model paths across all registered rules; with no models registered, the
    // lineage is returned unchanged.
    val allFakeModelPaths = fetchAllRegisteredModels().values.flatMap(_.extraDependencyPathsAndSchemas.keys).toSet
    if(allFakeModelPaths.isEmpty){
      lin
    } else {
      val referencedInputExprIds = lin.columnLineage.values.flatMap(_.map(_._1)).toSet
      // For example, expr id 7 sourced from a registered path and absent from every column lineage
      // entry is dropped from both columnDataSource and inputQualifiedNames.
      val badExprIds = lin.columnDataSource.filter({case (exprId, path) =>
        allFakeModelPaths.contains(path) && !referencedInputExprIds.contains(exprId)
      }).keys.toSet
      lin.copy(
        columnDataSource = lin.columnDataSource.filterNot({ case (exprId, _) => badExprIds.contains(exprId) }),
        inputQualifiedNames = lin.inputQualifiedNames.filterNot({ case (exprId, _) => badExprIds.contains(exprId) })
      )
    }
  }

  override def resolveExtraLeafNodeInputSchemas(plan: Any): Map[String, Seq[AttributeReference]] = {
    // Merges the path-to-schema maps of all models; a path shared by two models keeps the entry
    // merged last, and an empty registry yields an empty map.
    fetchAllRegisteredModels().values.map(_.extraDependencyPathsAndSchemas).reduceOption(_ ++ _).getOrElse(Map.empty)
  }

  override def getExtraScalaUdfDependencies(udf: ScalaUDF): Set[(Long, Flow)] = {
    // the input columns of the registered model are reported as dependencies of the UDF
    garsalixLogInfo(s"checking UDF from H2O pipeline match: ${udf.function.getClass.getName}!")

    val maybeOverride: Option[H2oPipelineInputResolverRule] = fetchModelIdFromUdf(udf).flatMap(uid => fetchPipelineModelMapping(uid))
    // A UDF with no matching rule yields an empty set.
    maybeOverride.toSet.flatMap({ rule: H2oPipelineInputResolverRule =>
      garsalixLogInfo(s"found a matching UDF inputs override for H2O pipeline: ${udf.function.getClass.getName}!")
      rule.extraDependencyPathsAndSchemas.flatMap(_._2)
        .map(_.exprId.id)
        .flatMap(exprId => {
          // note: add as both data and control flow
          Set((exprId, DataFlow), (exprId, ControlFlow))
        })
    })
  }

  def fetchModelIdFromUdf(udf: ScalaUDF): Option[String] = {
    if (udf.function.getClass.getName.contains("ai.h2o.sparkling.ml.models.H2OMOJOPrediction")) {
      val maybeModelUid: Option[String] = Try {
        // The uid is read from the object that encloses the UDF's function, and any reflective
        // failure becomes None.
        val model = getF[AnyRef](udf.function, "$outer")
        getF[String](model, "uid")
      }.toOption
      garsalixLogInfo(s"Found H2O pipelines UDF: h2o uid= ${maybeModelUid}!")
      maybeModelUid
    } else { None}
  }

}
