/*
 * One schema difference. Its name, source and destination are fixed when it is built, while its
 * diff type, table and module can be set later. DiffGenerator.addDiff sets the table and the
 * module just before the diff is handed to the writer.
 */
package com.zoho.dbanalyzer.model.diff;

import com.zoho.dbanalyzer.model.SchemaDiffType;

/**
 * One schema difference: the named object, its type, and the source and destination values.
 */
public class SchemaDiff {
    private final String name;
    /**
     * Not final, so setDiffType can change the type after the diff is created.
     */
    private SchemaDiffType diffType;
    private final String source;
    private final String destination;
    /**
     * Null until it is set, so a diff that never passed through addDiff prints table=null.
     */
    private String tableName;
    private String moduleName;

    public SchemaDiff(String name, SchemaDiffType diffType, String source, String destination) {
        this.name = name;
        this.diffType = diffType;
        this.source = source;
        this.destination = destination;
    }

    public String getName() {
        return name;
    }

    public SchemaDiffType getDiffType() {
        return diffType;
    }

    public void setDiffType(SchemaDiffType diffType) {
        this.diffType = diffType;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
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

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    @Override
    public String toString() {
        // Prints the diff type first and then every field, with unset fields shown as null.
        return diffType + " [table=" + tableName + ", module=" + moduleName + ", name=" + name + ", source=" + source + ", destination=" + destination + "]";
    }
}
