/*
 * Builds Oracle SQL text for a connector and executes nothing itself. It covers catalog queries
 * that list owners, tables, views, synonyms and foreign-key relations, plus a ten-row sample query
 * used to read column shapes. For data, getSql turns a Query into a projection with an optional
 * single-column filter and a ROWNUM cap, and getCountSql wraps that text in a COUNT. Values placed
 * inside string literals pass through escapeLiteral, while identifiers are wrapped in double
 * quotes.
 */
package com.ralvaza.connectors

import java.nio.ByteBuffer
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}
import java.util.Optional

import scala.collection.JavaConverters._
import ComparisonOperator._
import com.ralvaza.jdbclib.ConvertersUtil

object OracleQueryBuilder {

  /**
   * Owners come from both ALL_OBJECTS and ALL_SYNONYMS, so a schema that owns only synonyms is
   * still listed.
   */
  def getDatabaseListSql: String = {
    "SELECT DISTINCT OWNER FROM (SELECT DISTINCT OWNER FROM ALL_OBJECTS UNION SELECT DISTINCT OWNER FROM ALL_SYNONYMS)"

  }

  /**
   * Returns the same three columns as getTableSchemaSql: owner, object name and kind. Here a
   * synonym is kept only when the object at the root of its chain is a table or view owned by
   * database itself.
   */
  def getTableSchemaSqlWhenNotSys(database: String, table: String = null): String = {
    // TODO: use table parameter
    s"""SELECT DISTINCT OWNER, TABLE_NAME, ('TABLE') AS TABLE_TYPE FROM ALL_TABLES WHERE OWNER = '${escapeLiteral(database)}' """ +
      s"""UNION SELECT DISTINCT OWNER, VIEW_NAME, ('VIEW') AS VIEW_TYPE FROM ALL_VIEWS WHERE OWNER = '${escapeLiteral(database)}' """ +
      s"""UNION SELECT DISTINCT OWNER, SYNONYM_NAME, ('SYNONYM') AS TABLE_TYPE """ +
      s"""FROM ( SELECT OWNER, SYNONYM_NAME, TABLE_NAME,  CONNECT_BY_ROOT TABLE_NAME as ORIG""" +
      s"""  FROM ALL_SYNONYMS CONNECT BY NOCYCLE PRIOR SYNONYM_NAME = TABLE_NAME  )  """ +
      s"""WHERE ORIG IN(SELECT TABLE_NAME FROM ALL_TABLES """ +
      s"""WHERE OWNER = '${escapeLiteral(database)}' UNION SELECT VIEW_NAME FROM ALL_VIEWS WHERE OWNER = '${escapeLiteral(database)}') """ +
      s"""AND OWNER = '${escapeLiteral(database)}' """
  }

  /**
   * When table is null, every branch skips its name filter, so all tables, views and synonyms of
   * the owner are listed. UNION removes duplicate rows.
   */
  def getTableSchemaSql(database: String, table: String = null): String = {
    var s = s"""SELECT DISTINCT OWNER, TABLE_NAME, ('TABLE') AS TABLE_TYPE FROM ALL_TABLES WHERE OWNER = '${escapeLiteral(database)}'"""
    if (table != null) {
      s = s"$s AND TABLE_NAME = '${escapeLiteral(table)}'"
    }
    s = s"""$s UNION SELECT DISTINCT OWNER, VIEW_NAME, ('VIEW') AS VIEW_TYPE FROM ALL_VIEWS WHERE OWNER = '${escapeLiteral(database)}'"""
    if (table != null) {
      s = s"$s AND VIEW_NAME = '${escapeLiteral(table)}'"
    }
    s =
      // CONNECT BY NOCYCLE follows chains of synonyms that point to synonyms, and CONNECT_BY_ROOT
      // exposes the chain's starting TABLE_NAME as ORIG. A synonym is kept when ORIG names a table
      // or view in any schema.
      s"""$s UNION SELECT DISTINCT OWNER, SYNONYM_NAME, ('SYNONYM') AS TABLE_TYPE FROM (""" +
        s"""    SELECT OWNER, SYNONYM_NAME, TABLE_NAME,    CONNECT_BY_ROOT TABLE_NAME as ORIG""" +
        s"""    FROM ALL_SYNONYMS    CONNECT BY NOCYCLE PRIOR SYNONYM_NAME = TABLE_NAME""" +
        s""") WHERE ORIG IN(SELECT TABLE_NAME FROM ALL_TABLES UNION SELECT VIEW_NAME FROM ALL_VIEWS)"""
    // This owner filter applies to the synonym, not to the object it resolves to.
    s = s"""$s AND OWNER = '${escapeLiteral(database)}'"""
    if (table != null) {
      s = s"""$s AND SYNONYM_NAME = '${escapeLiteral(table)}'"""
    }
    s
  }

  /**
   * A non-empty sql takes precedence and is wrapped as a subquery. ROWNUM <= 10 keeps the sample
   * small in both branches.
   */
  def getColumnSchemaSql(database: String, table: String, sql: String): String = {
    if (sql != null && sql != "") {
      s"""SELECT * FROM ($sql) s WHERE ROWNUM <= 10"""
    } else {
      s"""SELECT * FROM ${getQualifiedTableName(database, table)} WHERE ROWNUM <= 10"""
    }
  }

