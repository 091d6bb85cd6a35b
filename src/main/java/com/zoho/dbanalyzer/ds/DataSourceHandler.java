/*
 * Static factory for the DataSource through which a database is read.
 */
package com.zoho.dbanalyzer.ds;

import com.zoho.cp.TxDataSource;

import java.util.Properties;

import javax.sql.DataSource;

public class DataSourceHandler {

    private DataSourceHandler() {
    }

    /**
     * A data source for the url, username and password of a params file.
     */
    public static DataSource createDataSource(Properties properties) {
        // The url and username are trimmed; the password is passed untrimmed.
        return new TxDataSource(properties.getProperty("url").trim(), properties.getProperty("username").trim(), properties.getProperty("password", ""));
    }
}
