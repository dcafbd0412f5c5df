/*
 * Turns rule strings of the form "regexp-match:<regex>->>include" or "->>exclude" into compiled
 * path rules and decides whether a path is kept. The included and excluded helpers build such
 * strings, while parse and parseRuleList read them back and drop malformed ones with a warning.
 * isIncluded then applies the first rule whose regex matches the whole path.
 */
package io.garsalix.sparkcollector.datasources

import java.util.regex.Pattern

import io.garsalix.sparkcollector.logging.GarsalixLogging

object PathExclusionRuleType extends Enumeration {
  type DatasourceExclusion = Value
  val ExcludeRule, IncludeRule = Value
}

final case class PathExclusionRule(pathMatcher: String, action: PathExclusionRuleType.DatasourceExclusion){
  /**
   * Compiled once per rule; an invalid regex makes Pattern.compile throw PatternSyntaxException
   * here, so parse throws instead of returning None.
   */
  val regexp  = Pattern.compile(pathMatcher)
}

object PathExclusionRule extends GarsalixLogging {
  type DsPath = String
  // syntax is
  //    ->> exclude   for excludes
  //    ->> include   for includes
  val REGEXP_MATCH_PREFIX = "regexp-match:"
  val INCLUDE_RULE = "include"
  val EXCLUDE_RULE = "exclude"

  def excluded(matchRegexp: String) =
    s"${REGEXP_MATCH_PREFIX}${matchRegexp}->>${EXCLUDE_RULE}"

  def included(matchRegexp: String) =
    s"${REGEXP_MATCH_PREFIX}${matchRegexp}->>${INCLUDE_RULE}"

  def parse(rule: String):Option[PathExclusionRule] = {
    // The split must yield exactly two parts, so a regex containing "->>" falls to the warning
    // case.
    rule.split("->>").toList match {
      case matcher :: INCLUDE_RULE :: Nil if matcher.startsWith(REGEXP_MATCH_PREFIX) =>
        val regexp = matcher.stripPrefix(REGEXP_MATCH_PREFIX)
        Some(PathExclusionRule(regexp, PathExclusionRuleType.IncludeRule))
      case matcher :: EXCLUDE_RULE :: Nil if matcher.startsWith(REGEXP_MATCH_PREFIX) =>
        val regexp = matcher.stripPrefix(REGEXP_MATCH_PREFIX)
        Some(PathExclusionRule(regexp, PathExclusionRuleType.ExcludeRule))
      case _ =>
        logWarn(s"Unexpected format of PathBasedExclusionRule: ${rule}")
        None
    }
  }

  def parseRuleList(ruleList: Seq[DsPath]):Seq[PathExclusionRule] = {
    ruleList.flatMap(s => parse(s))
  }

  def isIncluded(path: DsPath, rules: Seq[PathExclusionRule]): Boolean = {
    // Order matters, because the first matching rule wins and matches() needs the whole path to
    // match; with no match the path is included. For example, rules [exclude ".*tmp.*", include
    // ".*"] exclude "/data/tmp/a".
    rules.collectFirst({
      case rule if(rule.regexp.matcher(path).matches()) => rule.action
    }).getOrElse(PathExclusionRuleType.IncludeRule) == PathExclusionRuleType.IncludeRule
  }

}
