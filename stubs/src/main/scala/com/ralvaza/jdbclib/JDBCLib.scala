// Stand-in for the maker's generic JDBC library: opening, closing and describing a connection
// through java.sql.DriverManager, and the reader that runs a query for the host.
package com.ralvaza.jdbclib

import java.sql.{Connection, DriverManager, ResultSet}
import java.util
import java.util.{Optional, Properties}

import com.ralvaza.connectors.{ConnectorDataReader, DatabaseConnection}
import scalaz.zio.Task

import scala.collection.JavaConverters.mapAsScalaMapConverter
import scala.util.Try

case class GenericJDBCConnection(sqlConnection: Connection, url: String, driverLocation: String, driverClassName: String,
                                 ralvazaDefaultDatabase: String, timeoutOverride: Option[Int] = None)

object JDBCLib {
  /** UserName and Password log in; AdditionalProperties win over the description's connectionProperties. */
  def openConnection(connectionString: String, properties: util.Map[String, String],
                     description: ConnectorDescriptionJson): Task[DatabaseConnection] = Task {
    val props = new Properties
    val additional = ConnectionParameters.extractConnectionParameters(properties.getOrDefault("AdditionalProperties", ""), ";")
    (description.connectionProperties.getOrElse(Map.empty) ++ additional).foreach { case (k, v) => props.setProperty(k, v) }
    properties.asScala.get("UserName").foreach(props.setProperty("user", _))
    properties.asScala.get("Password").foreach(props.setProperty("password", _))
    val connection = DriverManager.getConnection(connectionString, props)
    new DatabaseConnection(GenericJDBCConnection(connection, connectionString, "", "", properties.getOrDefault("Database", "")))
  }

  def closeConnection(connection: DatabaseConnection): Task[Unit] =
    Task(connection.getState.get().asInstanceOf[GenericJDBCConnection].sqlConnection.close())

  def getDetails(connection: DatabaseConnection): Task[Map[String, String]] = Task {
    val meta = connection.getState.get().asInstanceOf[GenericJDBCConnection].sqlConnection.getMetaData
    Map("DatabaseProductName" -> meta.getDatabaseProductName, "DatabaseProductVersion" -> meta.getDatabaseProductVersion,
      "DriverName" -> meta.getDriverName, "DriverVersion" -> meta.getDriverVersion,
      "URL" -> meta.getURL, "UserName" -> meta.getUserName)
  }
}

object JDBCLayer {
  /** The value, or empty when reading it throws (or it is null). */
  def safeGet[T](value: => T): Optional[T] = Try(value).toOption.fold(Optional.empty[T]())(Optional.ofNullable(_))

  /** Runs its query when built; the host then calls next and getValues for each row, and close. */
  abstract class DataReader(connection: DatabaseConnection, sql: String, descriptionJson: ConnectorDescriptionJson)
    extends ConnectorDataReader {
    private val statement = connection.getState.get().asInstanceOf[GenericJDBCConnection].sqlConnection.createStatement()
    val resultSet: ResultSet = statement.executeQuery(sql)

    override def next(): Boolean = resultSet.next()

    override def close(): Unit = statement.close()
  }
}
