/*
 * Turns entity references into GUID-only form through a caller's mapping function, and labels the
 * entity GUIDs of a batch report with readable text. Labels build on each other: schemas reuse
 * data source labels, and lineage runs and model trainings reuse lineage and model labels.
 */
package io.garsalix.sparkcollector.utils.experimental

import io.garsalix.dam.model.{BatchEntityReport, Ref}
import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

object EntityRefUtils {
  // TODO macro here would be better :)
  // fn = application of mapping of "normal" vs hash guid, for example
  def mapGuid[O <: ApiModel[O] with GenUID[O], T <: ApiModel[T] with Ref.CC[O, T]](ref: Ref[O, T] with Ref.CC[O, T], fn: String => String): T = {
    (ref.byGUID, ref.byPK) match {
      // A GUID takes precedence over a PK reference, which is dropped while the mapped GUID is
      // kept.
      case (Some(guid), _) =>
        // FIXME: support changing PKRef as well?
        ref.copy(byGUID = Some(fn(guid)), byPK = None)
      case (None, Some(pk)) =>
        ref.copy(byGUID = Some(fn(pk.guid)), byPK = None)
      // With neither reference set, the reference is returned unchanged.
      case _ =>
        ref.copy(byGUID = ref.byGUID, byPK = ref.byPK)
    }
  }

  def humanizedRefsByGuid(b: BatchEntityReport) = {
    val dsNamesByGuid = getEntities(b.dataSources).map(e => e.pk.guid -> s"Datasource path: ${e.pk.location}").toMap
    // Schemas whose data source has no label are skipped.
    val schemaNamesByGuid = getEntities(b.schemas).flatMap(e => dsNamesByGuid.get(e.pk.dataSourceRef.compact.byGUID.get).map(loc => e.pk.guid -> s"Schema of $loc")).toMap
    val processLineagesByGuid = getEntities(b.processLineages).map(e => e.pk.guid -> s"Lineage: ${e.name}").toMap
    val modelsByGuid = getEntities(b.models).map(e => e.pk.guid -> s"Model: ${e.pk.name}").toMap
    val lineageRunsByGuid = getEntities(b.lineageRuns).map(e => e.pk.guid -> s"Lineage run of lineage: [${processLineagesByGuid.get(e.pk.lineageRef.compact.byGUID.get)}]").toMap
    // On duplicate GUIDs the later map wins; a model training gets a label only when both its
    // lineage and its model have one.
    dsNamesByGuid ++ schemaNamesByGuid ++ processLineagesByGuid ++ modelsByGuid ++ processLineagesByGuid ++ lineageRunsByGuid ++ getEntities(b.modelTrainings).flatMap(e => {
      processLineagesByGuid.get(e.pk.compact.processLineageRef.byGUID.get).flatMap(linName => {
        modelsByGuid.get(e.pk.compact.modelRef.byGUID.get).map(modelName => {
          e.pk.guid -> s"Model training of [ $modelName ] in [ $linName ]"
        })
      })
    }).toMap
  }

  type BatchWithEntity[E] = AnyRef {
    def entity: E
  }
  /**
   * An absent list yields an empty sequence.
   */
  def getEntities[E](t: Option[Seq[BatchWithEntity[E]]]): Seq[E] = {
    t.getOrElse(Nil).map{_.entity}
  }
}
