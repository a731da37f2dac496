/*
 * Turns a map of connection properties into an Oracle thin-driver JDBC URL, and wraps connection
 * parameters into a DatabaseConnection. createOracleConnectionstring picks one URL builder from
 * the ConnectionType value, and any other or absent type falls back to the older server-field
 * rules. The TNS style reads a tnsnames-style file, finds the entry for the given alias and copies
 * out its parenthesised descriptor, even when it spans several lines. Problems with the file path
 * raise exceptions; an alias that is missing or never closes its parentheses makes the TNS builder
 * throw.
 */
package com.ralvaza.connectors

import java.io.File

import com.google.common.net.InetAddresses
import com.ralvaza.ConfigPaths
import com.ralvaza.jdbclib.GenericJDBCConnection

import scala.io.Source

object OracleConnectionFactory {
  val driverClassName: String = "oracle.jdbc.driver.OracleDriver"

  val descriptionJsonHandle: File = ConfigPaths.fileInWorkingDir("description.json")
  /**
   * The absolute path of description.json in the working directory is what create passes to
   * GenericJDBCConnection as the driver location.
   */
  val driverLocation: String = descriptionJsonHandle.getAbsolutePath

  def create(cp: OracleConnectionParameters): DatabaseConnection = {
    val conn = new OracleDriverPropertiesHandler()
      .addProperties(cp.dataSource)

    new DatabaseConnection(new GenericJDBCConnection(conn, cp.dataSource.getURL,
                                                          driverLocation,
                                                          driverClassName,
                                                          cp.database,
                                                          timeoutOverride = cp.timeoutOverride))
  }

  def createOracleConnectionstring(properties: java.util.Map[String, String]): String = {

    // A missing ConnectionType reads as the empty string, so it lands in the default branch like
    // any unknown type.
    properties.getOrDefault("ConnectionType", "") match {
      case "Service ID" => createConnectionServiceID(properties)
      case "Service name" => createConnectionServiceName(properties)
      case "TNS" => createConnectionTNS(properties)
      case "Custom" => properties.getOrDefault("ConnectionString", "")
      case "Basic" => createConnectionBasic(properties)
      case _ => createConnectionFromOldConnector(properties)
    }
  }

  def createConnectionServiceID(properties: java.util.Map[String, String]): String = {
    val server = properties.getOrDefault("Server", "")
    val port = properties.getOrDefault("Port", "1521")
    // Example: Server=db1, no Port, ServiceId=ORCL gives jdbc:oracle:thin:@db1:1521:ORCL.
    s"jdbc:oracle:thin:@${server}:${port}:" + properties.getOrDefault("ServiceId", "")
  }

  def createConnectionBasic(properties: java.util.Map[String, String]): String = {
    val server = properties.getOrDefault("Server", "")
    // The Port property is ignored here, so the port is always 1521.
    val port = "1521"
    s"jdbc:oracle:thin:@${server}:${port}"
  }

  def createConnectionServiceName(properties: java.util.Map[String, String]): String = {
    val server = properties.getOrDefault("Server", "")
    val port = properties.getOrDefault("Port", "1521")
    // Example: Server=db1, Port=1600, ServiceName=sales gives jdbc:oracle:thin:@//db1:1600/sales.
    s"jdbc:oracle:thin:@//${server}:${port}/" + properties.getOrDefault("ServiceName", "")
  }

  /**
    * Old oracle connector is create connection string from server field by rules:
    * - if {{ServiceID}} provided then we're ignore server field value and compose
    *   a Service ID connection string
    * - if server is ip address then we're compose connection with port 1521
    * - if server started with "jdbc:oracle:thin:@" (ignoring case) then we're directly using value as connection string
    * - otherwise we're prefixing server value with "jdbc:oracle:thin:@" string
    */
  def createConnectionFromOldConnector(properties: java.util.Map[String, String]): String = {
    val server = properties.getOrDefault("Server", "")

    properties.getOrDefault("ServiceId", "") match {
      case "" => {
        if (isIPAddress(server))
          createConnectionBasic(properties)
        else if (server.toLowerCase.startsWith("jdbc:oracle:thin:@"))
          server
        else "jdbc:oracle:thin:@" + server
      }
      case _ => createConnectionServiceID(properties)
    }

  }

