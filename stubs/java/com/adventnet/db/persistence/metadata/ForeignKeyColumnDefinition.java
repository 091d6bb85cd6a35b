// Stand-in for the persistence framework's metadata: a local column and the column it references.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {
    private final ColumnDefinition localColumn;
    private final ColumnDefinition referencedColumn;

    public ForeignKeyColumnDefinition(ColumnDefinition localColumn, ColumnDefinition referencedColumn) {
        this.localColumn = localColumn;
        this.referencedColumn = referencedColumn;
    }

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumn;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumn;
    }
}
