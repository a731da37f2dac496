/*
 * Implements the connector contract for Oracle. Each call builds an effect from the JDBC library
 * or the Oracle metadata and reader helpers, then runs it synchronously with Effect.unsafeRun. A
 * connection returned by openConnection keeps a GenericJDBCConnection in its state. The implicit
 * extension at the end unwraps that state to reach the raw SQL connection used by the metadata
 * calls. The description read at construction supplies connection options and decides whether
 * schema lookups use the SYS queries.
 */
package com.ralvaza.connectors

import java.util

import com.google.common.base.Strings
import com.ralvaza.jdbclib.Logging._
import com.ralvaza.jdbclib.{Configuration, ConnectorDescriptionJson, Effect, GenericJDBCConnection, JDBCLib, LoggingUtils}

import scala.collection.JavaConverters.{mapAsJavaMapConverter, mapAsScalaMapConverter, mutableMapAsJavaMapConverter}
import scalaz.zio

class OracleJdbc extends Connector {

  // Set as a JVM-wide system property each time an instance is built, so it applies to every
  // Oracle connection in the process.
  System.setProperty("oracle.jdbc.timezoneAsRegion", "false")

  /**
   * Read once per instance and shared by every method below.
   */
  val description: ConnectorDescriptionJson = Effect.unsafeRun(Configuration.readDescriptionJson())

  override def openConnection(properties: util.Map[String, String]): DatabaseConnection = {
      val connectionString = OracleConnectionFactory.createOracleConnectionstring(properties)
      val propertiesScalaMap = properties.asScala
      // the value of AdditionalParameters is passed on as AdditionalProperties, AdditionalParameters is cleared
      val renamingMap = Map("AdditionalParameters" -> "",
                            "AdditionalProperties" -> propertiesScalaMap.getOrElse("AdditionalParameters", ""))
      // On ++ the right-hand map wins, so an existing AdditionalProperties entry is overwritten.
      // For example, {AdditionalParameters: "x=1"} becomes {AdditionalParameters: "",
      // AdditionalProperties: "x=1"}.
      val modifiedProperties = (propertiesScalaMap ++ renamingMap).asJava
      Effect.unsafeRun(JDBCLib.openConnection(connectionString, modifiedProperties, description))
  }

  override def closeConnection(connection: DatabaseConnection): Unit = {
    Effect.unsafeRun(JDBCLib.closeConnection(connection))
  }

  override def getNumberOfRows(properties: util.Map[String, String], query: Query): Long = {
    val cp = OracleConnectionParameters.create(properties, description)
    // Opens its own connection from the raw properties instead of taking an open one, so it must
    // close it on both outcomes.
    val connection = OracleConnectionFactory.create(cp)
    val rows =
      for {
        _ <- info("Get number of rows request. Connection string: " + OracleConnectionParameters.toString(cp))
        _ <- info("Query description: " + LoggingUtils.getQueryDescription(query))
        rows <- zio.Task(OracleMetadataReader.getRowsNumber(connection.getSqlConnection, query))
          .onError(_ => JDBCLib.closeConnection(connection).either)
        // Reached only after the row count succeeds; a failed count closes the connection above.
        _ <- JDBCLib.closeConnection(connection)
      } yield (rows)

    Effect.unsafeRun(rows)
  }

  override def getDbList(connection: DatabaseConnection): util.List[String] = {
    val defaultDatabase = connection.getState.get().asInstanceOf[GenericJDBCConnection].ralvazaDefaultDatabase
    // When a default database is configured, that single name is returned without querying the
    // server.
    if (!Strings.isNullOrEmpty(defaultDatabase)) {
      val dbList = new util.ArrayList[String];
      dbList.add(defaultDatabase)
      dbList
    } else {
      Effect.unsafeRun(for {
        _ <- info("Get available databases list request.")
      } yield (OracleMetadataReader.getDbList(connection.getSqlConnection)))
    }
  }

  override def getAllTableSchema(connection: DatabaseConnection, databaseName: String): util.List[TableSchema] = {
    // Unset in the description means true, so the SYS variant is the default.
    val connectAsSys = description.connectAsSys.getOrElse(true)
    if (connectAsSys) {
      Effect.unsafeRun(for {
        _ <- info("Get tables list for database: " + databaseName + ".")
      } yield (OracleMetadataReader.getTableSchemaList(connection.getSqlConnection, databaseName)))
    }
    else {
      Effect.unsafeRun(for {
        _ <- info("Get tables list for database: " + databaseName + ".")
      } yield (OracleMetadataReader.getTableSchemaListWhenNotSys(connection.getSqlConnection, databaseName)))
    }
  }

  override def getTableSchema(connection: DatabaseConnection, databaseName: String, tableName: String, sql: String, fetchRelations: Boolean): TableSchema = {
    // Same default as in getAllTableSchema; here the flag is passed down rather than choosing the
    // method.
    val connectAsSys = description.connectAsSys.getOrElse(true)
    Effect.unsafeRun(for {
      _ <- info("Get table schema request. " + LoggingUtils.getQueryDescription(databaseName, tableName, sql))
    } yield (OracleMetadataReader.getTableSchema(connection.getSqlConnection, databaseName, tableName, sql, fetchRelations, connectAsSys)))
  }

  override def createDataReader(connection: DatabaseConnection, query: Query): ConnectorDataReader =
    Effect.unsafeRun(OracleDataReader.createDataReader(connection, query, description))

  override def getDetails(connection: DatabaseConnection): util.Map[String, String] = Effect.unsafeRun(JDBCLib.getDetails(connection).map(_.asJava))

  implicit class DatabaseConnectionExtension(dbConnection: DatabaseConnection) {
    /**
     * Evaluated when the wrapper is created, so any getSqlConnection call on a connection with
     * empty state throws before a query runs.
     */
    private val connection: GenericJDBCConnection = if (dbConnection.getState.isPresent)
        dbConnection.getState.get().asInstanceOf[GenericJDBCConnection]
      else
        throw new Exception("Connection is not established")
    def getSqlConnection = connection.sqlConnection;
  }
}
