/*
 * Gives the per-table schema diff generators three shared helpers: attach a diff to its table and
 * module before writing it, test table rules for a skipped constraint, and read maximum sizes from
 * check constraints.
 */
package com.zoho.dbanalyzer.schema;

import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.input.TableRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the per-table schema diff generators.
 */
public abstract class DiffGenerator {

    /**
     * Names the diff with its table and module, then hands it to the writer.
     */
    protected void addDiff(SchemaDiff diff, DiffWriter writer, String tableName, String moduleName) {
        diff.setTableName(tableName);
        diff.setModuleName(moduleName);
        // Table and module are set in place on the same diff object before the write, so the
        // writer always sees them filled.
        writer.writeDiffToFile(diff);
    }

    /**
     * False when a rule of the table skips the constraint (primarykey, foreignkey, uniquekey, index).
     */
    protected boolean compare(List<TableRule> rules, String constraint) {
        // Both a null rule list and an empty one compare everything. A rule that skips index makes
        // compare(rules, "INDEX") false, because skips ignores case.
        return rules == null || rules.stream().noneMatch(rule -> rule.skips(constraint));
    }

    /**
     * Column -> maximum size that a check constraint of the table sets. The table model holds no
     * check constraints, so no column gets one.
     */
    protected Map<String, Integer> parseCCGetMaxSize(Table table) {
        // A new mutable map is returned on each call, so callers may add to it.
        return new HashMap<>();
    }
}
