// Stand-in for the persistence framework's sort column of a query.
package com.adventnet.ds.query;

public class SortColumn {
    private final String columnName;
    private final boolean ascending;

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this.columnName = columnName;
        this.ascending = ascending;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isAscending() {
        return ascending;
    }
}
