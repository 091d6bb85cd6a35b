/*
 * Carries the state that every comparator of a run reads: the config, each side's data source,
 * database type and database model, the diff writer, and the schema and data table sets of both
 * sides. Only the getters are public. The fields are protected, so a subclass or a class in the
 * same package fills them before the comparators use the object. DBComparator merges each pair of
 * table sets, and DatabaseSchemaComparator reads the databases, the types and the writer.
 */
package com.zoho.dbanalyzer.config;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.model.DBType;

import java.util.Set;

import javax.sql.DataSource;

/**
 * Everything a comparison reads: the config, both databases and their data sources, the diff
 * writer and the tables to compare on each side.
 */
public class DBComparatorObject {
    protected DBAnalyzerConfig configObj;
    protected DataSource sourceDataSource;
    protected DataSource destinationDataSource;
    protected DBType sourceDBType;
    protected DBType destDBType;
    protected DataBase sourceDatabase;
    protected DataBase destinationDatabase;
    protected DiffWriter dbFileWriter;
    /**
     * Any of the four table sets may be null, since DBComparator's union treats null as empty.
     */
    protected Set<String> sourceSchemaTables;
    protected Set<String> destinationSchemaTables;
    protected Set<String> sourceDataTables;
    protected Set<String> destinationDataTables;

    public DBAnalyzerConfig getConfigObj() {
        return configObj;
    }

    public DataSource getSourceDataSource() {
        return sourceDataSource;
    }

    public DataSource getDestinationDataSource() {
        return destinationDataSource;
    }

    public DBType getSourceDBType() {
        return sourceDBType;
    }

    public DBType getDestDBType() {
        return destDBType;
    }

    public DataBase getSourceDatabase() {
        return sourceDatabase;
    }

    public DataBase getDestinationDatabase() {
        return destinationDatabase;
    }

    public DiffWriter getDbFileWriter() {
        return dbFileWriter;
    }

    public Set<String> getSourceSchemaTables() {
        return sourceSchemaTables;
    }

    public Set<String> getDestinationSchemaTables() {
        return destinationSchemaTables;
    }

    public Set<String> getSourceDataTables() {
        return sourceDataTables;
    }

    public Set<String> getDestinationDataTables() {
        return destinationDataTables;
    }
}