  def isIPAddress(server: String): Boolean = {
    // Guava checks only for a literal IPv4 or IPv6 address and does no DNS lookup, so any hostname
    // returns false.
    InetAddresses.isInetAddress(server)
  }

  def createConnectionTNS(properties: java.util.Map[String, String]): String = {
    val tnsFilePath = properties.getOrDefault("TNSPath", "")
    val tnsName = properties.getOrDefault("NetworkAlias", "")
    readFromTNSFile(tnsFilePath, tnsName) match {
      case Some(connString) => "jdbc:oracle:thin:@" + connString
      case None => throw new IllegalArgumentException("Provided file is not accessible")
    }
  }

  def readFromTNSFile(tnsFilePath: String, tnsName: String) : Option[String] = {
    val f = new File(tnsFilePath)
    // Each of the three file checks throws with the absolute path, so None can only come from
    // parsing the file.
    if (f.exists()) {
      if (f.isFile) {
        if (f.canRead) {
          val src = Source.fromFile(f, "UTF-8")
          val lines = try {
            src.getLines().toList
          } finally {
            src.close()
          }

          // skip everything before the entry of tnsName, then drop comments and blank lines
          val leftLines = lines
            .dropWhile(!startsWithTNSName(_, tnsName))
            .filterNot(_.startsWith("#"))
            .map(_.trim)
            .filterNot(_.isEmpty)

          import scala.collection.mutable
          // An empty stack wrapped in Some means no '(' has been seen yet, while None means the
          // descriptor has closed.
          val parens : mutable.Stack[Char] = new mutable.Stack[Char]()

          // collects the characters of a line from the first '(' on; None once the parens are balanced
          def processLine(line: List[Char], output: String, parensOpt: Option[mutable.Stack[Char]]): (Option[mutable.Stack[Char]], String) = parensOpt match {
            // Once the parentheses balance, the rest of the line is ignored.
            case None => (parensOpt, output)
            case Some(stack) => line match {
              case Nil => (parensOpt, output)
              case symbol :: tail => symbol match {
                case '(' =>
                  val out = output + symbol
                  processLine(tail, out, Some(stack.push(symbol)))
                case ')' =>
                  stack.pop()
                  val out = output + symbol
                  processLine(tail, out, if (stack.isEmpty) None else Some(stack))
                case _ =>
                  // Characters are kept only inside parentheses, so text before the first '(',
                  // such as "ORCL =", is dropped.
                  processLine(tail, if (stack.isEmpty) output else output + symbol, parensOpt)
              }
            }
          }

          def processRest(leftLines: List[String], parens: Option[mutable.Stack[Char]], output: String) : Option[String] = leftLines match {
            // Running out of lines while still in the Some state gives None, and this includes the
            // case where the alias was never found and leftLines is empty.
            case Nil => if (parens.nonEmpty) None else Some(output)
            case line :: tail => {
              val (stackOpt, out) = processLine(line.toList, output, parens)
              // None from processLine means the outermost ')' was reached, so later lines are not
              // read.
              if (stackOpt.isEmpty)
                Some(out)
              else {
                //further processing required
                processRest(tail, stackOpt, out)
              }
            }
          }

          // Example: the lines "ORCL =", "(DESCRIPTION = (ADDRESS=(HOST=h)(PORT=1521))" and ")"
          // leave depth 1 after the second line, and the last line closes it. After the spaces are
          // removed the result is (DESCRIPTION=(ADDRESS=(HOST=h)(PORT=1521))).
          processRest(leftLines, Some(parens), "").map(_.replaceAll("\\s+", ""))
        } else {
          throw new Exception("Can't read file " + f.getAbsoluteFile)
        }
      } else {
        throw new Exception(f.getAbsoluteFile + " is not a file")
      }
    } else {
      throw new Exception(f.getAbsoluteFile + " does not exists")
    }
  }

  /**
   * The character after the alias must be whitespace or '=', so ORCL does not match "ORCL2 =". The
   * match is case-sensitive and runs on untrimmed lines.
   */
  private def startsWithTNSName(line: String, tnsName: String): Boolean =
    line.length > tnsName.length &&
      line.startsWith(tnsName) &&
      (line(tnsName.length).isWhitespace || line(tnsName.length) == '=')

}
