package io.garsalix.sparkcollector.utils.experimental

import io.garsalix.dam.model.BatchHelpers.ToProxy
import io.garsalix.dam.model.{BatchEntityReport, BatchHelpers}

object BatchFileNormalizer {

  implicit class SortDeps(dataDeps: Option[Map[String, Seq[String]]]) {
    /**
     * mapValues gives a lazy view, so the sort runs again on each access.
     */
    def getSorted: Option[Map[String, Seq[String]]] = dataDeps.map { _.mapValues(_.sorted) }
  }


  implicit class BatchEntityReportImplicitHelpers(b: BatchEntityReport) {
    import EntityRefUtils.mapGuid

    /**
     * Dedups, sorts and blanks varying values so two batches can be compared. distinct uses full
     * equality, so entries differing outside the PK remain.
     */
    def ignoreChangingFields(
      newTimestamp: Long, ignoreLinRunsTimestamp: Boolean = false, humanizeEntityRefs: Boolean = false, humanizeDatastats: Boolean = true): BatchEntityReport = {
      // This is really quick&dirty way.. sorry!
      val guidToNameCache = EntityRefUtils.humanizedRefsByGuid(b)
      // TODO make typed 1-liner out of this!
      def maybeHumanizedGuid(guid: String) = {
        // Known GUIDs become text such as "GUID of Model: m1". Unknown ones pass through
        // unchanged.
        if (humanizeEntityRefs) {
          guidToNameCache.get(guid).map { n => s"GUID of $n"}.getOrElse(guid)
        } else {
          guid
        }
      }

      b.copy(
        // FIXME: lot of timestamps are not part of the PK!! and we are loosing those (below we are just keeping first found)
        projects = b.projects.map{_.distinct.sortBy(_.entity.pk.guid)},
        processes = b.processes.map{_.distinct.sortBy(_.entity.pk.guid)},
        processRuns = b.processRuns.map{_.distinct.sortBy(_.entity.pk.guid)}, // TODO: ensure ordering does not matter
        processRunStats = b.processRunStats.map{_.distinct.sortBy(_.entity.pk.guid)}, // TODO: ensure ordering does not matter

        processLineages = b.processLineages.map{_.map{e =>
          val pk = e.entity.pk
          // Deps are sorted by their original refs, before humanizing rewrites them.
          val sortedDeps = pk.dataFlow
              .distinct
              .sortBy{ dep => pk.resolveAndSerialize(dep) } // reproducible deps order
              .map{dep =>
                dep.copy(
                  fromSchemaRef = mapGuid(dep.fromSchemaRef, maybeHumanizedGuid),
                  toSchemaRef = mapGuid(dep.toSchemaRef, maybeHumanizedGuid),
                  columnDataDependencies = dep.columnDataDependencies.getSorted,
                  columnControlDependencies = dep.columnControlDependencies.getSorted
                )
              }
          val pkWithSortedDeps = pk.copy(
            dataFlow = sortedDeps
          )
          // distinct runs after the rewrite, so lineages that become equal collapse into one.
          e.copy(entity=e.entity.copy(
            pk = pkWithSortedDeps
          ))
        }.distinct.sortBy{_.entity.name} },
        lineageRuns = b.lineageRuns.map{_.distinct.sortBy(_.entity.pk.guid).map{ x => if (!ignoreLinRunsTimestamp) {
          x
        } else {
          //  if we take timestamps out from ProcessLineage, we might have more than one LineageRuns with the same PK => timestamps of Runs cloud be also set to `newTimestamp`
          x.copy(entity = x.entity.copy(pk=x.entity.pk.copy(timestamp=x.timestamp)))
        }}},

        schemas = b.schemas.map{_.map{ s =>
          val pk = s.entity.pk
          // Fields are sorted by name and nullable is forced true, so neither order nor
          // nullability affects equality.
          val fields = pk.fields.sortBy{_.name}.map{ f =>
            // FIXME embedded nullable in schema?! there should be no field!
            f.copy(nullable=true)
          }
          val pkWithSortedSchema = pk.copy(
            dataSourceRef = mapGuid(pk.dataSourceRef, maybeHumanizedGuid),
            fields = fields
          )
          s.copy(entity = s.entity.copy(
            pk = pkWithSortedSchema
          ))
        }.distinct.sortBy(s => (s.entity.name, s.entity.pk.guid)) },
        schemaFieldTags = b.schemaFieldTags.map{_.distinct.sortBy(_.entity.pk.guid)},

        physicalLocations = b.physicalLocations.map{_.distinct.sortBy(_.entity.pk.guid)},
        dataSources = b.dataSources.map{_.map{e =>
          val ent = e.entity
          // Format case is lowered so "Parquet" and "parquet" dedup together.
          e.copy(entity= ent.copy(
            format = ent.format.map{_.toLowerCase}
          ))}.distinct.sortBy(_.entity.pk.location) },

        codeVersions = b.codeVersions.map{_.distinct.sortBy(_.entity.pk.guid)},
        codeBases = b.codeBases.map{_.distinct.sortBy(_.entity.pk.guid)},
        users = b.users.map{_.distinct.sortBy(_.entity.pk.guid)},

        dataStats = b.dataStats.map{_.map { stats =>
          // Replacing metrics which vary depending on the environment
          val normalizedStats = stats.entity.stats.map{
            // matching quantiles, median, .. but not null/countByteLengthMin/countByteLengthMax & count_distincts
            case (k, v) => k -> (if (k.contains("%") || k.contains("median")) 0.01 else v) // FIXME Warning: some temporal metrics are also contains 'median' in their name
          }
          // A stat key containing "%" or "median" gets 0.01. For example "25%" -> 0.01, but
          // "count" keeps its value.
          val r = stats.copy(
            entity = stats.entity.copy(stats = normalizedStats)
          )
          // Without humanizing, both refs keep their GUIDs, even when ignoreLinRunsTimestamp is
          // set.
          if (!humanizeDatastats) {
            r
          } else {
            // A fixed placeholder ref makes stats from different runs compare equal.
            r.copy(entity = r.entity.copy(pk = r.entity.pk.copy(
              schemaRef = mapGuid(r.entity.pk.schemaRef, maybeHumanizedGuid),
              lineageRunRef =
                if (ignoreLinRunsTimestamp) {
                  // FIXME: how to handle differently?
                  io.garsalix.dam.model.LineageRunRef(byGUID = Some("=ignored="), byPK = None)
                } else {
                  mapGuid(r.entity.pk.lineageRunRef, maybeHumanizedGuid)
                }
            )))
          }
        }.distinct.sortBy(_.entity.pk.guid)}, // TODO: ensure ordering does not matter

        models = b.models.map{_.distinct.sortBy(_.entity.pk.guid)}, //FIXME byPK ref?
        modelTrainings = b.modelTrainings.map{_.distinct.map{e => e.copy( entity = e.entity.copy(
          pk = e.entity.pk.copy(
            modelRef = mapGuid(e.entity.pk.modelRef, maybeHumanizedGuid),
            processLineageRef = mapGuid(e.entity.pk.processLineageRef, maybeHumanizedGuid)
          )
        ))}.sortBy(_.entity.pk.guid) },
        modelMetrics = b.modelMetrics.map{_.map{ e => e.copy(
          entity = e.entity.copy(
            pk = e.entity.pk.copy(
              modelTrainingRef = mapGuid(e.entity.pk.modelTrainingRef, maybeHumanizedGuid),
              storedInSchemaRef = mapGuid(e.entity.pk.storedInSchemaRef, maybeHumanizedGuid),
              lineageRunRef =
                if (ignoreLinRunsTimestamp) {
                  // FIXME: how to handle differently?
                  io.garsalix.dam.model.LineageRunRef(byGUID = Some("=ignored="), byPK = None)
                } else {
                  // Unlike dataStats, this ref is not passed through mapGuid.
                  e.entity.pk.lineageRunRef
                }
            ),
            metrics = e.entity.metrics.mapValues{_ => 0.01}, // TODO: specify better?
            hyperParamsAsJson = e.entity.hyperParamsAsJson.map{_ => "{}"} // TODO: anonymize?
          )
        )}.distinct.sortBy(_.entity.pk.guid) }
      )
    }

    /**
     * The merge is delegated to the proxy form of both batches.
     */
    def combineWith(b2: BatchEntityReport): BatchEntityReport =
      BatchHelpers.fromProxy(ToProxy(b).proxy().combinedWith(ToProxy(b2).proxy()))

  }

}
