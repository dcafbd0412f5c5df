/*
 * Immutable record pairing named input datasets with a model info string.
 */
package io.garsalix.sparkcollector.h2o

import java.util

import org.apache.spark.sql.Dataset

final case class H2OMachineLearningModelTrainedAndSaved(inputDatasets: util.HashMap[String, Dataset[_]], modelInfoJson: String)
