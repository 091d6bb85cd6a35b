// Stand-in for the persistence framework's data object: rows grouped by table name.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {
    private final Map<String, List<Row>> rows = new LinkedHashMap<>();

    public void addRow(Row row) {
        rows.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
    }

    /** Sorts a table's rows; values compare as numbers when both parse as numbers, else as strings (nulls first). */
    public void sortRows(String table, SortColumn[] columns) {
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn column : columns) {
            Comparator<Row> byColumn = (a, b) -> compareValues(a.get(column.getColumnName()), b.get(column.getColumnName()));
            order = order.thenComparing(column.isAscending() ? byColumn : byColumn.reversed());
        }
        rows.getOrDefault(table, new ArrayList<>()).sort(order);
    }

    /** The table's rows; the stand-in applies no criteria, so every row is returned. */
    public Iterator<Row> getRows(String table, Criteria criteria) {
        return Collections.unmodifiableList(rows.getOrDefault(table, Collections.emptyList())).iterator();
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        try {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }
}
