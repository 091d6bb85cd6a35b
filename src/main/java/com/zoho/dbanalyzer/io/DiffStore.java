/*
 * Keeps a run's diffs in memory: it inherits DiffWriter's collection and turns both file-writing
 * steps into no-ops.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.util.ArrayList;
import java.util.List;

/**
 * A DiffWriter that keeps the diffs for the caller (file mode serialize): it writes and prints
 * nothing.
 */
public class DiffStore extends DiffWriter {

    public DiffStore(FileOutputProperties properties, DBAnalyzerConfig config) {
        super(properties, config);
    }

    /** A copy of the schema diffs collected so far. */
    public List<SchemaDiff> getDiffList() {
        // Copies under the list's lock, which iterating a synchronized list needs; later additions
        // do not change the copy.
        synchronized (schemaDiffs) {
            return new ArrayList<>(schemaDiffs);
        }
    }

    @Override
    public void addPendingSchemaDiffsToFile() {
    }

    @Override
    public void addPendingDataDiffsToFile() {
    }
}
