/*
 * Result types for the DAM report calls: the batch answer may carry how many entities the server
 * stored, and each single-entity answer is a case class with no fields, so such a call brings no
 * data back.
 */
package io.garsalix.dam.model

/**
 * The server's answer to a batch report.
 */
final case class BatchEntityReportResult(storedEntities: Option[Int] = None)

// the server's answers to single-entity reports
final case class StoredCodeBase()
final case class StoredCodeVersion()
final case class StoredDataSource()
final case class StoredDataStats()
final case class StoredLineageRun()
final case class StoredModel()
final case class StoredModelMetrics()
final case class StoredModelMonitor()
final case class StoredModelTraining()
final case class StoredPhysicalLocation()
final case class StoredProcess()
final case class StoredProcessLineage()
final case class StoredProcessRun()
final case class StoredProcessRunStats()
final case class StoredProject()
final case class StoredSchema()
final case class StoredSchemaFieldTag()
final case class StoredUser()
