/*
 * Builds the SELECT for each side of a table's data comparison from the same logical table name
 * and column list. The physical table name and the key columns are resolved against that side's
 * DataBase model. Both public methods share one static builder and differ only in which database
 * of the comparator object they pass to it.
 */
package com.zoho.dbanalyzer.mickey.compare.data.query;

import com.zoho.database.model.DataBase;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.data.query.QueryGenerator;
import com.zoho.dbanalyzer.data.utils.DatabaseUtil;

import java.util.List;

/**
 * Plain SELECT of the columns, ordered by the primary key of that side's table, so that both
 * sides come in key order.
 */
public class MickeyQueryGenerator implements QueryGenerator {
    private final DBComparatorObject comparatorObj;

    public MickeyQueryGenerator(DBComparatorObject comparatorObj) {
        this.comparatorObj = comparatorObj;
    }

    @Override
    public String getSourceTableQuery(String table, List<String> columns) {
        return query(table, columns, comparatorObj.getSourceDatabase());
    }

    @Override
    public String getDestinationTableQuery(String table, List<String> columns) {
        return query(table, columns, comparatorObj.getDestinationDatabase());
    }

    private static String query(String table, List<String> columns, DataBase database) {
        // The model's table name is used when the model has the table; otherwise the name passed
        // in is used. For example, table Users with columns id and name gives SELECT id, name FROM
        // <model name or Users>.
        String query = "SELECT " + String.join(", ", columns) + " FROM " + database.table(table).map(Table::name).orElse(table);
        List<String> primaryKeys = DatabaseUtil.getPrimaryKeys(table, database);
        // A null key list leaves the rows in the database's own order; keys id and org append
        // ORDER BY id, org, so both sides can be walked in step.
        return primaryKeys == null ? query : query + " ORDER BY " + String.join(", ", primaryKeys);
    }
}
