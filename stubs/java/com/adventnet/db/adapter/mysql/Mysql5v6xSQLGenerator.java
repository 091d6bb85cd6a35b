// Stand-in for the persistence framework's SQL generator of MySQL 5.6 and later.
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;

public class Mysql5v6xSQLGenerator extends Ansi92SQLGenerator {

    @Override
    public String getDBDataType(ColumnDefinition column) {
        return column.getDataType().equalsIgnoreCase("DOUBLE") ? "DOUBLE" : super.getDBDataType(column);
    }
}
