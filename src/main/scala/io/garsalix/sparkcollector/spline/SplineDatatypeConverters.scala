/*
 * Converts Spark and Spline data types into Garsalix schema field definitions. Spark types are
 * mapped recursively to Spline types and then flattened into FieldDefs. Spline type ids are
 * resolved through an implicit map keyed by UUID string and rendered as type strings, with nested
 * structs and arrays expanded. Schema conversion looks up each attribute id in an implicit
 * attribute map, then its datatype, and builds a Schema named after the data source.
 */
package io.garsalix.sparkcollector.spline

import java.util.UUID

import io.garsalix.dam.model._
import io.garsalix.dam.model.ModelHelpers.DataSourceHelper
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types.{StructType, ArrayType => SparkArrayType}
import za.co.absa.spline.model.dt.{Simple, Struct, StructField, Array => SplineArrayType}

import scala.collection.mutable

trait SplineDatatypeConverters {

  /**
   * Children are converted recursively, but only their ids are kept, so the caller receives just
   * the top-level type object; e.g. ArrayType(IntegerType, containsNull = true) with nullable =
   * false gives an array whose element id is that of Simple("integer", true), and whose own
   * nullable is false.
   */
  def fromSparkDataType(sparkDataType: org.apache.spark.sql.types.DataType, nullable: Boolean): za.co.absa.spline.model.dt.DataType = {
    sparkDataType match {
      case st: StructType => Struct(st.fields.map(f => {
        // XXX: We map spark struct fields to spline ones, but we have also extra field for spark,
        // so lost of metadata
        StructField(f.name, fromSparkDataType(f.dataType, f.nullable).id)
      }), nullable = nullable)
      case saT: SparkArrayType => SplineArrayType(fromSparkDataType(saT.elementType, saT.containsNull).id, nullable)
      case x: org.apache.spark.sql.types.DataType => Simple(x.typeName, nullable)
    }
  }

  /**
   * Struct and array attributes get placeholder type names here, unlike convertToGarsalixSchema,
   * which expands them into full type strings.
   */
  protected def sparkAttributesToSchema(attributes: List[AttributeReference]): List[FieldDef] = {
    attributes.map(f => {
      fromSparkDataType(f.dataType, f.nullable) match {
        // At first, datatype is bool nullable, etc.
        case Simple(name, nullable) => FieldDef(f.name, name, nullable)
        case Struct(fields, nullable) => FieldDef(f.name, "todo-struct", nullable)
        case x @ za.co.absa.spline.model.dt.StructField(name, dataTypeId) => FieldDef(f.name, name, x.nullable)
        case a: SplineArrayType => FieldDef(f.name, "todo-array", a.nullable)
      }
    })
  }


  type DatasetSchema = Seq[UUID]

  /**
   * Map apply throws NoSuchElementException for an unknown id; e.g. a struct with a: int and b:
   * array of string renders as "STRUCT { a: integer, b: ARRAY[string] }".
   */
  protected def convertSplineDatatypeId(dataTypeId: UUID)(implicit datatypeMap: Map[String, za.co.absa.spline.model.dt.DataType]): String =  {
    datatypeMap(dataTypeId.toString) match {
      case Simple(name, nullable)           => name
      case Struct(fields, nullable) => s"STRUCT { ${
        fields.map((f) => s"${f.name}: ${convertSplineDatatypeId(f.dataTypeId)}").mkString(", ")
      } }"
      case za.co.absa.spline.model.dt.StructField(name, dataTypeId) => s"${name}: ${convertSplineDatatypeId(dataTypeId)}"
      case SplineArrayType(elementDataTypeId, nullable) => s"ARRAY[${convertSplineDatatypeId(elementDataTypeId)}]"
    }
  }

  @deprecated
  protected def convertToGarsalixSchema(splineSchemas: mutable.Map[DataSource,DatasetSchema])(implicit datatypeMap: Map[String, za.co.absa.spline.model.dt.DataType], attributeMap: Map[String, za.co.absa.spline.model.Attribute]): List[Schema] = {
    // Each data source is converted independently, and the output order follows the mutable map's
    // iteration order.
    splineSchemas.map { case (ds, schema) => convertToGarsalixSchema(ds, schema) }.toList
  }

  /**
   * Every UUID in the schema must exist in attributeMap, and each attribute's dataTypeId must
   * exist in datatypeMap, or Map apply throws; fields keep the schema's order.
   */
  protected def convertToGarsalixSchema(ds: DataSource, splineSchema: DatasetSchema)(implicit datatypeMap: Map[String, za.co.absa.spline.model.dt.DataType], attributeMap: Map[String, za.co.absa.spline.model.Attribute]): Schema = {
    Schema(
      name = s"schema::${ds.name}",
      pk = SchemaPK(
        dataSourceRef = ds.toRef,
        fields = splineSchema
          .toList
          .map(_.toString)
          .map(attributeMap)
          .map({ a =>
            datatypeMap(a.dataTypeId.toString) match {
              // At first, datatype is bool nullable, etc.
              case x @ Simple(name, nullable) =>
                FieldDef(
                  name = a.name,
                  fieldType = x.name,
                  nullable = x.nullable
                )
              // Struct and array fields get the fully rendered nested type string, while simple
              // types keep their plain name.
              case Struct(fields, nullable) =>
                FieldDef(
                  name = a.name,
                  fieldType = convertSplineDatatypeId(a.dataTypeId),
                  nullable = nullable
                )
              case x @ za.co.absa.spline.model.dt.StructField(name, dataTypeId) =>
                FieldDef(
                  name = a.name,
                  fieldType = x.name,
                  nullable = x.nullable
                )
              case x: SplineArrayType =>
                FieldDef(
                  name = a.name,
                  fieldType = convertSplineDatatypeId(a.dataTypeId),
                  nullable = x.nullable
                )
            }
          })
      )
    )
  }
}
