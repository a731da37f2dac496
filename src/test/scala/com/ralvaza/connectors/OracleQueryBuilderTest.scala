/*
 * Checks the SQL text OracleQueryBuilder produces. Identifiers are double-quoted, and a row limit
 * becomes a ROWNUM condition. An SQL expression is used bare, or wrapped as a subquery named after
 * the table. Each kind of WHERE value is rendered as its own literal.
 */
package com.ralvaza.connectors

import java.math.BigInteger
import java.nio.ByteBuffer
import java.time.Instant
import java.util
import java.util.Optional

import com.ralvaza.connectors.ComparisonOperator._
import org.junit.Assert._
import org.junit.Test

class OracleQueryBuilderTest {

  /**
   * Every column is a VarChar with ordinal 0; only the name reaches the SQL here.
   */
  private def column(name: String) = ColumnSchema(name, 0, SqlDbType.VarChar, Optional.empty(), Optional.empty(), Optional.empty())

  /**
   * Null defaults become empty Optionals, so each test passes only the parts it needs.
   */
  private def query(columns: Seq[String] = Nil, sql: String = null, where: WhereColumn = null, rows: java.lang.Long = null) =
    Query("HR", "EMP", new util.ArrayList(java.util.Arrays.asList(columns.map(column): _*)), Optional.ofNullable(sql),
      Optional.ofNullable(where), Optional.ofNullable(rows))

  private def where(operator: ComparisonOperator, string: String = null, long: java.lang.Long = null,
                    decimal: ByteBuffer = null, timestamp: java.lang.Long = null) =
    WhereColumn("C", operator, Optional.ofNullable(string), Optional.ofNullable(long), Optional.ofNullable(decimal), Optional.ofNullable(timestamp))

  @Test def columnsAndSqlExpression(): Unit = {
    assertEquals("SELECT * FROM \"HR\".\"EMP\"", OracleQueryBuilder.getSql(query()))
    // The limit becomes WHERE ROWNUM <= 5, and the listed columns replace *.
    assertEquals("SELECT \"ID\", \"NAME\" FROM \"HR\".\"EMP\" WHERE ROWNUM <= 5", OracleQueryBuilder.getSql(query(Seq("ID", "NAME"), rows = 5L)))
    assertEquals("SELECT ID FROM T", OracleQueryBuilder.getSql(query(sql = "SELECT ID FROM T")))
    // With columns chosen, the expression becomes a subquery aliased with the quoted table name.
    assertEquals("SELECT \"ID\" FROM (SELECT ID FROM T) \"EMP\"", OracleQueryBuilder.getSql(query(Seq("ID"), sql = "SELECT ID FROM T")))
    assertEquals("SELECT COUNT(*) FROM (SELECT * FROM \"HR\".\"EMP\") \"EMP\"", OracleQueryBuilder.getCountSql(query()))
    val noTable = Query("HR", null, new util.ArrayList[ColumnSchema](), Optional.of("SELECT ID FROM T"), Optional.empty(), Optional.empty())
    // With no table name, the count's subquery is aliased whocares.
    assertEquals("SELECT COUNT(*) FROM (SELECT ID FROM T) \"whocares\"", OracleQueryBuilder.getCountSql(noTable))
  }

  @Test def whereOnEachValueKind(): Unit = {
    // The apostrophe is doubled inside the literal. The row limit joins the filter with AND.
    assertEquals("SELECT * FROM \"HR\".\"EMP\" WHERE \"C\" = 'O''Brien' AND ROWNUM <= 2",
      OracleQueryBuilder.getSql(query(where = where(EqualTo, string = "O'Brien"), rows = 2L)))
    // Six bytes: a 4-byte scale of 2, then the two two's-complement bytes of -12345. flip rewinds
    // the buffer for reading, and scale 2 turns -12345 into -123.45.
    val decimal = ByteBuffer.allocate(6).putInt(2).put(BigInteger.valueOf(-12345).toByteArray)
    decimal.flip()
    assertEquals("SELECT * FROM \"HR\".\"EMP\" WHERE \"C\" >= -123.45", OracleQueryBuilder.getSql(query(where = where(GreaterThanOrEqualTo, decimal = decimal))))
    // A long is written bare, and NotEqualTo becomes <>.
    assertEquals("SELECT * FROM \"HR\".\"EMP\" WHERE \"C\" <> 42", OracleQueryBuilder.getSql(query(where = where(NotEqualTo, long = 42L))))
    // The millis come from a UTC instant, and the expected text shows the same 03:04:05 in
    // month-first order, so the timestamp is formatted in UTC.
    val millis = Instant.parse("2024-01-02T03:04:05Z").toEpochMilli
    assertEquals("SELECT * FROM \"HR\".\"EMP\" WHERE \"C\" < TO_TIMESTAMP('01/02/2024 03:04:05', 'MM/DD/YYYY HH24:MI:SS')",
      OracleQueryBuilder.getSql(query(where = where(LessThan, timestamp = millis))))
  }
}
