/*
 * Compares table contents between the source and destination databases. Each table in the
 * inherited dataTables is checked on the calling thread. When its primary keys match, it is handed
 * to a worker pool as a DataCompareCrew task that carries the two SELECT queries built by
 * MickeyQueryGenerator. Key mismatches and failed tables are written here through the shared file
 * writer, and row differences are written by the workers. compare waits for every submitted task,
 * then flushes pending data diffs before the pool is closed.
 */
package com.zoho.dbanalyzer.mickey.compare.data;

import com.zoho.dbanalyzer.compare.DBComparator;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.data.query.QueryGenerator;
import com.zoho.dbanalyzer.data.utils.DatabaseUtil;
import com.zoho.dbanalyzer.mickey.compare.data.query.MickeyQueryGenerator;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.pool.DataExecutorPool;
import com.zoho.dbanalyzer.progress.ProgressNotifier;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DataComparatorImpl extends DBComparator {
    private static final Logger LOGGER = Logger.getLogger(DataComparatorImpl.class.getName());
    private final DBComparatorObject comparatorObj;
    /**
     * Per-table column choices, resolved for each table by DatabaseUtil.findColumnsToCompare.
     */
    private final Map<String, Set<String>> tableVsColumns;
    /**
     * Rule lists keyed by table name. A null map is allowed and gives every task null rules.
     */
    private final Map<String, List<TableRule>> rulesToApply;

    public DataComparatorImpl(final DBComparatorObject comparatorObj, final Map<String, Set<String>> tableVsColumns, final Map<String, List<TableRule>> rulesToApply) {
        this.comparatorObj = comparatorObj;
        this.tableVsColumns = tableVsColumns;
        this.rulesToApply = rulesToApply;
    }

    @Override
    public void compare() throws Exception {
        super.writeDiff(comparatorObj);
        try (final DataExecutorPool dataScannerAndCompareExecutorPool = new DataExecutorPool(DBAnalyzerConfig.getWorkerPoolSize())) {
            final ProgressNotifier progressNotifier = comparatorObj.getConfigObj().getProgressNotifier();
            final QueryGenerator queryGenerator = new MickeyQueryGenerator(comparatorObj);
            // A table missing from either database fails the presence check and produces no diff
            // at all.
            for(final String table: dataTables) {
                try {
                    progressNotifier.printMessage(ProgressNotifierMode.VERBOSE, "Started data comparison for the table " + table);
                    progressNotifier.updateProgress(table);
                    if(comparatorObj.getSourceDatabase().table(table).isPresent() && comparatorObj.getDestinationDatabase().table(table).isPresent()) {
                        List<String> srcPrimaryKeys = DatabaseUtil.getPrimaryKeys(table, comparatorObj.getSourceDatabase());
                        List<String> destPrimaryKeys = DatabaseUtil.getPrimaryKeys(table, comparatorObj.getDestinationDatabase());
                        // Lower-casing lets keys that differ only in case match, but order still
                        // counts: [ID, NAME] equals [id, name], while [name, id] does not. Two
                        // null lists also compare equal.
                        srcPrimaryKeys = srcPrimaryKeys != null ? srcPrimaryKeys.stream().map(String::toLowerCase).collect(Collectors.toList()) : null;
                        destPrimaryKeys = destPrimaryKeys != null ? destPrimaryKeys.stream().map(String::toLowerCase).collect(Collectors.toList()) : null;
                        if (!Objects.equals(srcPrimaryKeys, destPrimaryKeys)) {
                            LOGGER.info("Primary keys of source and destination are different " + table + "\n");
                            DataDiff dataDiff;
                            // Create Primary keys different diff for the table.
                            dataDiff = new DataDiff(table, null, DataDiffType.PRIMARY_KEYS_DIFFERENT, null, srcPrimaryKeys, destPrimaryKeys);
                            comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
                            progressNotifier.printMessage(ProgressNotifierMode.VERBOSE, "Could not compare data for the table " + table + " since primary keys are different");
                        } else {
                            final Set<String> columnsToCompare = DatabaseUtil.findColumnsToCompare(table, comparatorObj, tableVsColumns);
                            // Each side keeps its own column names, in its own order and casing,
                            // when they match a compared column ignoring case. For example, source
                            // Name and destination NAME both survive for a compared name.
                            final List<String> sourceColumns = comparatorObj.getSourceDatabase().table(table).get().columnNames().stream().filter(columnName -> columnsToCompare.stream().anyMatch(columnName::equalsIgnoreCase)).collect(Collectors.toList());
                            final List<String> destColumns = comparatorObj.getDestinationDatabase().table(table).get().columnNames().stream().filter(columnName -> columnsToCompare.stream().anyMatch(columnName::equalsIgnoreCase)).collect(Collectors.toList());
                            final String sourceTableQuery = queryGenerator.getSourceTableQuery(table, sourceColumns);
                            final String destinationTableQuery = queryGenerator.getDestinationTableQuery(table, destColumns);

                            // Only the task is queued here, and the rows are compared later on a
                            // pool worker. The completion message below is therefore printed
                            // before the table is actually compared.
                            dataScannerAndCompareExecutorPool.submitTaskForWorker(new DataCompareCrew(comparatorObj, table, columnsToCompare, sourceTableQuery, destinationTableQuery, rulesToApply != null ? rulesToApply.get(table) : null));
                            progressNotifier.printMessage(ProgressNotifierMode.VERBOSE, "Completed data comparison for the table " + table);
                        }
                    }
                } catch(Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while comparing " + table, ex);
                    progressNotifier.printMessage(ProgressNotifierMode.VERBOSE, "Error during data comparison for the table " + table);
                    final DataDiff dataDiff = new DataDiff(table, null, DataDiffType.TABLE_COMPARISON_SKIPPED, null, null, null);
                    comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
                }
            }
            // Failures while waiting are logged but not rethrown, so pending diffs are still
            // flushed. Tasks report their own failures as skipped-table diffs.
            try {
                dataScannerAndCompareExecutorPool.waitForTaskCompletion();
            } catch (final Exception | Error ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while waiting for tables data scanning",  ex);
            }
            // This runs after the workers finish, so diffs they left pending are written before
            // the pool closes.
            comparatorObj.getDbFileWriter().addPendingDataDiffsToFile();
        }
    }
}