  /**
   * Constraint type 'R' selects foreign keys. Rows from a are the child columns of table, and rows
   * from b are the referenced key's columns, found through r_constraint_name.
   */
  def getTableRelationsSql(database: String, table: String): String = {
    s"SELECT a.table_name child_table, a.column_name child_column, a.constraint_name, b.owner parent_schema, b.table_name parent_table, b.column_name parent_column "+
      s"FROM all_cons_columns a JOIN all_constraints c ON a.owner = c.owner AND a.constraint_name = c.constraint_name JOIN all_cons_columns b ON c.owner = b.owner AND c.r_constraint_name = b.constraint_name "+
      s"WHERE c.constraint_type = 'R' AND c.owner = '${escapeLiteral(database)}' AND a.table_name = '${escapeLiteral(table)}'"
  }

  /**
   * Example: schema HR, table EMP, columns A and B, filter X = 5 as a long, and 100 rows give
   * SELECT "A", "B" FROM "HR"."EMP" WHERE "X" = 5 AND ROWNUM <= 100.
   */
  def getSql(query: Query): String = {

    val whereColumn = if (query.getWhereColumn.isPresent) {
      getWhereStatementSql(query.getWhereColumn.get)
    } else ""

    val limit = if (query.getNumberOfRows.isPresent) {
      s"ROWNUM <= ${query.getNumberOfRows.get}"
    } else ""

    // AND is added only when both parts exist. Otherwise plain concatenation yields whichever part
    // is present, or an empty string.
    val where = if (whereColumn != "" && limit != "") {
      s"$whereColumn AND $limit"
    } else s"$whereColumn$limit"

    val columns = query.getColumns.asScala
    val columnPattern = """"@column""""
    val columnsPart = columns.map(column => columnPattern.replace("@column", column.getName)).mkString(",")

    val table = Optional.ofNullable(query.getTable).orElse("")
    val alias = if (table.isEmpty) """someTable""" else table
    // With an SQL expression, no columns and no filter, the expression is returned unchanged.
    // Otherwise it becomes a subquery aliased by the table name, or by "someTable", so an outer
    // WHERE can attach.
    val sql = if (query.getSqlExpression.isPresent) {
      if (query.getColumns.isEmpty) {
        if (where == "") query.getSqlExpression.get else s"""SELECT * FROM (${query.getSqlExpression.get}) \"$alias\""""
      } else {
        s"""SELECT $columnsPart FROM (${query.getSqlExpression.get}) \"$alias\""""
      }
    } else {
      s"SELECT ${createCommaSeparatedColumns(query.getColumns.asScala.toList)} " +
        s"FROM ${getQualifiedTableName(query.getSchema, query.getTable)}"
    }

    if (where == "") {
      sql
    } else {
      s"$sql WHERE $where"
    }

  }

  /**
   * The alias falls back to a fixed placeholder when the table is null or empty, because the
   * wrapped subquery needs a name.
   */
  def getCountSql(query: Query): String = {
    val tableName = if (Optional.ofNullable(query.getTable).orElse("").isEmpty)  """whocares""" else query.getTable
    s"""SELECT COUNT(*) FROM (${getSql(query)}) \"$tableName\""""
  }

  /**
   * A null database gives "EMP". Otherwise the result is "HR"."EMP".
   */
  private def getQualifiedTableName(database: String, table: String): String = {
    if (database == null) {
      s""""$table""""
    } else {
      s"""\"$database\".\"$table\""""
    }
  }

  private def createCommaSeparatedColumns(columns: List[ColumnSchema]): String = {
    if (columns.nonEmpty) {
      columns.map {
        column =>
          s""""${column.getName}""""
        }.mkString(", ")
    } else "*"
  }

  /**
   * Only the first present value kind is used, checked in this order: string, decimal, long,
   * timestamp.
   */
  private def getWhereStatementSql(whereColumn: WhereColumn): String = {
    val col = s""""${whereColumn.getColumnName}""""
    val op = operatorToString(whereColumn.getOperator)
    val stringOpt: Optional[String] = whereColumn.getExpectedValueString
    val longOpt: Optional[java.lang.Long] = whereColumn.getExpectedValueLong
    val decimalOpt: Optional[ByteBuffer] = whereColumn.getExpectedValueDecimal
    val timestampOpt: Optional[java.lang.Long] = whereColumn.getExpectedValueTimeStamp
    val value = if (stringOpt.isPresent) {
      s"""$col $op '${escapeLiteral(stringOpt.get)}'"""
    } else if (decimalOpt.isPresent) {
      val decimal = ConvertersUtil.fromByteBuffer(decimalOpt.get())
      s"""$col $op ${decimal.toString}"""
    } else if (longOpt.isPresent) {
      s"""$col $op ${longOpt.get()}"""
    } else if (timestampOpt.isPresent) {
      // Epoch millis are rendered in UTC for TO_TIMESTAMP
      val instant = Instant.ofEpochMilli(timestampOpt.get)
      val zdt = instant.atZone(ZoneId.of("Z"))
      // Example: epoch millis 0 renders as 01/01/1970 00:00:00, which matches the Oracle mask
      // MM/DD/YYYY HH24:MI:SS.
      val ts = zdt.format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss"))
      f"""$col $op TO_TIMESTAMP('$ts', 'MM/DD/YYYY HH24:MI:SS')"""
    } else null

    s"""$value"""
  }

  private def operatorToString(op: ComparisonOperator): String = {
    op match {
      case EqualTo => "="
      case GreaterThan => ">"
      case GreaterThanOrEqualTo => ">="
      case LessThan => "<"
      case LessThanOrEqualTo => "<="
      // Not-equal is written with Oracle's <> form.
      case NotEqualTo => "<>"
      case NotAnOperator => "???"
    }
  }

  // Doubles single quotes so a value can sit inside an SQL string literal
  private def escapeLiteral(value: String): String = {
    // A null value passes through unchanged. For example, O'Brien becomes O''Brien.
    if (value == null) value else value.replace("'", "''")
  }

}
