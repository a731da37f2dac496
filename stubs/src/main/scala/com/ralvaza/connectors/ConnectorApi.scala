// Stand-in for the connector host's API types: the host that loads this plug-in is not here.
// Only the members that the connector and ConnectorHost call are written.
package com.ralvaza.connectors

import java.nio.ByteBuffer
import java.util
import java.util.Optional

trait Connector {
  def openConnection(properties: util.Map[String, String]): DatabaseConnection
  def closeConnection(connection: DatabaseConnection): Unit
  def getNumberOfRows(properties: util.Map[String, String], query: Query): Long
  def getDbList(connection: DatabaseConnection): util.List[String]
  def getAllTableSchema(connection: DatabaseConnection, databaseName: String): util.List[TableSchema]
  def getTableSchema(connection: DatabaseConnection, databaseName: String, tableName: String, sql: String, fetchRelations: Boolean): TableSchema
  def createDataReader(connection: DatabaseConnection, query: Query): ConnectorDataReader
  def getDetails(connection: DatabaseConnection): util.Map[String, String]
}

class DatabaseConnection(state: AnyRef) {
  def getState: Optional[AnyRef] = Optional.ofNullable(state)
}

trait ConnectorDataReader {
  def next(): Boolean
  def getValues(): Array[AnyRef]
  def close(): Unit
}

case class Query(schema: String, table: String, columns: util.List[ColumnSchema], sqlExpression: Optional[String],
                 whereColumn: Optional[WhereColumn], numberOfRows: Optional[java.lang.Long]) {
  def getSchema: String = schema
  def getTable: String = table
  def getColumns: util.List[ColumnSchema] = columns
  def getSqlExpression: Optional[String] = sqlExpression
  def getWhereColumn: Optional[WhereColumn] = whereColumn
  def getNumberOfRows: Optional[java.lang.Long] = numberOfRows
}

case class WhereColumn(columnName: String, operator: ComparisonOperator, expectedValueString: Optional[String],
                       expectedValueLong: Optional[java.lang.Long], expectedValueDecimal: Optional[ByteBuffer],
                       expectedValueTimeStamp: Optional[java.lang.Long]) {
  def getColumnName: String = columnName
  def getOperator: ComparisonOperator = operator
  def getExpectedValueString: Optional[String] = expectedValueString
  def getExpectedValueLong: Optional[java.lang.Long] = expectedValueLong
  def getExpectedValueDecimal: Optional[ByteBuffer] = expectedValueDecimal
  def getExpectedValueTimeStamp: Optional[java.lang.Long] = expectedValueTimeStamp
}

sealed trait ComparisonOperator
object ComparisonOperator {
  case object EqualTo extends ComparisonOperator
  case object GreaterThan extends ComparisonOperator
  case object GreaterThanOrEqualTo extends ComparisonOperator
  case object LessThan extends ComparisonOperator
  case object LessThanOrEqualTo extends ComparisonOperator
  case object NotEqualTo extends ComparisonOperator
  case object NotAnOperator extends ComparisonOperator
}

case class ColumnSchema(name: String, ordinal: Int, dbType: SqlDbType, size: Optional[Integer],
                        precision: Optional[Integer], scale: Optional[Integer]) {
  def getName: String = name
}

case class TableSchema(catalog: String, database: String, name: String, tableType: TableType,
                       columns: util.List[ColumnSchema], rowCount: Optional[Integer],
                       relations: Optional[util.List[TableRelation]]) {
  def getTableType: TableType = tableType
}

case class TableRelation(constraintName: String, schema: String, table: String, childColumns: util.List[String],
                         parentSchema: Optional[String], parentTable: String, parentColumns: util.List[String]) {
  def getChildColumns: util.List[String] = childColumns
  def getParentColumns: util.List[String] = parentColumns
}

sealed trait TableType
object TableType {
  case object Table extends TableType
  case object View extends TableType
  case object Synonym extends TableType
}

sealed trait SqlDbType
object SqlDbType {
  case object BigInt extends SqlDbType
  case object Char extends SqlDbType
  case object Date extends SqlDbType
  case object DateTime extends SqlDbType
  case object DateTime2 extends SqlDbType
  case object DateTimeOffset extends SqlDbType
  case object Decimal extends SqlDbType
  case object Empty extends SqlDbType
  case object Float extends SqlDbType
  case object Int extends SqlDbType
  case object Money extends SqlDbType
  case object NChar extends SqlDbType
  case object NText extends SqlDbType
  case object NVarChar extends SqlDbType
  case object Real extends SqlDbType
  case object SmallDateTime extends SqlDbType
  case object SmallInt extends SqlDbType
  case object SmallMoney extends SqlDbType
  case object Text extends SqlDbType
  case object Time extends SqlDbType
  case object Timestamp extends SqlDbType
  case object TinyInt extends SqlDbType
  case object VarBinary extends SqlDbType
  case object VarChar extends SqlDbType
  case object Variant extends SqlDbType
  case object Xml extends SqlDbType
}
