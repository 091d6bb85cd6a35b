/*
 * Declares, for each side, a method that returns the query reading the listed columns of the named
 * table.
 */
package com.zoho.dbanalyzer.data.query;

import java.util.List;

/**
 * Builds the queries that read a table's rows on each side of a data comparison.
 */
public interface QueryGenerator {

    String getSourceTableQuery(String table, List<String> columns);

    String getDestinationTableQuery(String table, List<String> columns);
}
