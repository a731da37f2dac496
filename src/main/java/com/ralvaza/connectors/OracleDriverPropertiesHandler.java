/*
 * Opens a connection from an Oracle data source and applies up to four optional driver settings
 * read from that data source's connection properties. Each key is checked on its own, so an absent
 * key leaves the driver's default. The caller owns and must close the returned connection.
 */
package com.ralvaza.connectors;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.datasource.OracleDataSource;
import oracle.jdbc.driver.OracleConnection;

public class OracleDriverPropertiesHandler {

    /** Method to add properties from the data source's connection properties to Oracle connection.*/

    public Connection addProperties(OracleDataSource dataSource) throws SQLException {
        // The cast assumes the data source returns the Oracle driver's connection type, which is
        // where the setters below are declared.
        OracleConnection connection = (OracleConnection) dataSource.getConnection();
        try {
            if (dataSource.getConnectionProperties().containsKey("defaultRowPrefetch")) {
                String prefetchString = dataSource.getConnectionProperties().getProperty("defaultRowPrefetch");
                // A non-numeric value throws NumberFormatException, not SQLException, after the
                // connection is already open; the catch below closes it.
                int prefetch = Integer.parseInt(prefetchString);
                connection.setDefaultRowPrefetch(prefetch);
            }

            if (dataSource.getConnectionProperties().containsKey("remarksReporting")) {
                String remarksReportingString = dataSource.getConnectionProperties().getProperty("remarksReporting");
                // parseBoolean never throws: only a case-insensitive "true" enables reporting, so
                // "yes" or "1" turns it off.
                boolean isRemarksReporting = Boolean.parseBoolean(remarksReportingString);
                connection.setRemarksReporting(isRemarksReporting);
            }

            if (dataSource.getConnectionProperties().containsKey("defaultBatchValue")) {
                String batchSizeString = dataSource.getConnectionProperties().getProperty("defaultBatchValue");
                // For example "50" sets a default batch of 50, while "abc" reaches the catch
                // below.
                int batchSize = Integer.parseInt(batchSizeString);
                connection.setDefaultExecuteBatch(batchSize);
            }

            if (dataSource.getConnectionProperties().containsKey("includeSynonyms")) {
                String includeSynonymsString = dataSource.getConnectionProperties().getProperty("includeSynonyms");
                boolean isIncludeSynonyms = Boolean.parseBoolean(includeSynonymsString);
                connection.setIncludeSynonyms(isIncludeSynonyms);
            }
        } catch (NumberFormatException e) {
            // Closing before rethrowing keeps a bad numeric property from leaving the open
            // connection behind.
            connection.close();
            throw e;
        }
        return connection;
    }

}
