package io.garsalix.sparkcollector.rdd

import java.util.Date
import scala.reflect.ClassTag
import org.apache.spark.sql.types._

object SparkUtils {
  /**
   * Keys are Spark's lowercase simple names and type names, so "int" and "integer", "bigint" and
   * "long" (the names reported in schemas) all match.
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
  ).flatMap(t => Seq(t.simpleString, t.typeName).map(_.toLowerCase -> t)).toMap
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
