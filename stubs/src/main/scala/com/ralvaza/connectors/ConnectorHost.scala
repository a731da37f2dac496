// Stand-in for the connector host's part: reads a connection properties file (the host's connection
// form), loads OracleJdbc and runs one job per command, printing its result.
package com.ralvaza.connectors

import java.io.FileInputStream
import java.util
import java.util.{Optional, Properties}

import scala.collection.JavaConverters._

object ConnectorHost {
  private val usage = "usage: PROPERTIES_FILE details | databases | tables DB | schema DB TABLE [SQL] | count DB TABLE | read DB TABLE [ROWS]"

  def main(args: Array[String]): Unit = try {
    val form = new Properties
    val in = new FileInputStream(args(0))
    try form.load(in) finally in.close()
    val properties: util.Map[String, String] = new util.HashMap(form.asScala.asJava)
    val connector = new OracleJdbc
    def query(db: String, table: String, rows: Option[String]) = Query(db, table, new util.ArrayList[ColumnSchema](),
      Optional.empty(), Optional.empty(), Optional.ofNullable(rows.map(java.lang.Long.valueOf).orNull))

    args.toList.tail match {
      case List("count", db, table) => println(connector.getNumberOfRows(properties, query(db, table, None)))
      case command =>
        val connection = connector.openConnection(properties)
        try command match {
          case List("details") => connector.getDetails(connection).asScala.foreach { case (k, v) => println(s"$k: $v") }
          case List("databases") => connector.getDbList(connection).asScala.foreach(println)
          case List("tables", db) => connector.getAllTableSchema(connection, db).asScala.foreach(t => println(s"${t.name} ${t.tableType}"))
          case "schema" :: db :: table :: sql =>
            val schema = connector.getTableSchema(connection, db, table, sql.headOption.orNull, true)
            println(s"${schema.name} ${schema.tableType}")
            schema.columns.asScala.foreach(println)
            schema.relations.get.asScala.foreach(println)
          case "read" :: db :: table :: rows =>
            val reader = connector.createDataReader(connection, query(db, table, rows.headOption))
            try while (reader.next()) println(reader.getValues().mkString(" | ")) finally reader.close()
          case _ => throw new IllegalArgumentException(usage)
        } finally connector.closeConnection(connection)
    }
  } catch {
    case e: Throwable =>
      System.err.println(s"ERROR ${e.getMessage}")
      sys.exit(1)
  }
}
