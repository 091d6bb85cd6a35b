/*
 * Exercises the static DBAnalyzerComparator entry points against one PostgreSQL app home that
 * TestDatabases prepares. The app.home property is set once before any test, so every call finds
 * the same metadata and database. names reduces each result to a sorted "TYPE table.name" list,
 * and connections counts the sessions still open on the app database to show that compare leaves
 * none behind.
 */
package com.zoho.dbanalyzer.mickey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.dbanalyzer.TestDatabases;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The in-process API, called by an app whose app.home is set.
 */
class DBAnalyzerComparatorTest {

    @TempDir
    static Path appHome;

    @BeforeAll
    static void setAppHome() throws Exception {
        // System properties are JVM-wide, so this must run before the first compare call in this
        // class.
        System.setProperty("app.home", TestDatabases.appHome(appHome, DBType.POSTGRES, "mickey_t_api").toString());
    }

    private static String names(List<SchemaDiff> diffs) {
        // Sorting makes the check independent of the order in which the comparator returns its
        // differences.
        return diffs.stream().map(diff -> diff.getDiffType() + " " + diff.getTableName() + "." + diff.getName()).sorted().collect(Collectors.toList()).toString();
    }

    /** Connections to the app's database, other than the one asking. */
    private static int connections() throws Exception {
        try (Connection connection = TestDatabases.connect(DBType.POSTGRES, "mickey_t_api");
                ResultSet rs = connection.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity WHERE datname = 'mickey_t_api' AND pid <> pg_backend_pid()")) {
            // count(*) always returns exactly one row, so next() needs no check.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void compareReturnsTheDifferencesAndAbortsItsConnections() throws Exception {
        assertEquals("[COLUMN_DEFAULT_VALUE Employee.status, COLUMN_MAX_SIZE Employee.name, EXTRA_COLUMN Employee.nickname, EXTRA_TABLE audit_log.audit_log, "
                + "MISSING_INDEXKEY Employee.Employee_NAME_IDX, MISSING_TABLE Project.Project]", names(DBAnalyzerComparator.compare()));
        // The query excludes its own backend via pg_backend_pid(), so 0 means compare closed every
        // connection it opened.
        assertEquals(0, connections());
        // compare returns its differences in memory and must not create the diff folder under the
        // app home.
        assertFalse(Files.exists(appHome.resolve("diff")));
    }

    @Test
    void compareOfModulesKeepsTheirTablesAndTablesWithoutDefinition() throws Exception {
        // Limiting to the Persistence module drops the Employee and Project differences but keeps
        // audit_log, a table with no definition in any module.
        assertEquals("[EXTRA_TABLE audit_log.audit_log]", names(DBAnalyzerComparator.compare(List.of("Persistence"))));
    }

    @Test
    void compareTablesComparesOnlyTheNamedTables() throws Exception {
        // A null or empty table set yields an empty list rather than a comparison of every table.
        assertTrue(DBAnalyzerComparator.compareTables(null).isEmpty());
        assertTrue(DBAnalyzerComparator.compareTables(Set.of()).isEmpty());
        // Naming only Employee removes the table-level EXTRA_TABLE and MISSING_TABLE entries and
        // keeps that table's column and index differences.
        assertEquals("[COLUMN_DEFAULT_VALUE Employee.status, COLUMN_MAX_SIZE Employee.name, EXTRA_COLUMN Employee.nickname, MISSING_INDEXKEY Employee.Employee_NAME_IDX]",
                names(DBAnalyzerComparator.compareTables(Set.of("Employee"))));
    }
}
