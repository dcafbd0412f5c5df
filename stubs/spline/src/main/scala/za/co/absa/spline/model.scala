// Stands in for the Spline agent API (za.co.absa.spline.*): only what the collector calls, written from its callers.
package za.co.absa.spline.model {
  import java.util.UUID

  case class Attribute(id: UUID, name: String, dataTypeId: UUID)
}

package za.co.absa.spline.model.dt {
  import java.util.UUID

  /** The id is derived from the content, so equal types share it (nested types by their ids). */
  sealed trait DataType extends Product {
    def nullable: Boolean
    lazy val id: UUID = UUID.nameUUIDFromBytes(
      (productPrefix :: productIterator.map { case s: Seq[_] => s.toList case x => x }.toList).toString.getBytes("UTF-8"))
  }
  case class Simple(name: String, nullable: Boolean) extends DataType
  case class StructField(name: String, dataTypeId: UUID) extends DataType { def nullable: Boolean = true }
  case class Struct(fields: Seq[StructField], nullable: Boolean) extends DataType
  case class Array(elementDataTypeId: UUID, nullable: Boolean) extends DataType
}

package za.co.absa.spline.producer.model {
  import java.util.UUID

  case class SystemInfo(name: String, version: String)
  case class AgentInfo(name: String, version: String)
  case class ReadOperation(inputSources: Seq[String], id: Int, name: Option[String], schema: Option[Any],
                           params: Option[Map[String, Any]], extra: Option[Map[String, Any]])
  case class WriteOperation(outputSource: String, name: Option[String], append: Boolean, id: Int, childIds: Seq[Int],
                            schema: Option[Any], params: Option[Map[String, Any]], extra: Option[Map[String, Any]] = None)
  case class Operations(write: WriteOperation, reads: Option[Seq[ReadOperation]], other: Option[Seq[Any]])
  case class ExecutionPlan(id: UUID, operations: Operations, systemInfo: SystemInfo, agentInfo: Option[AgentInfo],
                           extraInfo: Option[Map[String, Any]])
  case class ExecutionEvent(planId: UUID, timestamp: Long, error: Option[Any], extra: Option[Map[String, Any]])
}
