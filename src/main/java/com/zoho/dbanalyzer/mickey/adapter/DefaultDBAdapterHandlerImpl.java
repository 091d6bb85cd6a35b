/*
 * Looks the two DBAdapters up again on every call instead of caching them: the source comes from
 * the RelationalAPI singleton, and the destination comes from the stored data source name.
 */
package com.zoho.dbanalyzer.mickey.adapter;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DataSourceManager;

/**
 * The source adapter is the app's own; the destination adapter is the one registered under the
 * destination's data source name when the destination database was started.
 */
public class DefaultDBAdapterHandlerImpl implements DBAdapterHandler {
    private final String destDBName;

    public DefaultDBAdapterHandlerImpl(String destDBName) {
        this.destDBName = destDBName;
    }

    @Override
    public DBAdapter getSrcDBAdapter() {
        return RelationalAPI.getInstance().getDBAdapter();
    }

    @Override
    public DBAdapter getDestDBAdapter() {
        // The cast throws ClassCastException if the object registered under the name is not a
        // DBAdapter.
        return (DBAdapter) DataSourceManager.getDSAdapter(destDBName);
    }
}
