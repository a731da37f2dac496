/*
 * Checks OracleConnectionParameters.create: the data source URL built from the form, the Database
 * value, the timeout it keeps, and the driver properties merged from the connector description and
 * AdditionalParameters.
 */
package com.ralvaza.connectors

import java.util

import com.ralvaza.jdbclib.ConnectorDescriptionJson
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class OracleConnectionParametersTest {

  private def create(description: ConnectorDescriptionJson, properties: (String, String)*) =
    OracleConnectionParameters.create(new util.HashMap(properties.toMap.asJava), description)

  @Test def urlTimeoutAndDriverProperties(): Unit = {
    // The description gives defaultRowPrefetch 50. AdditionalParameters then sets it to 200, and
    // the test expects 200, so the form wins over the description. includeSynonyms, set only in
    // the description, survives.
    val description = ConnectorDescriptionJson(Some(Map("defaultRowPrefetch" -> "50", "includeSynonyms" -> "true")), None)
    val cp = create(description, "Server" -> "db", "Port" -> "1522", "ServiceId" -> "ORCL", "Database" -> "HR",
      "QueryTimeout" -> "30000", "AdditionalParameters" -> "defaultRowPrefetch=200;remarksReporting=true")

    assertEquals("jdbc:oracle:thin:@db:1522:ORCL", cp.dataSource.getURL)
    assertEquals("jdbc:oracle:thin:@//db:1522/ORCLPDB1", create(description, "ConnectionType" -> "Service name",
      "Server" -> "db", "Port" -> "1522", "ServiceName" -> "ORCLPDB1").dataSource.getURL)
    assertEquals("HR", cp.database)
    // QueryTimeout 30000 is expected as Some(30), a division by 1000.
    assertEquals(Some(30), cp.timeoutOverride)
    val props = cp.dataSource.getConnectionProperties
    assertEquals("200", props.getProperty("defaultRowPrefetch"))
    assertEquals("true", props.getProperty("remarksReporting"))
    assertEquals("true", props.getProperty("includeSynonyms"))
  }

  @Test def timeoutInSecondsOrMissing(): Unit = {
    val description = ConnectorDescriptionJson(None, None)
    // The key timeout with 90 stays 90, with no division. A non-numeric QueryTimeout gives None
    // rather than an exception.
    assertEquals(Some(90), create(description, "Server" -> "db", "timeout" -> "90").timeoutOverride)
    assertEquals(None, create(description, "Server" -> "db", "QueryTimeout" -> "soon").timeoutOverride)
  }
}
