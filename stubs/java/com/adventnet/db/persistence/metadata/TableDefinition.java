// Stand-in for the persistence framework's metadata: a table as its data dictionary defines it.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private String tableName;
    private String moduleName;
    private boolean template;
    private boolean creatable = true;
    private PrimaryKeyDefinition primaryKey;
    private List<ColumnDefinition> columns = new ArrayList<>();
    private List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private List<IndexDefinition> indexes = new ArrayList<>();
    private List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();

    public TableDefinition() {
    }

    public TableDefinition(String tableName, String moduleName, boolean template, boolean creatable, PrimaryKeyDefinition primaryKey, List<ColumnDefinition> columns,
            List<ForeignKeyDefinition> foreignKeys, List<IndexDefinition> indexes, List<UniqueKeyDefinition> uniqueKeys) {
        this.tableName = tableName;
        this.moduleName = moduleName;
        this.template = template;
        this.creatable = creatable;
        this.primaryKey = primaryKey;
        this.columns = columns;
        this.foreignKeys = foreignKeys;
        this.indexes = indexes;
        this.uniqueKeys = uniqueKeys;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean isTemplate() {
        return template;
    }

    public boolean creatable() {
        return creatable;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        return foreignKeys.stream().filter(fk -> fk.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
        return uniqueKeys.stream().filter(uk -> uk.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The table carries a PII key when any of its columns does. */
    public String getPiiKey() {
        return columns.stream().map(ColumnDefinition::getPiiKey).filter(key -> key != null).findFirst().orElse(null);
    }
}
