package io.garsalix.sparkcollector.rdd

import java.util.Date
import scala.reflect.ClassTag
import org.apache.spark.sql.types._

object SparkUtils {
  /**
   * Keys are Spark's lowercase simple names, so "int", "bigint" and "smallint" match while
   * "integer" or "long" do not.
   */
  val KNOWN_DATA_TYPES = Seq(
    DateType
    , IntegerType
    , LongType
    , DoubleType
    , FloatType
    , ShortType
    , BooleanType
    , StringType
    , BinaryType //TODO: handle ArrayType, MapType, NullType, StructType, DecimalType
  ).map(t => t.simpleString.toLowerCase -> t).toMap
  val DEFAULT_TYPE = BinaryType

  /**
   * Matching ignores case, and any unknown name becomes BinaryType.
   */
  def strToDatatype(s: String) : DataType = KNOWN_DATA_TYPES.getOrElse(s.toLowerCase, DEFAULT_TYPE)
  def clstagToDataType[T](ct: ClassTag[T]) : DataType = {
    // classOf[Int] and the like are primitive classes, so a boxed java.lang.Integer tag falls
    // through to BinaryType.
    ct.runtimeClass match {
      case c if c == classOf[Date]    => DateType
      case c if c == classOf[Int]     => IntegerType
      case c if c == classOf[Long]    => LongType
      case c if c == classOf[Double]  => DoubleType
      case c if c == classOf[Float]   => FloatType
      case c if c == classOf[Short]   => ShortType
      case c if c == classOf[Boolean] => BooleanType
      case c if c == classOf[String]  => StringType
      case default                    => BinaryType
    }
  }
}
