// Stand-in for the persistence framework's row: column values of one table row.
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

public class Row {
    private final String tableName;
    private final Map<String, Object> values = new HashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public void set(String column, Object value) {
        values.put(column, value);
    }
}
