// Stand-in for the persistence framework's metadata: a foreign key definition; constraints as "ON-DELETE-CASCADE".
package com.adventnet.db.persistence.metadata;

import java.util.List;
import java.util.stream.Collectors;

public class ForeignKeyDefinition {
    private final String name;
    private final String masterTableName;
    private final String constraints;
    private final List<ForeignKeyColumnDefinition> foreignKeyColumns;

    public ForeignKeyDefinition(String name, String masterTableName, String constraints, List<ForeignKeyColumnDefinition> foreignKeyColumns) {
        this.name = name;
        this.masterTableName = masterTableName;
        this.constraints = constraints;
        this.foreignKeyColumns = foreignKeyColumns;
    }

    public String getName() {
        return name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public String getConstraintsAsString() {
        return constraints;
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return foreignKeyColumns;
    }

    public List<String> getFkColumns() {
        return foreignKeyColumns.stream().map(column -> column.getLocalColumnDefinition().getColumnName()).collect(Collectors.toList());
    }
}
