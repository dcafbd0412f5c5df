/*
 * Tags a DataFrame with a named observation, so that its logical plan gains a CollectMetrics node
 * carrying that name. The extractor later matches such nodes and returns the tag whenever
 * CreateDataFrameLineage.extractInputsTag accepts the node's name.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.sparkcollector.lineage.CreateDataFrameLineage
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.plans.logical.{CollectMetrics, LogicalPlan}

object CreateDataFrameLineageTag extends GarsalixLogging {

  /**
   * Returns a new DataFrame. Only a tag that extractInputsTag accepts can be found again by
   * unapply.
   */
  def addTagToSparkDf(df: DataFrame, tag: String) = {
    import org.apache.spark.sql.functions.lit
    // we add a no-op observed literal (lit(1)) with known name to be matched later on
    df.observe(name = tag, expr = lit(1).alias("ignored"))
  }

  def unapply(p: LogicalPlan): Option[String] = {
    p match {
      // extractInputsTag runs twice, once in the guard and once for the result. Nodes other than
      // CollectMetrics yield None.
      case CollectMetrics(name, _, _) if CreateDataFrameLineage.extractInputsTag(name).isDefined => {
        val tag = CreateDataFrameLineage.extractInputsTag(name)
        logInfo(s"Found CollectMetrics(name=$name) node, which contained a know Garsalix in-mem DS tag=${tag}")
        tag
      }
      case CollectMetrics(name, _, _) => {
        logInfo(s"Found CollectMetrics(name=$name) node but it didn't contain a know Garsalix in-mem DS tag.")
        None
      }
      case _ => None
    }
  }
}
