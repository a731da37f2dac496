/*
 * Checks OracleDriverPropertiesHandler.addProperties with Mockito mocks. It reads the data
 * source's connection properties, takes its connection, calls the OracleConnection setter for each
 * property, and returns that same connection.
 */
package com.ralvaza.connectors

import java.util.Properties

import oracle.jdbc.datasource.OracleDataSource
import oracle.jdbc.driver.OracleConnection
import org.junit.Assert._
import org.junit.Test
import org.mockito.Mockito._

class OracleDriverPropertiesHandlerTest {

  /**
   * Both mocks are returned, so the tests can verify setter calls on the connection the data
   * source hands out.
   */
  private def dataSource(properties: (String, String)*): (OracleDataSource, OracleConnection) = {
    val props = new Properties
    properties.foreach { case (k, v) => props.setProperty(k, v) }
    val connection = mock(classOf[OracleConnection])
    val ds = mock(classOf[OracleDataSource])
    when(ds.getConnection).thenReturn(connection)
    when(ds.getConnectionProperties).thenReturn(props)
    (ds, connection)
  }

  @Test def eachPropertyReachesItsSetter(): Unit = {
    val (ds, connection) = dataSource("defaultRowPrefetch" -> "200", "remarksReporting" -> "TRUE",
      "defaultBatchValue" -> "15", "includeSynonyms" -> "yes")
    assertSame(connection, new OracleDriverPropertiesHandler().addProperties(ds))
    verify(connection).setDefaultRowPrefetch(200)
    // The value TRUE in capitals is expected to become true, while yes becomes false, as the last
    // verify shows.
    verify(connection).setRemarksReporting(true)
    verify(connection).setDefaultExecuteBatch(15)
    verify(connection).setIncludeSynonyms(false)
  }

  /**
   * A non-numeric number is expected to surface as NumberFormatException, not be skipped.
   */
  @Test(expected = classOf[NumberFormatException])
  def nonNumericPrefetchThrows(): Unit =
    new OracleDriverPropertiesHandler().addProperties(dataSource("defaultRowPrefetch" -> "many")._1)
}
