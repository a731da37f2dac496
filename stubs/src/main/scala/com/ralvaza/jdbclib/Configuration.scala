// Stand-in for the maker's generic JDBC library: the connector's description (description.json)
// and the parsing of "key=value;key2=value2" connection parameters.
package com.ralvaza.jdbclib

import com.ralvaza.ConfigPaths
import com.ralvaza.connectors.SqlDbType
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods
import scalaz.zio.Task

import scala.io.Source

case class ConnectorDescriptionJson(connectionProperties: Option[Map[String, String]], connectAsSys: Option[Boolean])

object Configuration {
  class QuerySettings

  case class ProviderSpecificConfig(driverClassName: String, querySettings: QuerySettings,
                                    getTimestampScale: Option[(Int, String) => Option[SqlDbType]])

  def readDescriptionJson(): Task[ConnectorDescriptionJson] = Task {
    val source = Source.fromFile(ConfigPaths.fileInWorkingDir("description.json"), "UTF-8")
    try JsonMethods.parse(source.mkString).extract[ConnectorDescriptionJson](DefaultFormats, manifest[ConnectorDescriptionJson])
    finally source.close()
  }
}

object ConnectionParameters {
  def extractConnectionParameters(parameters: String, separator: String): Map[String, String] =
    parameters.split(separator).map(_.split("=", 2)).collect {
      case Array(key, value) if key.trim.nonEmpty => key.trim -> value.trim
    }.toMap
}
