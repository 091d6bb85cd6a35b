// Stand-in for the persistence framework's ANSI SQL generator, used for PostgreSQL.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

public class Ansi92SQLGenerator implements SQLGenerator {

    @Override
    public String getDBDataType(ColumnDefinition column) {
        String type = column.getDataType().toUpperCase();
        switch (type) {
        case "CHAR":
            return "VARCHAR(" + column.getMaxLength() + ")";
        case "DOUBLE":
            return "DOUBLE PRECISION";
        case "DECIMAL":
            return "DECIMAL(" + column.getMaxLength() + "," + column.getPrecision() + ")";
        default:
            return type;
        }
    }

    /** The index that backs a foreign key is named after it. */
    @Override
    public String getIndexName(String fkName) {
        return fkName + "_IDX";
    }
}
