/*
 * Compares one table's rows as a pool task. It opens a connection to each database and runs the
 * prepared source and destination SELECT queries through the DB adapters. It then passes both
 * result sets and the table's rules to DataCompareHandler. The task returns true when the
 * comparison finishes, and false after recording the table as skipped, so no exception or Error
 * leaves call.
 */
package com.zoho.dbanalyzer.mickey.compare.data;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.data.utils.DataCompareHandler;
import com.zoho.dbanalyzer.mickey.config.ExtendedDBComparatorObject;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.input.TableRule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataCompareCrew implements Callable<Boolean> {
    private final String table;
    private final Collection<String> columnNames;
    private final String srcSelectQuery;
    private final String destSelectQuery;
    private static final Logger LOGGER = Logger.getLogger(DataCompareCrew.class.getName());
    private final DBComparatorObject comparatorObj;
    /**
     * Null when the caller had no rules for this table.
     */
    private final List<TableRule> rulesToApply;

    public DataCompareCrew(final DBComparatorObject comparatorObj, final String table, final Collection<String> columnNames, final String srcSelectQuery, final String destSelectQuery, final List<TableRule> rulesToApply) {
        this.comparatorObj = comparatorObj;
        this.table = table;
        this.columnNames = columnNames;
        this.srcSelectQuery = srcSelectQuery;
        this.destSelectQuery = destSelectQuery;
        this.rulesToApply = rulesToApply;
    }

    @Override
    public Boolean call() {
        // The result sets close first, then statements and connections, in reverse order of
        // opening. The statements are scrollable and read-only, and the configured in-memory row
        // size is given to the driver as the fetch-size hint for each batch of rows.
        try (final Connection srcConnection = this.comparatorObj.getSourceDataSource().getConnection();
                final Connection destConnection = this.comparatorObj.getDestinationDataSource().getConnection();
                final Statement srcStatement = srcConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                final Statement destStatement = destConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            srcStatement.setFetchSize(this.comparatorObj.getConfigObj().getInputConf().getData().getInMemoryRowSize());
            destStatement.setFetchSize(this.comparatorObj.getConfigObj().getInputConf().getData().getInMemoryRowSize());
            // The comparator object must be an ExtendedDBComparatorObject to reach the adapters.
            // Otherwise the cast fails and the table is reported as skipped.
            try (final ResultSetAdapter srcRecords = ((ExtendedDBComparatorObject) this.comparatorObj).getSourceDBAdapter().executeQuery(srcStatement, srcSelectQuery); final ResultSetAdapter destRecords = ((ExtendedDBComparatorObject) this.comparatorObj).getDestinationDBAdapter().executeQuery(destStatement, destSelectQuery)) {
                final DataCompareHandler dataCompareHandler = new DataCompareHandler(this.comparatorObj, srcRecords, destRecords, rulesToApply);
                dataCompareHandler.compareData(table, columnNames);
            }
            return true;
        } catch (final Exception | Error ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while reading table and comparing data " + this.table, ex);
            final DataDiff dataDiff = new DataDiff(this.table, null, DataDiffType.TABLE_COMPARISON_SKIPPED, null, null, null);
            comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
            return false;
        }
    }
}
