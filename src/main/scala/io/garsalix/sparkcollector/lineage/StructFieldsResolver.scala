package io.garsalix.sparkcollector.lineage

import io.garsalix.sparkcollector.lineage.model.DataFlow
import io.garsalix.sparkcollector.lineage.utils.CodeHelpers.TraversableReduceHelpers
import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Project}
import org.apache.spark.sql.garsalix.SparkLineageUtil
import org.apache.spark.sql.types.StructType

final case class StructFieldsResolver(
                                       /**
                                         * Structs are assigned new exprId after aggregated.
                                         * Struct composition (which fieldName mapping to which exprId) is define in step before.
                                         * When used to create an alias, struct exprId is lost, but ids of its fields (not directly their names)
                                         * are kept in the alias. So by matching ids of fields with ones in current schema
                                         * (with care of schema alteration, like in cases of: filter, select, +new col),
                                         * it is possible to propagate struct ids to be named column through the alias.
                                         *
                                         * By fields ids it means sets of ids of children, because they may be a result of basic operation,
                                         * so new ids would be assigned to them
                                         */
                                       structFieldAlias: Map[(Long, Long), String], // (alias_id, struct_id) -> field_name
                                       /**
                                         * At the struct creation (assuming only basic operations over fields) there is created new field
                                         */
                                       structFieldByName: Map[(Long, String), Long] // (struct_id, field_name) -> field_id
                                     ) {
  @inline def maybeStructFieldOrigin(structId: Long, structFieldName: String): Option[Long] = structFieldByName.get((structId, structFieldName))

  @inline def maybeStructAliasFieldname(aliasExprId: Long, structId: Long): Option[String] = structFieldAlias.get((aliasExprId, structId))

  private lazy val allStructsIds: Set[Long] = (
    structFieldAlias.map { case ((_, structId), _) => structId }
      ++ structFieldByName.map { case ((structId, _), _) => structId }
    ).toSet

  def isOfStructType(exprId: Long) = allStructsIds.contains(exprId)

  lazy val structFieldDependencyExprIds = structFieldByName.values.toSet

  private lazy val structIdsByAliasId: Map[Long, Set[Long]] = structFieldAlias.toSeq.map(_._1).groupBy(_._1).mapValues(_.map(_._2).toSet)

  @inline def isStructFieldAlias(aliasExprId: Long) = structIdsByAliasId.contains(aliasExprId)

  @inline def maybeStructIdsForAlias(aliasExprId: Long) = structIdsByAliasId.getOrElse(aliasExprId, Set.empty)

  /**
   * Links an alias to another struct field alias that its field originated from. Because the
   * result is a Map, an alias reached through several structs keeps only one target.
   */
  lazy val transitiveAlias: Map[Long, Long] = for {
    ((aliasId, structId), structFieldName) <- structFieldAlias
    structFieldOriginExprId <- maybeStructFieldOrigin(structId = structId, structFieldName = structFieldName)
    if isStructFieldAlias(structFieldOriginExprId)
  } yield {
    aliasId -> structFieldOriginExprId
  }

  @scala.annotation.tailrec
  def findTransitiveAlias(aliasId: Long, structId: Long, default: Long): Long = {
    // Follows the transitiveAlias chain until an alias is keyed directly with this struct. For
    // example, with transitiveAlias 5 -> 3 and an entry (3, 7), findTransitiveAlias(5, 7, 5)
    // returns 3. If the chain ends without a match, default is returned.
    if (structFieldAlias.contains((aliasId, structId))) {
      aliasId
    } else if (!transitiveAlias.contains(aliasId)) {
      default
    } else {
      findTransitiveAlias(transitiveAlias(aliasId), structId, default)
    }
  }

  def maybeTransitiveStructAliasFieldname(maybeStructFieldAccessingExprId: Long, structId: Long): Option[String] = {
    val transitivesStructAliasId = findTransitiveAlias(maybeStructFieldAccessingExprId, structId, maybeStructFieldAccessingExprId)
    maybeStructAliasFieldname(transitivesStructAliasId, structId)
  }

  def isStructDependency(structFieldNameUsedInAlias: String,
                         structId: Long,
                         expectedStructOriginExprId: Long
                        ): Boolean = {
    // An unknown field name yields None, and forall on None is true, so fields with no recorded
    // origin count as dependencies.
    maybeStructFieldOrigin(structId, structFieldNameUsedInAlias).forall {
      structFieldOriginExprId =>
        structFieldOriginExprId == expectedStructOriginExprId
    }
  }

  /**
   * Entries from other replace this resolver's entries that have the same key.
   */
  def merge(other: StructFieldsResolver): StructFieldsResolver =
    StructFieldsResolver(
      structFieldAlias = structFieldAlias ++ other.structFieldAlias,
      structFieldByName = structFieldByName ++ other.structFieldByName
    )

  def updatedWithLineage(lineage: DataFrameLineageService.Lineage) = {
    // An output fed by a struct field alias through DataFlow inherits that alias's field name for
    // the same struct.
    val extendedStructFieldAliasFromLineage: Map[(Long, Long), String] = for {
      (outExprId, deps) <- lineage
      (depExprId, flowType) <- deps if flowType == DataFlow
      structId <- maybeStructIdsForAlias(depExprId)
      fieldName <- maybeStructAliasFieldname(depExprId, structId)
    } yield {
      (outExprId, structId) -> fieldName
    }

    val newStructDepsInLineage: Map[Long, Seq[Long]] = {
      for {
        (outExprId, deps) <- lineage if isOfStructType(outExprId)
      } yield {
        outExprId -> deps.collect {
          // Dependencies that are themselves recorded struct fields are dropped, leaving only the
          // other DataFlow inputs of the struct.
          case (depExprId, DataFlow) if !structFieldDependencyExprIds.contains(depExprId)
          => depExprId
        }
      }
    }

    val projectedStructFieldAlias: Map[(Long, Long), String] = {
      // create new entries for them
      for {
        ((fieldAliasId, structId), fieldName) <- structFieldAlias ++ extendedStructFieldAliasFromLineage
        // Copies each field name onto every plain data-flow dependency of the struct, keyed by
        // that dependency's id.
        structDepExprId <- newStructDepsInLineage.getOrElse(structId, Nil)
      } yield {
        (fieldAliasId, structDepExprId) -> fieldName
      }
    }

    // With ++ the later map wins on equal keys, so lineage-derived names override projected ones,
    // which override existing entries.
    StructFieldsResolver(
      structFieldAlias = structFieldAlias ++ projectedStructFieldAlias ++ extendedStructFieldAliasFromLineage,
      structFieldByName = structFieldByName
    )
  }
}

