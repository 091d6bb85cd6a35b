/*
 * Lets the comparison ask for each side's DBAdapter without knowing where the adapter comes from.
 */
package com.zoho.dbanalyzer.mickey.adapter;

import com.adventnet.db.adapter.DBAdapter;

/**
 * Gives the DB adapters of the source and destination databases.
 */
public interface DBAdapterHandler {
    DBAdapter getSrcDBAdapter();

    DBAdapter getDestDBAdapter();
}
