// Stand-in for the persistence framework's metadata: an index definition.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class IndexDefinition {
    private final String name;
    private final List<IndexColumnDefinition> columns;

    public IndexDefinition(String name, List<IndexColumnDefinition> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public List<IndexColumnDefinition> getColumnDefnitions() {
        return columns;
    }
}