object StructFieldsResolver {
  def apply() = new StructFieldsResolver(Map.empty, Map.empty)

  lazy val empty = apply()

  def build(
             plan: LogicalPlan,
             acc: StructFieldsResolver = StructFieldsResolver()
           ): StructFieldsResolver = {
    plan match {
      case pr: Project =>
        val structResolver = pr.projectList.foldLeft(acc) {
          case (structResolverAcc, arg) => structResolverAcc.merge(fromProjectExpr(arg))
        }
        // The child is folded after the parent, so its entries overwrite the parent's on equal
        // keys.
        build(pr.child, acc = structResolver)
      case _ =>
        // Non-Project nodes add nothing themselves; only their children, as returned by
        // customInputsResolver, are visited.
        SparkLineageUtil.customInputsResolver.getChildrenNodes(plan).foldLeft(acc) {
          case (resolverAcc, child) => build(child, resolverAcc)
        }
    }
  }

  private def fromProjectExpr(expr: NamedExpression) = {
    if (isReturningStructTypeAndHasNoStructReferences(expr)) {
      // assumption we create struct by basic operation like `struct` function or brackets `()` in SQL
      fromBasicExprReturningStruct(expr)
    } else if (expr.nodeName == "Alias") {
      // assumption - there is Alias operation on a struct field (GetStructField)
      fromStructFieldAliasExpr(expr)
    } else {
      empty
    }
  }

  private def isReturningStructTypeAndHasNoStructReferences(expr: NamedExpression) = {
    expr.dataType.isInstanceOf[StructType] &&
      !expr.references.toSeq.map { attr =>
        attr.dataType.isInstanceOf[StructType]
      }.reduceOrEmpty(false)(_ || _)
  }

  private def fromBasicExprReturningStruct(expr: NamedExpression) = {
    val structId = expr.exprId.id
    // Fields are keyed by reference name; if two references share a name, toMap keeps the last
    // one.
    val structFieldByName = expr.references.toSeq.map { fieldRef =>
      (structId, fieldRef.name) -> fieldRef.exprId.id
    }.toMap
    StructFieldsResolver(Map.empty, structFieldByName)
  }

  private def fromStructFieldAliasExpr(arg: NamedExpression) = {
    // Only direct GetStructField children are inspected; deeper nesting is not seen.
    val structFieldAliasName = arg.children.filter(_.nodeName == "GetStructField").map { aliasExpr =>
      // The first reference is taken as the struct; head throws if there are no references.
      val structId = aliasExpr.references.head.exprId.id
      // Takes the second dot-separated segment of the rendered expression, so only one level of
      // field name is kept.
      val structFieldName = aliasExpr.toString().split('.').apply(1)
      (arg.exprId.id, structId) -> structFieldName
    }.toMap
    StructFieldsResolver(structFieldAliasName, Map.empty)
  }
}
