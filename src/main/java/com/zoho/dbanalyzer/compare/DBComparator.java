/*
 * Holds the table sets shared by the schema and data comparators and works out the progress total
 * from them. A subclass calls writeDiff with the comparator object before comparing. writeDiff
 * merges each side's table names into one case-insensitive set per kind, then adds to the
 * notifier's total. A static flag makes that addition happen once per run, and destroy clears the
 * flag so the next run adds its own total.
 */
package com.zoho.dbanalyzer.compare;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.progress.ProgressNotifier;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the schema and data comparators.
 */
public abstract class DBComparator {
    /**
     * The flag is static, so every comparator of a run shares it. getAndSet lets only the first
     * caller add to the total, even when comparators run on several threads.
     */
    private static final AtomicBoolean notifierInitialized = new AtomicBoolean();
    protected Set<String> schemaTables;
    protected Set<String> dataTables;

    public abstract void compare() throws Exception;

    /**
     * Takes the tables of both sides from the comparator object, then counts them for progress.
     */
    protected void writeDiff(DBComparatorObject obj) {
        schemaTables = union(obj.getSourceSchemaTables(), obj.getDestinationSchemaTables());
        dataTables = union(obj.getSourceDataTables(), obj.getDestinationDataTables());
        initializeNotifier(obj);
    }

    /**
     * Sets the progress total once a run: the schema tables and the data tables of the
     * comparisons that the config turns on.
     */
    protected void initializeNotifier(DBComparatorObject obj) {
        ProgressNotifier notifier = obj.getConfigObj().getProgressNotifier();
        if (notifier != null && !notifierInitialized.getAndSet(true)) {
            // Example: 10 schema tables and 4 data tables with both comparisons on add 14. With
            // only schema compare on, they add 10.
            notifier.addTotal((DBAnalyzerConfig.isSchemaCompare() ? size(schemaTables) : 0) + (DBAnalyzerConfig.isDataCompare() ? size(dataTables) : 0));
        }
    }

    private static int size(Set<String> tables) {
        return tables != null ? tables.size() : 0;
    }

    private static Set<String> union(Set<String> first, Set<String> second) {
        // The set ignores case, so Employee on one side and EMPLOYEE on the other count as one
        // table. A null side adds nothing.
        Set<String> tables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (first != null) {
            tables.addAll(first);
        }
        if (second != null) {
            tables.addAll(second);
        }
        return tables;
    }

    /**
     * Resets the state shared by the comparators of one run.
     */
    public static void destroy() {
        notifierInitialized.set(false);
    }
}
