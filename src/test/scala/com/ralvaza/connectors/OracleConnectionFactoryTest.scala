/*
 * Checks how OracleConnectionFactory.createOracleConnectionstring turns the host's form into a
 * JDBC URL. It covers one case per ConnectionType, the rules used when the type is missing or
 * unrecognised, and reading a network alias out of a tnsnames file. Each test passes key/value
 * pairs through connectionString and compares the returned text.
 */
package com.ralvaza.connectors

import java.io.File
import java.nio.file.Files
import java.util

import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class OracleConnectionFactoryTest {

  /**
   * Varargs pairs become a java.util.HashMap, as the host hands over. With a duplicated key, toMap
   * keeps the last value.
   */
  private def connectionString(properties: (String, String)*): String =
    OracleConnectionFactory.createOracleConnectionstring(new util.HashMap(properties.toMap.asJava))

  @Test def connectionStringOfEachConnectionType(): Unit = {
    assertEquals("jdbc:oracle:thin:@db:1522:ORCL",
      connectionString("ConnectionType" -> "Service ID", "Server" -> "db", "Port" -> "1522", "ServiceId" -> "ORCL"))
    // With no Port given, the service-name form is expected to use 1521 and the
    // //host:port/service layout.
    assertEquals("jdbc:oracle:thin:@//db:1521/sales.example",
      connectionString("ConnectionType" -> "Service name", "Server" -> "db", "ServiceName" -> "sales.example"))
    assertEquals("jdbc:oracle:thin:@db:1521", connectionString("ConnectionType" -> "Basic", "Server" -> "db", "Port" -> "1600"))
    // A Custom type must return ConnectionString verbatim, even a non-Oracle URL.
    assertEquals("jdbc:h2:mem:x", connectionString("ConnectionType" -> "Custom", "ConnectionString" -> "jdbc:h2:mem:x"))
  }

  @Test def withoutConnectionTypeTheOldConnectorRulesApply(): Unit = {
    // Without a type, an IP address gets :1521 appended but a plain host name does not. A Server
    // that already holds an alias path or a full URL is kept as is, letter case included.
    assertEquals("jdbc:oracle:thin:@127.0.0.1:1521", connectionString("Server" -> "127.0.0.1"))
    assertEquals("jdbc:oracle:thin:@localhost", connectionString("Server" -> "localhost"))
    assertEquals("jdbc:oracle:thin:@db/ORCL", connectionString("ConnectionType" -> "Unknown", "Server" -> "db/ORCL"))
    assertEquals("JDBC:ORACLE:THIN:@db:1521:X", connectionString("Server" -> "JDBC:ORACLE:THIN:@db:1521:X"))
    assertEquals("jdbc:oracle:thin:@127.0.0.1:1521:ORCL", connectionString("Server" -> "127.0.0.1", "ServiceId" -> "ORCL"))
  }

  @Test def tnsAliasIsReadFromTheFile(): Unit = {
    val file = File.createTempFile("tnsnames", ".ora")
    // The temp file is removed when the JVM exits, so repeated runs leave no files behind.
    file.deleteOnExit()
    Files.write(file.toPath, Seq(
      "# sales databases",
      "ORCL2 = (DESCRIPTION = (ADDRESS = (HOST = other)))",
      "ORCL =",
      "  (DESCRIPTION =",
      "    (ADDRESS = (PROTOCOL = TCP)(HOST = db)(PORT = 1521))",
      "    (CONNECT_DATA = (SERVICE_NAME = orcl)))",
      "UNCLOSED = (DESCRIPTION = (ADDRESS = (HOST = x))").asJava)
    def tns(alias: String) = connectionString("ConnectionType" -> "TNS", "TNSPath" -> file.getPath, "NetworkAlias" -> alias)

    // Whitespace and line breaks of the multi-line entry are removed. ORCL must not match the
    // ORCL2 line, although that name starts with ORCL.
    assertEquals("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=orcl)))", tns("ORCL"))
    for (alias <- Seq("MISSING", "UNCLOSED")) {
      // Catching only IllegalArgumentException lets fail's AssertionError, an Error, escape, so
      // the test fails if no exception is thrown.
      try { tns(alias); fail(alias) } catch { case e: IllegalArgumentException => assertEquals("Provided file is not accessible", e.getMessage) }
    }
    // A missing file gives a different message from a missing alias. Catching Exception still lets
    // fail's AssertionError through.
    try { connectionString("ConnectionType" -> "TNS", "TNSPath" -> (file.getPath + ".gone"), "NetworkAlias" -> "ORCL"); fail() }
    catch { case e: Exception => assertTrue(e.getMessage, e.getMessage.endsWith("does not exists")) }
  }
}
