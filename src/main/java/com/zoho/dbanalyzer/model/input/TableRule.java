/*
 * Each rule pairs the tables it names with a list of names to skip; callers test a name with
 * skips(), which ignores case.
 */
package com.zoho.dbanalyzer.model.input;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule of the input conf: the tables it applies to and what it skips there. A schema rule skips
 * constraints (primarykey, foreignkey, uniquekey, index); a data rule skips columns.
 */
public class TableRule {
    private List<String> tables = new ArrayList<>();
    private List<String> skip = new ArrayList<>();

    public List<String> getTables() {
        return tables;
    }

    /**
     * PrimaryKey matches a skip entry of primarykey. An empty skip list skips nothing, and a null
     * name throws NullPointerException when the method reference is bound.
     */
    public boolean skips(String name) {
        return skip.stream().anyMatch(name::equalsIgnoreCase);
    }
}
