/*
 * Contract for reading the schema model of selected tables from a JDBC data source, with table
 * reads spread over a thread pool.
 */
package com.zoho.dbanalyzer.database;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.model.DBType;

import java.util.Set;

import javax.sql.DataSource;

public interface DatabaseHandler {

    /**
     * The model of the named tables (matched ignoring case) that exist in the current schema of
     * the data source, read on poolSize threads.
     */
    DataBase buildAndAnalyzeDatabase(DBType dbType, DataSource dataSource, int poolSize, Set<String> tables) throws Exception;
}
