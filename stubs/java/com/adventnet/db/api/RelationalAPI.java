// Stand-in for the persistence framework's relational API: holds the DB adapter and data source.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;

import javax.sql.DataSource;

public class RelationalAPI {
    private static volatile RelationalAPI instance;
    private final DBAdapter dbAdapter;

    /** Becomes the instance that getInstance returns. */
    public RelationalAPI(DBAdapter dbAdapter, DataSource dataSource) {
        this.dbAdapter = dbAdapter;
        instance = this;
    }

    public static RelationalAPI getInstance() {
        return instance;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }
}
