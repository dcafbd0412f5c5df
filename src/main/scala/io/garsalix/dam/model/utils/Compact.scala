package io.garsalix.dam.model.utils

import java.math.BigInteger
import java.security.MessageDigest

object CryptoUtils {
  /**
   * %064x zero-pads the hex, because BigInteger drops leading zeros. Signum 1 keeps the value
   * non-negative, so the result is always 64 hex chars.
   */
  def sha256Hash(text: String) : String = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))))
}

trait GenUID[T] {
  self: T =>
  def entityType: String

  /**
   * @return The fields names uniquely identifying the entity
   */
  def uidFields: Map[String, String]

  lazy val serializeEntityKey: String = {
    // If uidFields already holds "_dam_entity_type", it is overwritten here, because the right
    // side of ++ wins.
    val keyValues = uidFields ++ Map("_dam_entity_type" -> entityType)
    // implicit key ordering... sorting keys so that we always get the same order
    keyValues.toList.sorted.map{case (k,v) => s"$k -> $v"}.mkString("", "\n", "")
  }

  /**
   * The result is "k-" plus 64 hex chars, 66 chars in all.
   */
  lazy val guid: String = {
    val serializedKey = serializeEntityKey
    // the "k-" prefix keeps the id from starting with a digit
    s"k-${CryptoUtils.sha256Hash(serializedKey)}"
  }

}
