/*
 * An immutable record of one difference, filled once at construction and then only read through
 * getters. The primary key and both values are held as Object, so a value of any column type fits.
 */
package com.zoho.dbanalyzer.model.diff;

import com.zoho.dbanalyzer.model.DataDiffType;

/**
 * One data difference: the table, the column (null for a whole row or table), the row's primary
 * key and the source and destination values.
 */
public class DataDiff {
    private final String tableName;
    private final String columnName;
    private final DataDiffType diffType;
    /**
     * Kept exactly as the caller passes it; nothing in this class inspects its type.
     */
    private final Object primaryKey;
    private final Object source;
    private final Object destination;

    public DataDiff(String tableName, String columnName, DataDiffType diffType, Object primaryKey, Object source, Object destination) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.diffType = diffType;
        this.primaryKey = primaryKey;
        // Both values are stored as given, null included, with no copying or conversion.
        this.source = source;
        this.destination = destination;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public DataDiffType getDiffType() {
        return diffType;
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    public Object getSource() {
        return source;
    }

    public Object getDestination() {
        return destination;
    }
}
