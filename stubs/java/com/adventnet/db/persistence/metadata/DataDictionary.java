// Stand-in for the persistence framework's metadata: one module's data dictionary.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class DataDictionary {
    private final String name;
    private final List<TableDefinition> tableDefinitions;

    public DataDictionary(String name, List<TableDefinition> tableDefinitions) {
        this.name = name;
        this.tableDefinitions = tableDefinitions;
    }

    public String getName() {
        return name;
    }

    public List<TableDefinition> getTableDefinitions() {
        return tableDefinitions;
    }
}
