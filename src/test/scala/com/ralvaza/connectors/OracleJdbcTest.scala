/*
 * Runs OracleJdbc's jobs as the host would call them, mostly against an in-memory H2 database.
 * Where H2 cannot act like Oracle's driver or dictionary, the tests use Mockito mocks instead.
 * Before each test, a setup connection inserts one department and three employees; after it, the
 * rows are deleted and the connection is closed. The connector opens its own connections through
 * form(), whose Custom type passes the H2 URL through untouched, so those connections see the same
 * rows.
 */
package com.ralvaza.connectors

import java.sql.{Connection, DriverManager, SQLException, Statement, Timestamp}
import java.time.Instant
import java.util
import java.util.{Optional, TimeZone}

import com.ralvaza.connectors.ComparisonOperator.EqualTo
import com.ralvaza.jdbclib.GenericJDBCConnection
import oracle.jdbc.pool.OracleDataSource
import org.junit.Assert._
import org.junit.{After, Before, Test}
import org.mockito.MockedConstruction
import org.mockito.Mockito._

import scala.collection.JavaConverters._

/** The jobs as the host calls them, on the Oracle server stand-in (H2 in Oracle mode, stubs/oracle-standin.sql). */
class OracleJdbcTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. INIT makes H2 run
   * the script each time a connection opens.
   */
  private val url = "jdbc:h2:mem:jobs;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/oracle-standin.sql'"
  private val connector = new OracleJdbc
  /**
   * Assigned in createRows. rowsCountedByTheCountQuery also reads through it directly.
   */
  private var setup: Connection = _

  private def form(properties: (String, String)*): util.Map[String, String] =
    // The ++ lets a test add keys such as Database or override the defaults.
    new util.HashMap((Map("ConnectionType" -> "Custom", "ConnectionString" -> url, "UserName" -> "sa") ++ properties).asJava)

  /**
   * Every optional part defaults to empty, and the column list is empty, so tests name only what
   * they set.
   */
  private def query(where: Optional[WhereColumn] = Optional.empty(), rows: Optional[java.lang.Long] = Optional.empty(),
                    sql: Optional[String] = Optional.empty()) =
    Query("HR", "EMP", new util.ArrayList[ColumnSchema](), sql, where, rows)

  @Before def createRows(): Unit = {
    setup = DriverManager.getConnection(url, "sa", "")
    val dept = setup.prepareStatement("INSERT INTO HR.DEPT (ID, NAME) VALUES (?, ?)")
    dept.setInt(1, 1)
    dept.setString(2, "Sales")
    dept.executeUpdate()
    val emp = setup.prepareStatement("INSERT INTO HR.EMP (ID, NAME, SALARY, HIRED, DEPT_ID) VALUES (?, ?, ?, ?, ?)")
    // Two rows share the name O'Brien. This checks quote escaping, and it gives the row limit of 1
    // two matches to cut down.
    for ((id, name) <- Seq(1 -> "Ann", 2 -> "O'Brien", 3 -> "O'Brien")) {
      emp.setInt(1, id)
      emp.setString(2, name)
      emp.setBigDecimal(3, new java.math.BigDecimal("1234.50"))
      emp.setObject(4, java.time.LocalDateTime.parse("2024-01-02T03:04:05"))
      emp.setInt(5, 1)
      emp.executeUpdate()
    }
  }

  @After def dropRows(): Unit = {
    // EMP is emptied before DEPT because EMP's DEPT_ID refers to DEPT through EMP_DEPT_FK, as
    // asserted below.
    setup.createStatement().execute("DELETE FROM HR.EMP; DELETE FROM HR.DEPT")
    setup.close()
  }

  @Test def openDetailsAndClose(): Unit = {
    val connection = connector.openConnection(form())
    // The raw connection is kept before closing, so the test can check afterwards that
    // closeConnection really closed it.
    val sqlConnection = connection.getState.get().asInstanceOf[GenericJDBCConnection].sqlConnection
    assertEquals("H2", connector.getDetails(connection).get("DatabaseProductName"))
    connector.closeConnection(connection)
    assertTrue(sqlConnection.isClosed)
  }

  @Test def databasesFromTheDictionaryOrTheDatabaseProperty(): Unit = {
    val connection = connector.openConnection(form())
    // Without Database, the list comes from the dictionary (HR). With Database, only that value is
    // returned, even a schema that does not exist.
    assertEquals(util.Arrays.asList("HR"), connector.getDbList(connection))
    connector.closeConnection(connection)
    val withDatabase = connector.openConnection(form("Database" -> "SALES"))
    assertEquals(util.Arrays.asList("SALES"), connector.getDbList(withDatabase))
    connector.closeConnection(withDatabase)
  }

  @Test def schemaOfAQueryWithItsRelation(): Unit = {
    val connection = connector.openConnection(form())
    val schema = connector.getTableSchema(connection, "HR", "EMP", "SELECT ID, NAME, SALARY, HIRED, UPDATED FROM HR.EMP", true)
    connector.closeConnection(connection)
    assertEquals(TableType.Table, schema.tableType)
    assertEquals(List(
      ColumnSchema("ID", 0, SqlDbType.Decimal, Optional.of(9), Optional.of(10), Optional.of(0)),
      ColumnSchema("NAME", 1, SqlDbType.VarChar, Optional.of(50), Optional.empty(), Optional.empty()),
      ColumnSchema("SALARY", 2, SqlDbType.Decimal, Optional.of(9), Optional.of(12), Optional.of(2))),
      schema.columns.asScala.take(3).toList)
    // The two date columns are checked by type only: HIRED must map to DateTime and UPDATED to
    // Timestamp.
    assertEquals(List(SqlDbType.DateTime, SqlDbType.Timestamp), schema.columns.asScala.drop(3).map(_.dbType).toList)
    // relations is present here because fetchRelations was true.
    val relation = schema.relations.get.get(0)
    assertEquals(("EMP_DEPT_FK", "EMP", util.Arrays.asList("DEPT_ID"), "DEPT", util.Arrays.asList("ID")),
      (relation.constraintName, relation.table, relation.getChildColumns, relation.parentTable, relation.getParentColumns))
  }

  @Test def readRowsWithWhereAndLimit(): Unit = {
    val connection = connector.openConnection(form())
    val where = WhereColumn("NAME", EqualTo, Optional.of("O'Brien"), Optional.empty(), Optional.empty(), Optional.empty())
    // Two rows match the filter; the limit of 1 must leave exactly one, so the second next()
    // returns false.
    val reader = connector.createDataReader(connection, query(Optional.of(where), Optional.of(1L)))
    assertTrue(reader.next())
    val values = reader.getValues()
    assertFalse(reader.next())
    reader.close()
    // With an SQL expression, the expression replaces the table. The limit still applies, cutting
    // the two rows with ID > 1 to one.
    val expression = connector.createDataReader(connection, query(rows = Optional.of(1L), sql = Optional.of("SELECT NAME FROM HR.EMP WHERE ID > 1")))
    assertTrue(expression.next())
    assertEquals("O'Brien", expression.getValues()(0))
    expression.close()
    connector.closeConnection(connection)
    // The values array was read before the reader and connection closed, and is checked only
    // afterwards. This shows it does not depend on either staying open.
    assertEquals(List("O'Brien", new java.math.BigDecimal("1234.50"), null), List(values(1), values(2), values(4)))
  }

  // Oracle's driver reads a TIMESTAMP in the JVM's zone at the time of the call, which H2 does not:
  // a mocked result set does the same.
  @Test def timestampsReadInUtcWhateverTheMachineZone(): Unit = {
    // Deep stubs let the getMetaData().getColumnCount() chain be stubbed in one line.
    val rows = mock(classOf[java.sql.ResultSet], RETURNS_DEEP_STUBS)
    when(rows.getMetaData.getColumnCount).thenReturn(2)
    when(rows.getMetaData.getColumnTypeName(1)).thenReturn("TIMESTAMP")
    when(rows.getMetaData.getColumnTypeName(2)).thenReturn("TIMESTAMP WITH TIME ZONE")
    // thenAnswer builds the Timestamp at each call, and Timestamp.valueOf reads the JVM zone then.
    // The value is therefore made under Tokyo, as Oracle's driver would make it; thenReturn would
    // have fixed it at stubbing time.
    when(rows.getTimestamp(1)).thenAnswer(_ => Timestamp.valueOf("2024-01-02 03:04:05"))
    // The zoned column is read as text. The expected instant keeps the text's wall-clock time as
    // UTC, so the +02:00 offset does not shift it.
    when(rows.getString(2)).thenReturn("2024-01-02 03:04:05.250 +02:00")
    val connection = mock(classOf[Connection], RETURNS_DEEP_STUBS)
    // Only the exact SQL the builder gives for query() returns these rows.
    when(connection.createStatement().executeQuery(OracleQueryBuilder.getSql(query()))).thenReturn(rows)
    // The machine's zone is saved and restored in finally, so later tests do not run in Tokyo.
    val machineZone = TimeZone.getDefault
    val tokyo = TimeZone.getTimeZone("Asia/Tokyo")
    // Tokyo is UTC+9, so a read that followed the JVM zone would be off by nine hours.
    TimeZone.setDefault(tokyo)
    try {
      // The mocked connection is wrapped directly, skipping openConnection.
      val reader = connector.createDataReader(new DatabaseConnection(GenericJDBCConnection(connection, "", "", "", "")), query())
      assertEquals(List(Instant.parse("2024-01-02T03:04:05Z"), Instant.parse("2024-01-02T03:04:05.250Z")),
        reader.getValues().map(_.asInstanceOf[Timestamp].toInstant).toList)
      // The reader may change the default zone while reading, but must restore it, here after a
      // successful read.
      assertEquals(tokyo, TimeZone.getDefault)
      // A failing read must still restore the zone and let the SQLException through.
      when(rows.getString(2)).thenThrow(new SQLException("ORA-01805"))
      assertThrows(classOf[SQLException], () => reader.getValues())
      assertEquals(tokyo, TimeZone.getDefault)
    } finally TimeZone.setDefault(machineZone)
  }

  @Test def rowsCountedByTheCountQuery(): Unit =
    // Counts with the setup connection. The three inserted employees give 3.
    assertEquals(3L, OracleMetadataReader.getRowsNumber(setup, query()))

  // The count's own connection comes from Oracle's data source: a mocked one gives a connection whose query fails.
  @Test def failedCountClosesItsConnection(): Unit = {
    val oracleConnection = mock(classOf[oracle.jdbc.driver.OracleConnection])
    when(oracleConnection.createStatement()).thenThrow(new SQLException("ORA-00942"))
    // The initializer runs for each OracleDataSource constructed while mockConstruction is active.
    // Each one hands out the failing connection and empty properties.
    val initializer: MockedConstruction.MockInitializer[OracleDataSource] = (ds, _) => {
      when(ds.getConnection).thenReturn(oracleConnection)
      when(ds.getConnectionProperties).thenReturn(new java.util.Properties)
    }
    // The construction mock stays active until closed, so finally closes it even when the
    // assertion fails.
    val dataSources = mockConstruction(classOf[OracleDataSource], initializer)
    // Throwable accepts any kind of failure; only the connection's closing is the point.
    try assertThrows(classOf[Throwable], () => connector.getNumberOfRows(form(), query()))
    finally dataSources.close()
    // The connection must be closed although its query threw.
    verify(oracleConnection).close()
  }

  // The table list's SQL (CONNECT BY) runs on Oracle only: a mocked connection gives its rows.
  private def mockedConnection(failingSql: String): (Connection, Statement) = {
    val rows = mock(classOf[java.sql.ResultSet])
    // Three rows, then end. getString returns the stubbed values one call at a time.
    when(rows.next()).thenReturn(true, true, true, false)
    when(rows.getString(1)).thenReturn("HR")
    when(rows.getString(2)).thenReturn("EMP", "EMP_NAMES", "STAFF")
    when(rows.getString(3)).thenReturn("TABLE", "VIEW", "SYNONYM")
    val statement = mock(classOf[Statement])
    // The table argument is null: a whole-schema listing.
    when(statement.executeQuery(OracleQueryBuilder.getTableSchemaSql("HR", null))).thenReturn(rows)
    when(statement.executeQuery(failingSql)).thenThrow(new SQLException("ORA-00942"))
    val connection = mock(classOf[Connection])
    when(connection.createStatement()).thenReturn(statement)
    (connection, statement)
  }

  @Test def tablesViewsAndSynonymsOfASchema(): Unit = {
    // An empty failingSql never matches a real query, so nothing fails here.
    val (connection, _) = mockedConnection("")
    val state = GenericJDBCConnection(connection, "", "", "", "")
    // The type strings TABLE, VIEW and SYNONYM must map to the three TableType values in row
    // order.
    val tables = connector.getAllTableSchema(new DatabaseConnection(state), "HR").asScala
    assertEquals(List("EMP" -> TableType.Table, "EMP_NAMES" -> TableType.View, "STAFF" -> TableType.Synonym),
      tables.map(t => t.name -> t.tableType).toList)
  }

  @Test def notSysQueryFallsBackToTheSysQuery(): Unit = {
    // Here the not-sys query throws, so the rows can only come from the sys query it falls back
    // to.
    val (connection, statement) = mockedConnection(OracleQueryBuilder.getTableSchemaSqlWhenNotSys("HR", null))
    assertEquals(3, OracleMetadataReader.getTableSchemaListWhenNotSys(connection, "HR").size)
    // Confirms the fallback actually ran the sys query.
    verify(statement).executeQuery(OracleQueryBuilder.getTableSchemaSql("HR", null))
  }
}
