/*
 * Launches MickeyStandAlone in a separate JVM for each supported database type and checks its exit
 * status, console output, JSON diff file and log file. TestDatabases builds a fresh app home per
 * type, and the tool is started from its bin folder so that relative paths such as ../conf resolve
 * against that app home. A second test feeds bad input and expects exit status 255, which is how
 * an exit of -1 appears once the process status is cut to 8 bits.
 */
package com.zoho.dbanalyzer.mickey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.dbanalyzer.TestDatabases;
import com.zoho.dbanalyzer.model.DBType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MickeyStandAlone run as a user runs it, in its own JVM, from the app home's bin folder.
 */
class MickeyStandAloneTest {

    @TempDir
    Path dir;

    @Test
    void comparesTheExampleMetadataWithPostgresAndMariaDB() throws Exception {
        // Table and index names are lowercased before comparison, so the same expected list fits
        // PostgreSQL and MariaDB despite their different name casing.
        String expected = "[COLUMN_DEFAULT_VALUE employee.status, COLUMN_MAX_SIZE employee.name, EXTRA_COLUMN employee.nickname, EXTRA_TABLE audit_log.audit_log, "
                + "MISSING_INDEXKEY employee.employee_name_idx, MISSING_TABLE project.project]";
        for (DBType type : new DBType[] { DBType.POSTGRES, DBType.MYSQL }) {
            // Each type gets its own subfolder, so the two runs never share conf, diff or log
            // files.
            Path appHome = TestDatabases.appHome(dir.resolve(type.value()), type, "mickey_t_standalone");
            // The options name the database type, a parameters file and an app home relative to
            // bin, and ask for JSON output, which is read back from diff/schema_diff.json.
            String console = TestDatabases.java(appHome.resolve("bin"), null, MickeyStandAlone.class, "-D", type.value(), "-d", "../conf/database_params.conf", "-a", "..", "-e", "json");
            // The console text is passed as the failure message, so a failed run shows the tool's
            // own output.
            assertTrue(console.startsWith("exit=0") && console.contains("Database Comparison Completed successfully"), console);
            Set<String> diffs = new TreeSet<>();
            for (JsonNode diff : new ObjectMapper().readTree(appHome.resolve("diff/schema_diff.json").toFile())) {
                diffs.add(diff.get("type").asText() + " " + (diff.get("table").asText() + "." + diff.get("name").asText()).toLowerCase());
            }
            assertEquals(expected, diffs.toString(), type.value());
            try (var logs = Files.list(appHome.resolve("logs"))) {
                // Only the first file in logs is read; it must contain the starter's INFO line
                // naming the database type.
                assertTrue(Files.readString(logs.findFirst().orElseThrow()).contains("[INFO] com.zoho.dbanalyzer.mickey.StandAloneStarter - Database :: " + type.value()));
            }
        }
    }

    @Test
    void endsWithMinusOneOnBadInput() throws Exception {
        Path bin = TestDatabases.appHome(dir, DBType.POSTGRES, "mickey_t_standalone").resolve("bin");
        // A missing parameters file must end the run with status 255 and name the file.
        String console = TestDatabases.java(bin, null, MickeyStandAlone.class, "-D", "postgres", "-d", "../conf/missing.conf", "-a", "..");
        assertTrue(console.startsWith("exit=255") && console.contains("missing.conf"), console);
        // An unsupported type, here oracle, is refused the same way, with the type named in the
        // output.
        console = TestDatabases.java(bin, null, MickeyStandAlone.class, "-D", "oracle", "-d", "../conf/database_params.conf", "-a", "..");
        assertTrue(console.startsWith("exit=255") && console.contains("oracle"), console);
        // A failure inside the comparison, here a file in the way of the diff folder, is no success.
        Files.writeString(bin.resolve("../diff"), "");
        console = TestDatabases.java(bin, null, MickeyStandAlone.class, "-D", "postgres", "-d", "../conf/database_params.conf", "-a", "..");
        // The stack trace must surface and the success message must not, so a failed comparison
        // cannot be mistaken for a completed one.
        assertTrue(console.startsWith("exit=255") && console.contains("FileAlreadyExistsException") && !console.contains("Completed successfully"), console);
    }
}
