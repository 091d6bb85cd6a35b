/*
 * Adds the two DBAdapters and the standalone flag to DBComparatorObject. Only code in this
 * package, in practice DBComparatorBuilder.build(), can create one, because the constructor is
 * package-private.
 */
package com.zoho.dbanalyzer.mickey.config;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.dbanalyzer.config.DBComparatorObject;

/**
 * The comparator object of the app: adds the DB adapters of both sides and the standalone flag.
 */
public class ExtendedDBComparatorObject extends DBComparatorObject {
    private final DBAdapter sourceDBAdapter;
    private final DBAdapter destinationDBAdapter;
    private final boolean standAlone;

    /**
     * Copies every builder field into the inherited fields and this class's own final fields. The
     * builder's references are kept as they are, not copied, and unset builder fields arrive here
     * as null or false.
     */
    ExtendedDBComparatorObject(DBComparatorBuilder builder) {
        configObj = builder.configObj;
        sourceDataSource = builder.sourceDataSource;
        destinationDataSource = builder.destinationDataSource;
        sourceDBType = builder.srcDBType;
        destDBType = builder.destDBType;
        sourceDatabase = builder.srcDatabase;
        destinationDatabase = builder.destDatabase;
        dbFileWriter = builder.fileWriter;
        sourceSchemaTables = builder.sourceSchemaTables;
        destinationSchemaTables = builder.destinationSchemaTables;
        sourceDataTables = builder.sourceDataTables;
        destinationDataTables = builder.destinationDataTables;
        sourceDBAdapter = builder.sourceDBAdapter;
        destinationDBAdapter = builder.destinationDBAdapter;
        standAlone = builder.standAlone;
    }

    public DBAdapter getSourceDBAdapter() {
        return sourceDBAdapter;
    }

    public DBAdapter getDestinationDBAdapter() {
        return destinationDBAdapter;
    }

    /**
     * False when withStandAlone was never called on the builder.
     */
    public boolean isStandAlone() {
        return standAlone;
    }
}
