// Stand-in for the database model library: a foreign key; constraint is "ON DELETE CASCADE", "ON DELETE SET NULL" or "".
package com.zoho.database.model;

import java.util.List;

public record ForeignKey(String name, String tableName, String parentTableName, String constraint, List<ForeignKeyColumn> fkColumns) {

    public record ForeignKeyColumn(String columnName, String parentColumnName) {
    }
}
