// Stand-in for the persistence framework's SQL generator: the database type of a column definition, and the name of a foreign key's index.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

public interface SQLGenerator {
    String getDBDataType(ColumnDefinition column);

    String getIndexName(String fkName);
}
