/*
 * Parses textual naming rules into a compiled regexp paired with a naming strategy, logging and
 * dropping any rule that does not parse.
 */
package io.garsalix.sparkcollector.datasources.naming

import java.util.regex.Pattern

import io.garsalix.sparkcollector.datasources.naming.DatasourceNamingStrategy.DatasourceNamingStrategy
import io.garsalix.sparkcollector.logging.GarsalixLogging

import scala.util.Try

final case class PathBasedNamingRule(pathMatcher: String, strategy: DatasourceNamingStrategy) {
  /**
   * Compiled once per rule; a bad pattern throws here, inside parse's Try, which turns the failure
   * into None.
   */
  val regexp = Pattern.compile(pathMatcher)
}

object PathBasedNamingRule extends GarsalixLogging {
  // syntax is   regexp-match:<regexp>->><strategy name>   e.g.  regexp-match:.*/raw/.*->>FullPath
  val REGEXP_MATCH_PREFIX = "regexp-match:"

  def parse(rule: String): Option[PathBasedNamingRule] = {
    val parsed = rule.split("->>").toList match {
      case matcher :: strategyName :: Nil if matcher.startsWith(REGEXP_MATCH_PREFIX) =>
        // Only the strategy name is trimmed. An unknown name makes withName throw, and a second
        // ->> splits the rule into three parts; either case drops the rule.
        Try(PathBasedNamingRule(matcher.stripPrefix(REGEXP_MATCH_PREFIX), DatasourceNamingStrategy.withName(strategyName.trim))).toOption
      case _ => None
    }
    if (parsed.isEmpty) logWarn(s"Unexpected format of PathBasedNamingRule: ${rule}")
    parsed
  }

  /**
   * Malformed rules are dropped; the order is kept, as the first matching rule wins.
   */
  def parseRuleList(ruleList: Seq[String]): Seq[PathBasedNamingRule] = ruleList.flatMap(parse)
}
