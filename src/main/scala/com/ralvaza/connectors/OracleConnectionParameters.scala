/*
 * Builds an Oracle thin-driver data source from a string map of connection settings and a
 * connector description. It returns the data source together with the database name and an
 * optional query timeout. create reads the server, port, service id, credentials and timeout from
 * the map. It merges extra properties from the description with the semicolon-separated
 * AdditionalParameters string, then takes the URL from the same map. toString joins that URL with
 * the connection properties.
 */
package com.ralvaza.connectors

import java.util.{Map => JavaMap, Properties}

import com.ralvaza.jdbclib.{ConnectionParameters, ConnectorDescriptionJson}
import oracle.jdbc.pool.OracleDataSource

import scala.util.Try

case class OracleConnectionParameters(dataSource: OracleDataSource, database: String, timeoutOverride: Option[Int])

object OracleConnectionParameters {

  import ConnectionParameters._

  def create(properties: JavaMap[String, String], descriptionJson: ConnectorDescriptionJson): OracleConnectionParameters = {

    // Values given in milliseconds (whole seconds) are converted to seconds
    def enforceSeconds(time: Option[Int]): Option[Int] =
      time match {
        // 30000 becomes Some(30), while 1500 stays 1500 because it is not a whole number of
        // seconds.
        case Some(t) if t % 1000 == 0 => Some(t / 1000)
        case _ => time
      }

    val props = new Properties

    val server = properties.get("Server")
    // The default is 1521; a non-numeric value makes port.toInt below throw outside any Try.
    val port = properties.getOrDefault("Port", "1521")
    val sid = properties.get("ServiceId")
    val dbName = properties.getOrDefault("Database", "")

    val username = properties.getOrDefault("UserName", "/")
    val password = properties.get("Password")
    // QueryTimeout wins over timeout; if both are missing or not numeric, Try yields None.
    val timeoutOverride = enforceSeconds(Try(properties.getOrDefault("QueryTimeout", properties.get("timeout")).toInt).toOption)

    val uiProperties = extractConnectionParameters(properties.getOrDefault("AdditionalParameters", ""), ";")
    val descriptionProperties = descriptionJson.connectionProperties.getOrElse(Map.empty)
    // Additional parameters taken from UI override parameters from json description
    (descriptionProperties ++ uiProperties).foreach { case (k, v) => props.setProperty(k, v) }

    val ds = new OracleDataSource()
    ds.setDriverType("thin")
    ds.setUser(username)
    ds.setPassword(password)
    ds.setServerName(server)
    ds.setPortNumber(port.toInt)
    ds.setDatabaseName(sid)
    // The URL comes from the whole settings map, not from the individual fields set above.
    ds.setURL(OracleConnectionFactory.createOracleConnectionstring(properties))
    ds.setConnectionProperties(props)
    OracleConnectionParameters(ds, dbName, timeoutOverride)
  }

  def toString(cp: OracleConnectionParameters) = cp.dataSource.getURL + cp.dataSource.getConnectionProperties.toString
}
