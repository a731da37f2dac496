/*
 * Reads schema metadata from an Oracle database over plain JDBC: database names, table lists with
 * their types, column schemas, row counts and foreign-key relations. Every query runs on a
 * Statement that the same method creates and closes in a finally block, so callers keep ownership
 * of the Connection. getTableSchema is the composite entry point. It resolves the table type
 * through one of the two table-list queries, reads columns from the result-set metadata of a
 * column query, and can add relations grouped by constraint name. Column types are mapped by
 * JDBCTypesMapping with an Oracle-specific config that adjusts timestamp handling.
 */
package com.ralvaza.connectors
import com.ralvaza.jdbclib.ApiAdapters._
import com.ralvaza.jdbclib.JDBCLayer
import oracle.jdbc.OracleTypes

import java.util.Optional
import scala.collection.JavaConversions.seqAsJavaList
import scala.collection.JavaConverters.seqAsJavaListConverter
import java.util
import scala.annotation.switch
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object OracleMetadataReader
{
  import com.ralvaza.jdbclib.Configuration.ProviderSpecificConfig
  import com.ralvaza.jdbclib.Configuration.QuerySettings

  /**
   * Collects column 1 of every row, in query order. It returns an empty list when the query yields
   * no rows.
   */
  def getDbList(connection: java.sql.Connection): java.util.List[String] =
  {
    val statement = connection.createStatement()
    try
    {
      val res = statement.executeQuery(OracleQueryBuilder.getDatabaseListSql)
      val list = new util.ArrayList[String]()
      while (res.next())
      {
        list.add(res.getString(1))
      }
      res.close()
      list
    }
    finally
    {
      statement.close()
    }
  }

  /**
   * Consumes and closes the given result set. Column 1 is read as the database, column 2 as the
   * table name and column 3 as a type string converted by tableTypeStr2Obj. Each TableSchema
   * starts with an empty column list and no row count or relations.
   */
  def getTableList(res: java.sql.ResultSet): util.ArrayList[TableSchema] =
  {
    val list = new util.ArrayList[TableSchema]()
    while (res.next())
    {
      list.add(new TableSchema(null, res.getString(1), res.getString(2), tableTypeStr2Obj(res.getString(3)), new util.ArrayList[ColumnSchema](), Optional.empty[Integer],
        Optional.empty[java.util.List[TableRelation]]))
    }
    res.close()
    list
  }

  /**
   * Any Throwable from the non-sys query, not only SQLException, falls back to getTableSchemaList.
   * That fallback opens its own statement. This method's statement is closed only after the
   * fallback returns.
   */
  def getTableSchemaListWhenNotSys(connection: java.sql.Connection, database: String, table: String = null): java.util.List[TableSchema] =
  {
    val statement = connection.createStatement()
    try
    {
      val res = statement.executeQuery(OracleQueryBuilder.getTableSchemaSqlWhenNotSys(database, table))
      getTableList(res)
    }
    catch
      {
        case _: Throwable => getTableSchemaList(connection, database, table)
      }
    finally
    {
      statement.close()
    }
  }

  def getTableSchemaList(connection: java.sql.Connection, database: String, table: String = null): java.util.List[TableSchema] =
  {
    val statement = connection.createStatement()
    try
    {
      val res = statement.executeQuery(OracleQueryBuilder.getTableSchemaSql(database, table))
      getTableList(res)
    }
    finally
    {
      statement.close()
    }
  }

  /**
   * A non-null sql means the columns describe a query rather than a stored table. In that case the
   * table-list lookup is skipped and the type is fixed to Table. If several tables match, the
   * first row's type is used.
   */
  def getTableSchema(connection: java.sql.Connection, database: String, table: String, sql: String, fetchRelations: java.lang.Boolean, connectAsSys: java.lang.Boolean): TableSchema =
  {
    // 1. Get table type
    val tableType =
      if (sql == null)
      {
        val tableList =
          if (connectAsSys)
            getTableSchemaList(connection, database, table)
          else
            getTableSchemaListWhenNotSys(connection, database, table)

        if (tableList.size() == 0)
          // Raised when the lookup returns no rows, for example when the table name is wrong or
          // not visible to the connected user.
          throw new Exception(s"Can't find table '$table'")

        tableList.get(0).getTableType
      }
      else
      {
        TableType.Table
      }

    // 2. Get columns
    val columnSchema = getColumnSchema(connection, database, table, sql)

    // 3. Get PK-FK relations
    val relations =
      // Relations are fetched only on request; otherwise the schema carries an empty Optional
      // rather than an empty list.
      if (fetchRelations)
        Optional.of(getRelations(connection, database, table).asJava)
      else
        Optional.empty[java.util.List[TableRelation]]()

    new TableSchema(null, database, table, tableType, seqAsJavaList(columnSchema), Optional.empty[Integer](), relations)
  }

  /**
   * Returns the first column of the first row of the count query as a Long. A query that yields no
   * row gives 0.
   */
  def getRowsNumber(connection: java.sql.Connection, query: Query): Long =
  {
    val statement = connection.createStatement()
    try
    {
      val res = statement.executeQuery(OracleQueryBuilder.getCountSql(query))

      if (res.next())
      {
        val numRows = res.getLong(1)
        res.close()
        numRows
      }
      else
      {
        res.close()
        0
      }
    }
    finally
    {
      statement.close()
    }
  }

  /**
   * Type id TIMESTAMPTZ always maps to Timestamp. Other ids are matched on the type name, with "number"
   * checked before "timezone". A name matching neither gives Empty, which becomes None, so the
   * mapping is left unchanged.
   */
  private val providerSpecificConfig = new ProviderSpecificConfig("oracle.jdbc.driver.OracleDriver", new QuerySettings(), getTimestampScale = Some((typeId: Int, typeName: String) => (typeId match
  {
    case OracleTypes.TIMESTAMPTZ => SqlDbType.Timestamp

    case _ => typeName match
    {
      case t if t.contains("number") => SqlDbType.Int
      case t if t.contains("timezone") => SqlDbType.Timestamp
      case _ => SqlDbType.Empty
    }
  }) match
  {
    case SqlDbType.Empty => None
    case x => Some(x)
  }))

  /**
   * Only the metadata of the executed result set is used; no rows are read. The ordinal is
   * zero-based, while JDBC column indexes start at 1, so column i gets ordinal i-1.
   */
  private def getColumnSchema(connection: java.sql.Connection, database: String, table: String, sql: String): List[ColumnSchema] =
  {
    import com.ralvaza.jdbclib.JDBCTypesMapping

    val statement = connection.createStatement()
    try
    {
      val res = statement.executeQuery(OracleQueryBuilder.getColumnSchemaSql(database, table, sql))
      val tableMeta = res.getMetaData
      val columns = ListBuffer[ColumnSchema]()
      var ordinal = 0
      for (i <- 1 to tableMeta.getColumnCount)
      {
        // A column type that cannot be read falls back to 0 before mapping.
        val dbType = JDBCTypesMapping(JDBCLayer.safeGet(tableMeta.getColumnType(i)).orElse(0), providerSpecificConfig = Some(providerSpecificConfig))
        var size: Optional[Integer] = JDBCLayer.safeGet(tableMeta.getColumnDisplaySize(i))
        var precision: Optional[Integer] = Optional.empty()
        var scale: Optional[Integer] = Optional.empty()
        // Text columns keep the display size as their size and report no precision or scale.
        if (isText(dbType))
        {
          precision = Optional.empty()
          scale = Optional.empty()
        }
        else
        {
          precision = JDBCLayer.safeGet(tableMeta.getPrecision(i))
          scale = JDBCLayer.safeGet(tableMeta.getScale(i))

          // a scale of -127 is treated as no scale
          if (scale.isPresent && scale.get() == -127)
          {
            scale = Optional.empty()
          }

          // For numeric kinds the display size is replaced by a storage size derived from
          // precision. A missing precision counts as 0, which gives an empty size for Float, Real
          // and Decimal.
          size = normalizeDataTypeSize(dbType, precision.orElse(0), size)
        }

        val columnSchema = new ColumnSchema(
          tableMeta.getColumnLabel(i),
          ordinal,
          dbType,
          size,
          precision,
          scale
        )
        columns.append(columnSchema)
        ordinal += 1
      }
      res.close()
      columns.toList
    }
    finally
    {
      statement.close()
    }
  }

  /**
   * Rows are grouped by constraint name, so a composite key yields one TableRelation holding
   * several columns. The parent schema and table come from the first row seen for that constraint.
   * The result order follows HashMap iteration, not the query's row order.
   */
  private def getRelations(connection: java.sql.Connection, database: String, table: String): List[TableRelation] =
  {
    val statement = connection.createStatement()
    try
    {
      val res = statement.executeQuery(OracleQueryBuilder.getTableRelationsSql(database, table))
      val relationTable = new mutable.HashMap[String, TableRelation]()
      while (res.next())
      {
        val constraintName = res.getString("constraint_name")
        val fkColumn = res.getString("child_column")
        val pkSchema = res.getString("parent_schema")
        val pkTable = res.getString("parent_table")
        val pkColumn = res.getString("parent_column")

        val relation = relationTable.get(constraintName) match
        {
          case Some(r) => r

          case None =>
            val r = new TableRelation(constraintName, database, table, new util.ArrayList[String](), Optional.of(pkSchema), pkTable, new util.ArrayList[String]())
            relationTable += constraintName -> r
            r
        }
        // Child and parent columns are appended together, so equal positions in the two lists form
        // one column pair.
        relation.getChildColumns.add(fkColumn)
        relation.getParentColumns.add(pkColumn)
      }
      res.close()
      relationTable.values.toList
    }
    finally
    {
      statement.close()
    }
  }

  private def isText(dbType: SqlDbType): java.lang.Boolean =
  {
    dbType match
    {
      case SqlDbType.NChar | SqlDbType.NText | SqlDbType.NVarChar | SqlDbType.Char | SqlDbType.Text | SqlDbType.VarChar => true
      case _ => false
    }
  }

  /**
   * Maps precision to a byte size for floating and decimal types; every other type returns the
   * given size unchanged. Example: Decimal with precision 10 falls in 10..19 and gives 9, and
   * Float with precision 30 falls in 25..53 and gives 8. A precision above 38 gives empty.
   */
  private def normalizeDataTypeSize(dbType: SqlDbType, precision: Integer, size: Optional[Integer]): Optional[Integer] =
  {
    dbType match
    {
      case SqlDbType.Float | SqlDbType.Real =>
        if (precision >= 1 && precision <= 24)
        {
          Optional.of(4)
        }
        else if (precision >= 25 && precision <= 53)
        {
          Optional.of(8)
        }
        else
        {
          Optional.empty()
        }

      case SqlDbType.Decimal =>
        if (precision >= 1 && precision <= 9)
        {
          Optional.of(5)
        }
        else if (precision >= 10 && precision <= 19)
        {
          Optional.of(9)
        }
        else if (precision >= 20 && precision <= 28)
        {
          Optional.of(13)
        }
        else if (precision >= 29 && precision <= 38)
        {
          Optional.of(17)
        }
        else
        {
          Optional.empty()
        }

      case _ => size
    }
  }

  /**
   * Matches lowercase type names exactly; any name not listed, including a differently cased one,
   * throws.
   */
  private def oracleTypeToSqlDbType(oracleType: String): SqlDbType =
  {
    (oracleType: @switch) match
    {
      case "int16" => SqlDbType.SmallInt

      case "int32" | "intervalym" => SqlDbType.Int

      case "int64" | "rowid" => SqlDbType.BigInt

      case "single" | "float" => SqlDbType.Float

      case "decimal" | "number" | "double" | "binarydouble" | "binaryfloat" => SqlDbType.Decimal

      case "date" | "timestamp" | "timestamptz" | "timestampltz" => SqlDbType.DateTime

      case "intervalds" => SqlDbType.Timestamp

      case "char" => SqlDbType.Char

      case "clob" | "long" | "longraw" => SqlDbType.VarChar

      case "nchar" | "varchar2" | "nvarchar2" | "refcursor" | "nclob" => SqlDbType.NVarChar

      case "long raw" => SqlDbType.Text

      case "array" | "ref" | "re$nv_list" | "object" => SqlDbType.Variant

      case "aq$_jms" => SqlDbType.Text

      case "bfile" | "blob" | "raw" | "byte" => SqlDbType.VarBinary

      case "xmltype" => SqlDbType.Xml

      case _ => throw new Exception(s"Unknown type: $oracleType")
    }
  }

  /**
   * normalize collapses many types into a small set: each numeric kind maps to itself, money types
   * become Decimal, and date and time kinds other than Time become Timestamp. Anything else
   * becomes Text. For example, SmallMoney becomes Decimal, DateTime2 becomes Timestamp and
   * NVarChar becomes Text.
   */
  private implicit class SqlDbTypeExtension(dbType: SqlDbType)
  {
    def normalize: SqlDbType =
    {
      dbType match
      {
        case SqlDbType.Float => SqlDbType.Float
        case SqlDbType.Real => SqlDbType.Real
        case SqlDbType.BigInt => SqlDbType.BigInt
        case SqlDbType.SmallInt => SqlDbType.SmallInt
        case SqlDbType.TinyInt => SqlDbType.TinyInt
        case SqlDbType.Int => SqlDbType.Int
        case SqlDbType.Decimal | SqlDbType.Money | SqlDbType.SmallMoney => SqlDbType.Decimal
        case SqlDbType.Time => SqlDbType.Time
        case SqlDbType.Date | SqlDbType.DateTime | SqlDbType.DateTime2 | SqlDbType.DateTimeOffset |
             SqlDbType.SmallDateTime | SqlDbType.Timestamp => SqlDbType.Timestamp
        case _ => SqlDbType.Text
      }
    }
  }
}
