/*
 * Static helpers that read table facts from the analyzed database models. They give the ordered
 * primary key columns, and the set of columns for the data comparison: the source columns the
 * destination also has, narrowed by an optional per-table column filter.
 */
package com.zoho.dbanalyzer.data.utils;

import com.zoho.database.model.DataBase;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.config.DBComparatorObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table facts that the data comparison needs.
 */
public class DatabaseUtil {

    private DatabaseUtil() {
    }

    /** The primary key columns of the table in key order; null when it has none. */
    public static List<String> getPrimaryKeys(String table, DataBase db) {
        // A missing table, a missing primary key and an empty key list all give null; otherwise
        // the result is a mutable copy of the key names.
        return db.table(table).flatMap(Table::primaryKey).map(PrimaryKey::pkColumnNames)
                .filter(columns -> !columns.isEmpty()).<List<String>>map(ArrayList::new).orElse(null);
    }

    /**
     * The source table's columns that the destination table has too (ignoring case), narrowed to
     * the columns that tableVsColumns names for the lower-case table when it names any. The
     * primary key columns are always kept, since rows are matched by them.
     */
    public static Set<String> findColumnsToCompare(String table, DBComparatorObject obj, Map<String, Set<String>> tableVsColumns) {
        // Throws NoSuchElementException when either side lacks the table.
        Table source = obj.getSourceDatabase().table(table).orElseThrow();
        Table destination = obj.getDestinationDatabase().table(table).orElseThrow();
        // A null map, or a missing or empty entry for the table, selects every column.
        Set<String> wanted = tableVsColumns != null ? tableVsColumns.get(table.toLowerCase()) : null;
        List<String> primaryKeys = getPrimaryKeys(table, obj.getSourceDatabase());
        // Keeps the source column order. Example: filter {name} on columns id, name, age with key
        // id gives id, name, if the destination has both.
        Set<String> columns = new LinkedHashSet<>();
        for (String column : source.columnNames()) {
            boolean selected = wanted == null || wanted.isEmpty() || containsIgnoreCase(wanted, column) || (primaryKeys != null && containsIgnoreCase(primaryKeys, column));
            if (selected && destination.column(column).isPresent()) {
                columns.add(column);
            }
        }
        return columns;
    }

    private static boolean containsIgnoreCase(Iterable<String> names, String name) {
        for (String candidate : names) {
            if (candidate.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
