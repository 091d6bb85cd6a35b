/*
 * Implementations receive the table, the column and the raw value, and return what is written in
 * its place.
 */
package com.zoho.dbanalyzer.io;

/**
 * Masks the values of PII columns in data diffs.
 */
public interface PIIHandler {
    Object maskData(String tableName, String columnName, Object data) throws Exception;
}
