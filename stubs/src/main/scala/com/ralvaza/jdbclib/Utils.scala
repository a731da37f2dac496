// Stand-in for the maker's generic JDBC library: running effects, logging, type mapping and the
// conversions between the host's values and the connector's.
package com.ralvaza.jdbclib

import java.math.BigInteger
import java.nio.ByteBuffer
import java.sql.{JDBCType, Types}

import com.ralvaza.connectors.{Query, SqlDbType, TableType}
import com.ralvaza.jdbclib.Configuration.ProviderSpecificConfig
import scalaz.zio.{DefaultRuntime, Task}

import scala.util.Try

object Effect {
  private val runtime = new DefaultRuntime {}

  def unsafeRun[A](task: Task[A]): A = runtime.unsafeRun(task)
}

object Logging {
  def info(message: String): Task[Unit] = Task(System.err.println(s"INFO $message"))
}

object LoggingUtils {
  def getQueryDescription(query: Query): String = query.toString

  def getQueryDescription(database: String, table: String, sql: String): String =
    s"Database: $database, table: $table, sql: $sql"
}

object ApiAdapters {
  def tableTypeStr2Obj(tableType: String): TableType = tableType match {
    case "TABLE" => TableType.Table
    case "VIEW" => TableType.View
    case "SYNONYM" => TableType.Synonym
  }
}

/** A decimal arrives as its scale (a 4-byte big-endian int) followed by its unscaled value in
  * two's-complement big-endian bytes. */
object ConvertersUtil {
  def fromByteBuffer(buffer: ByteBuffer): java.math.BigDecimal = {
    val bytes = buffer.duplicate()
    val scale = bytes.getInt
    val unscaled = new Array[Byte](bytes.remaining)
    bytes.get(unscaled)
    new java.math.BigDecimal(new BigInteger(unscaled), scale)
  }
}

/** The provider's function is asked first, with the type's JDBC name in lower case; else java.sql.Types decides. */
object JDBCTypesMapping {
  def apply(typeId: Int, providerSpecificConfig: Option[ProviderSpecificConfig]): SqlDbType = {
    val typeName = Try(JDBCType.valueOf(typeId).getName.toLowerCase).getOrElse("")
    providerSpecificConfig.flatMap(_.getTimestampScale).flatMap(_(typeId, typeName)).getOrElse(typeId match {
      case Types.BIT | Types.BOOLEAN | Types.TINYINT => SqlDbType.TinyInt
      case Types.SMALLINT => SqlDbType.SmallInt
      case Types.INTEGER => SqlDbType.Int
      case Types.BIGINT => SqlDbType.BigInt
      case Types.REAL => SqlDbType.Real
      case Types.FLOAT | Types.DOUBLE => SqlDbType.Float
      case Types.NUMERIC | Types.DECIMAL => SqlDbType.Decimal
      case Types.CHAR => SqlDbType.Char
      case Types.VARCHAR => SqlDbType.VarChar
      case Types.LONGVARCHAR | Types.CLOB => SqlDbType.Text
      case Types.NCHAR => SqlDbType.NChar
      case Types.NVARCHAR => SqlDbType.NVarChar
      case Types.LONGNVARCHAR | Types.NCLOB => SqlDbType.NText
      case Types.DATE => SqlDbType.Date
      case Types.TIME | Types.TIME_WITH_TIMEZONE => SqlDbType.Time
      case Types.TIMESTAMP => SqlDbType.DateTime
      case Types.TIMESTAMP_WITH_TIMEZONE => SqlDbType.DateTimeOffset
      case Types.BINARY | Types.VARBINARY | Types.LONGVARBINARY | Types.BLOB => SqlDbType.VarBinary
      case Types.SQLXML => SqlDbType.Xml
      case _ => SqlDbType.Variant
    })
  }
}
