/*
 * One method runs a whole schema comparison and reports failures by throwing.
 */
package com.zoho.dbanalyzer.schema;

public interface SchemaComparator {
    void compareSchemas() throws Exception;
}
