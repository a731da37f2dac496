/*
 * Reads rows of an Oracle query result as arrays of objects. At construction it picks one
 * extractor per column from the column's type name. TIMESTAMP WITH TIME ZONE is read as text and
 * parsed, other timestamp types use getTimestamp, and the rest use getObject. getValues runs the
 * extractors with the JVM default time zone switched to UTC. The companion builds the SQL, logs it
 * and creates the reader inside a Task.
 */
package com.ralvaza.connectors

import java.sql.{Array => _, _}
import java.text.SimpleDateFormat
import java.util.TimeZone

import com.ralvaza.jdbclib.JDBCLayer.DataReader
import com.ralvaza.jdbclib.{ConnectorDescriptionJson, Logging}
import scalaz.zio.Task

class OracleDataReader(connection: DatabaseConnection, sql: String, descriptionJson: ConnectorDescriptionJson)
  extends DataReader(connection, sql, descriptionJson) {
  val defaultTimezone = TimeZone.getDefault
  val utcTimezone = TimeZone.getTimeZone("UTC")

  val metadata: ResultSetMetaData = resultSet.getMetaData
  val columnCount: Int = metadata.getColumnCount

  /**
   * JDBC column i is stored at array index i-1, so getValues calls dataExtractor(0) for column 1.
   */
  val dataExtractor: Array[() => AnyRef] = (1 to columnCount).map(i => {
    val columnTypeName = metadata.getColumnTypeName(i)
    if (columnTypeName == "TIMESTAMP WITH TIME ZONE") {
      () => {
        val formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        val text = resultSet.getString(i)
        if (text == null) null
        else {
          // Only the leading date and time up to milliseconds are parsed, and any zone text is
          // ignored; the result is read in the default zone, which is UTC inside getValues.
          val date = formatter.parse(text)
          new Timestamp(date.getTime)
        }
      }
    }
    else if (columnTypeName.contains("TIMESTAMP")) {
      () => {
        resultSet.getTimestamp(i)
      }
    }
    else {
      () => {
        resultSet.getObject(i)
      }
    }
  }).toArray

  override def getValues(): Array[AnyRef] = {

    // This changes the default for the whole JVM; finally restores the zone captured at
    // construction even if an extractor throws.
    TimeZone.setDefault(utcTimezone)
    try { (0 until columnCount).map(i=>dataExtractor(i)()).toArray }
    finally TimeZone.setDefault(defaultTimezone)
  }

}

object OracleDataReader {
  def createDataReader(connection: DatabaseConnection, query: Query, descriptionJson: ConnectorDescriptionJson): Task[ConnectorDataReader] = {
    val sql: String = OracleQueryBuilder.getSql(query)

    // Logging runs first; construction happens inside Task, so errors from executing the query
    // become Task failures.
    Logging.info(s"Executing data reader. Query: $sql") flatMap (_ =>
      Task {
        new OracleDataReader(connection, sql, descriptionJson)
    })
  }
}
