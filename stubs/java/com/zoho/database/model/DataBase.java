// Stand-in for the database model library: the analysed tables of one database.
package com.zoho.database.model;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public class DataBase {
    private final Map<String, Table> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DataBase(Iterable<Table> tables) {
        tables.forEach(table -> this.tables.put(table.name(), table));
    }

    public Optional<Table> table(String name) {
        return Optional.ofNullable(tables.get(name));
    }
}
