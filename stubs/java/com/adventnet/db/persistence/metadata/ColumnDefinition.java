// Stand-in for the persistence framework's metadata: a column as its data dictionary defines it.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
    private final String columnName;
    private final String dataType;
    private final int maxLength;
    private final int precision;
    private final Object defaultValue;
    private final boolean nullable;
    private final String piiKey;

    public ColumnDefinition(String columnName, String dataType, int maxLength, int precision, Object defaultValue, boolean nullable, String piiKey) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.maxLength = maxLength;
        this.precision = precision;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
        this.piiKey = piiKey;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getPrecision() {
        return precision;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getPiiKey() {
        return piiKey;
    }
}
