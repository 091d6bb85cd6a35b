// Stand-in for the persistence framework's registry of data sources and their DB adapters by name.
package com.adventnet.ds;

import com.adventnet.db.adapter.DBAdapter;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class DataSourceManager {
    private static final Map<String, DataSource> DATA_SOURCES = new HashMap<>();
    private static final Map<String, DBAdapter> ADAPTERS = new HashMap<>();

    /** Registers (or replaces) the data source and adapter under the name. */
    public static synchronized void register(String name, DataSource dataSource, DBAdapter adapter) {
        DATA_SOURCES.put(name, dataSource);
        ADAPTERS.put(name, adapter);
    }

    public static synchronized DataSource getDataSource(String name) {
        return DATA_SOURCES.get(name);
    }

    public static synchronized Object getDSAdapter(String name) {
        return ADAPTERS.get(name);
    }
}
