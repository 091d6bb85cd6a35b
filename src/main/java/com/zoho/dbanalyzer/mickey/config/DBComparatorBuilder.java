/*
 * A fluent builder that collects every setting of a comparison: the data sources, DB types, schema
 * models, adapters, diff writer, config, and the schema and data table sets of each side. Start
 * with config(), chain the with-methods in any order, and finish with build(), which passes the
 * builder itself to the ExtendedDBComparatorObject constructor. Nothing is checked along the way,
 * so any field left unset reaches the comparator object as null, or as false for standAlone. A
 * setter called twice keeps the last value.
 */
package com.zoho.dbanalyzer.mickey.config;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.model.DBType;

import java.util.Set;

import javax.sql.DataSource;

/**
 * Builds an ExtendedDBComparatorObject.
 */
public class DBComparatorBuilder {
    /**
     * The fields are package-private because the comparator object's constructor, in the same
     * package, reads them directly rather than through getters.
     */
    DataSource sourceDataSource;
    DataSource destinationDataSource;
    DBType srcDBType;
    DBType destDBType;
    DataBase srcDatabase;
    DataBase destDatabase;
    DBAdapter sourceDBAdapter;
    DBAdapter destinationDBAdapter;
    DiffWriter fileWriter;
    DBAnalyzerConfig configObj;
    /**
     * These two sets are kept apart from the data table sets, so the schema comparison and the
     * data comparison can each cover their own tables on each side.
     */
    Set<String> sourceSchemaTables;
    Set<String> destinationSchemaTables;
    Set<String> sourceDataTables;
    Set<String> destinationDataTables;
    boolean standAlone;

    /**
     * Returns a fresh builder on each call, so separate comparisons never share builder state.
     */
    public static DBComparatorBuilder config() {
        return new DBComparatorBuilder();
    }

    public DBComparatorBuilder withSourceDataSource(DataSource dataSource) {
        this.sourceDataSource = dataSource;
        return this;
    }

    public DBComparatorBuilder withDestinationDataSource(DataSource dataSource) {
        this.destinationDataSource = dataSource;
        return this;
    }

    public DBComparatorBuilder withSrcDBType(DBType dbType) {
        this.srcDBType = dbType;
        return this;
    }

    public DBComparatorBuilder withDestDBType(DBType dbType) {
        this.destDBType = dbType;
        return this;
    }

    public DBComparatorBuilder withSrcDatabase(DataBase database) {
        this.srcDatabase = database;
        return this;
    }

    public DBComparatorBuilder withDestDatabase(DataBase database) {
        this.destDatabase = database;
        return this;
    }

    public DBComparatorBuilder withSourceDBAdapter(DBAdapter adapter) {
        this.sourceDBAdapter = adapter;
        return this;
    }

    public DBComparatorBuilder withDestinationDBAdapter(DBAdapter adapter) {
        this.destinationDBAdapter = adapter;
        return this;
    }

    public DBComparatorBuilder withFileWriter(DiffWriter writer) {
        this.fileWriter = writer;
        return this;
    }

    public DBComparatorBuilder withConfigObject(DBAnalyzerConfig config) {
        this.configObj = config;
        return this;
    }

    public DBComparatorBuilder withSourceSchemaTables(Set<String> tables) {
        this.sourceSchemaTables = tables;
        return this;
    }

    public DBComparatorBuilder withDestinationSchemaTables(Set<String> tables) {
        this.destinationSchemaTables = tables;
        return this;
    }

    public DBComparatorBuilder withSourceDataTables(Set<String> tables) {
        this.sourceDataTables = tables;
        return this;
    }

    public DBComparatorBuilder withDestinationDataTables(Set<String> tables) {
        this.destinationDataTables = tables;
        return this;
    }

    public DBComparatorBuilder withStandAlone(boolean standAlone) {
        this.standAlone = standAlone;
        return this;
    }

    /**
     * Each build() creates a new object from the current fields. The sets and objects are passed
     * by reference, so a set given here and changed later shows the change in every object built
     * from it.
     */
    public ExtendedDBComparatorObject build() {
        return new ExtendedDBComparatorObject(this);
    }
}
