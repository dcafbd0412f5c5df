/*
 * Returns the query execution listeners currently registered on a session's listener manager.
 */
package org.apache.spark.sql.garsalix

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.util.QueryExecutionListener

object GarsalixSparkListenersProxy {
    def listSparkListeners(spark: SparkSession): Seq[QueryExecutionListener] = {
        spark.listenerManager.listListeners()
    }
}
