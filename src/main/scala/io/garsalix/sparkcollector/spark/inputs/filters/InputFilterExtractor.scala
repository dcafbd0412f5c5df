/*
 * Turns the Filter nodes of a DataFrame's cleaned analyzed plan into SQL-like condition strings.
 * InputFilterExtractor collects each Filter and hands its condition to the ExtractPred extractor.
 * ExtractPred recurses through comparisons, boolean operators and a few null and string tests,
 * while Val renders leaf operands as column names or converted literals. Conditions that cannot be
 * fully rendered are logged and skipped.
 */
package io.garsalix.sparkcollector.spark.inputs.filters

import io.garsalix.sparkcollector.lineage.GarsalixSparkPlanUtils
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.{DataFrame}
import org.apache.spark.sql.catalyst.plans.logical._

object InputFilterExtractor extends GarsalixLogging {
  def extractSimpleInputQueryFilters(inputDf: DataFrame): Seq[String] = {
    // Yields one string per translatable Filter node; an untranslatable condition gives None,
    // which flatten removes, so the result can be shorter than the number of filters.
    GarsalixSparkPlanUtils.analyzedCleanedPlan(inputDf.queryExecution).collect {
      case Filter(ExtractPred(filter), _) => Some(filter)
      case Filter(cond, _) => {
        logWarn(s"WARN: unmatched input filter: ${cond.sql}")
        None
      }
    }.flatten
  }
}

object ExtractPred extends GarsalixLogging{

  def bin(l:String, op:String,r:String): String = {
    s"$l $op $r"
  }

  def ret(filter:String): String = {
    logWarn(s"INFO: matched input filter: $filter")
    filter
  }

  def binMatch(l:String, op:String,r:String): String = {
    ret(bin(l, op, r))
  }

  /**
   * Matching is all-or-nothing: a subtree with any unsupported part makes the whole condition
   * None. With attributes a and b, And(GreaterThan(a, b), IsNotNull(a)) gives "( ( a > b )  AND (
   * a IS NOT NULL ) )".
   */
  def unapply(cond: Predicate) : Option[String] = {
    cond match {
      case lt @ LessThan(Val(l), Val(r)) => Some(binMatch(l, lt.symbol, r))
      case lte @ LessThanOrEqual(Val(l), Val(r)) => Some(binMatch(l, lte.symbol, r))
      case gt @ GreaterThan(Val(l), Val(r)) => Some(binMatch(l, gt.symbol, r))
      case gte @ GreaterThanOrEqual(Val(l), Val(r)) => Some(binMatch(l, gte.symbol, r))
      case equalTo @ EqualTo(Val(l), Val(r)) => Some(binMatch(l, equalTo.symbol, r))
      case Not(ExtractPred(cond_child)) => Some(s" NOT ( $cond_child )")
      case And(ExtractPred(l), ExtractPred(r)) => Some(s"( ( $l )  AND ( $r ) )")
      case Or(ExtractPred(l), ExtractPred(r)) => Some(s"( ( $l )  OR ( $r ) )")
      case IsNull(Val(c)) => Some(s"$c IS NULL")
      case IsNotNull(Val(c)) => Some(s"$c IS NOT NULL")
      case IsNaN(Val(c)) => Some(s"IS_NAN($c)")
      // The list goes through the Seq overload of Val, so one item that is neither a column nor a
      // literal rejects the whole IN.
      case In(Val(value), Val(list)) => Some(s"""$value IN (${list.mkString(", ")})""")
      case Contains(Val(str), Val(searchStr)) => Some(s"CONTAINS_SUBSTR($str, $searchStr)")
      case StartsWith(Val(str), Val(searchStr)) => Some(s"STARTS_WITH($str, $searchStr)")
      case EndsWith(Val(str), Val(searchStr)) => Some(s"ENDS_WITH($str, $searchStr)")
      case _ => None
    }
  }
}

object Val {
  def unapply(expr: Expression) : Option[String] = {
    expr match {
      case a: AttributeReference => Some(a.name)
      case l: Literal => Some(SqlLiteralConverter.convert(l))
      case _ => None
    }
  }

  def unapply(exprs: Seq[Expression]) : Option[Seq[String]] = {
    val matched = exprs.map(unapply)
    // forall is true on an empty sequence, so an empty list yields Some of an empty Seq rather
    // than None.
    if(matched.forall(_.isDefined)) {
      Some(matched.map(_.get))
    } else {
      None
    }
  }
}
