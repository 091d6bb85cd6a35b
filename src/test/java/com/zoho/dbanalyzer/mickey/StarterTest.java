/*
 * Runs Starter in its own JVM against app homes built by TestDatabases and checks the console text
 * and the files it leaves in the diff folder. starter launches the process and returns its console
 * output, and diffs loads a JSON diff file as a list of nodes. The tests cover the text report in
 * both metadata-loading modes, the SQL script output, option combinations that must be refused
 * before any output, a failure while writing, and a full schema and data comparison with a second
 * database on PostgreSQL and MySQL.
 */
package com.zoho.dbanalyzer.mickey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.dbanalyzer.TestDatabases;
import com.zoho.dbanalyzer.model.DBType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starter run in the app (app.home set), in a JVM of its own.
 */
class StarterTest {

    @TempDir
    Path dir;

    private static String starter(Path appHome, String... args) throws Exception {
        // The app home is passed both as the first path and as the second argument, followed by
        // the caller's options.
        return TestDatabases.java(appHome, appHome.toString(), Starter.class, args);
    }

    private static List<JsonNode> diffs(Path file) throws Exception {
        List<JsonNode> diffs = new ArrayList<>();
        // readTree gives one node for the whole array; forEach copies its elements into a list the
        // callers can iterate or index.
        new ObjectMapper().readTree(file.toFile()).forEach(diffs::add);
        return diffs;
    }

    @Test
    void comparesTheMetadataWithTheAppsOwnDatabase() throws Exception {
        Path appHome = TestDatabases.appHome(dir, DBType.POSTGRES, "mickey_t_starter");
        // Employee, Project and the index belong to module Sample, while audit_log has no module,
        // which is written as an empty value.
        String expected = "COLUMN_DEFAULT_VALUE\n    table=Employee, module=Sample, name=status, source=active, destination=inactive\n"
                + "COLUMN_MAX_SIZE\n    table=Employee, module=Sample, name=name, source=100, destination=150\n"
                + "EXTRA_COLUMN\n    table=Employee, module=Sample, name=nickname, source=false, destination=true\n"
                + "EXTRA_TABLE\n    table=audit_log, module=, name=audit_log, source=false, destination=true\n"
                + "MISSING_INDEXKEY\n    table=Employee, module=Sample, name=Employee_NAME_IDX, source=NAME, destination=null\n"
                + "MISSING_TABLE\n    table=Project, module=Sample, name=Project, source=true, destination=false\n";
        // Metadata from the data dictionaries through the persistence loader, then module by module.
        for (boolean loadMetadataFromDdXml : new boolean[] { true, false }) {
            // The bundled default configuration is used as a template, so this test follows any
            // change to that resource.
            String conf = new String(Starter.class.getResourceAsStream("/dbanalyzer.json").readAllBytes());
            // replace only takes effect if the resource contains the exact text
            // "loadMetadataFromDdXml": true; otherwise both runs would silently use the same
            // setting.
            Files.writeString(appHome.resolve("conf/dbanalyzer.json"), conf.replace("\"loadMetadataFromDdXml\": true", "\"loadMetadataFromDdXml\": " + loadMetadataFromDdXml));
            String console = starter(appHome);
            // Six differences are expected, matching the six entries in expected.
            assertTrue(console.contains("Schema differences :: 6") && console.contains("Database Comparison Completed successfully"), console);
            // Both loading modes must produce byte-for-byte the same report.
            assertEquals(expected, Files.readString(appHome.resolve("diff/schema_diff.txt")));
        }
    }

    @Test
    void writesTheSchemaDifferencesAsAnSqlScript() throws Exception {
        Path appHome = TestDatabases.appHome(dir, DBType.POSTGRES, "mickey_t_starter");
        starter(appHome, "-f", "sql");
        String script = Files.readString(appHome.resolve("diff/schema_script.sql"));
        // The script fixes each difference on the database side: the extra column and table are
        // dropped, the missing index is created, and the missing table only gets a comment line.
        for (String statement : new String[] { "ALTER TABLE Employee DROP COLUMN nickname;", "CREATE INDEX Employee_NAME_IDX ON Employee (NAME);", "DROP TABLE audit_log;",
                "-- MISSING_TABLE Project" }) {
            // Statements must end in a newline; the comment line is checked only as a prefix.
            assertTrue(script.contains(statement + (statement.startsWith("--") ? "" : "\n")), script);
        }
    }

    @Test
    void refusesOptionsThatDoNotGoTogether() throws Exception {
        Path appHome = TestDatabases.appHome(dir, DBType.POSTGRES, "mickey_t_starter");
        // Each message is paired with the options that must trigger it; Map.of gives no iteration
        // order, which is fine because every run is independent.
        Map<String, String[]> refusals = Map.of("To compare data, Destination DB must be specified", new String[] { "-c", "data" },
                "For SQL generation, Destination DB should not be specified", new String[] { "-f", "sql", "-D", "postgres", "-d", "conf/database_params.conf" },
                "For SQL generation, file extension cannot be json", new String[] { "-f", "sql", "-e", "json" });
        for (Map.Entry<String, String[]> refusal : refusals.entrySet()) {
            String console = starter(appHome, refusal.getValue());
            // The refusal is followed by the general error line, so the check proves that the
            // reason is printed.
            assertTrue(console.contains(refusal.getKey() + "\nError during Database comparison...Please check logs."), console);
        }
        // None of the refused runs may create the diff folder, so the checks happen before any
        // output is written.
        assertFalse(Files.exists(appHome.resolve("diff")));
    }

    @Test
    void reportsAFailureInsideTheComparisonAsAnError() throws Exception {
        Path appHome = TestDatabases.appHome(dir, DBType.POSTGRES, "mickey_t_starter");
        // A plain file named diff stands where the output folder would go, so the comparison fails
        // while writing.
        Files.writeString(appHome.resolve("diff"), "");
        String console = starter(appHome);
        assertTrue(console.contains("Error during Database comparison...Please check logs.") && !console.contains("Completed successfully"), console);
    }

    @Test
    void comparesTheAppsDatabaseWithAnotherInSchemaAndData() throws Exception {
        for (DBType type : new DBType[] { DBType.POSTGRES, DBType.MYSQL }) {
            Path appHome = TestDatabases.appHome(dir.resolve(type.value()), type, "mickey_t_starter");
            // The destination database is built from the example script's -dest variant, and its
            // connection parameters are written to conf/dest_params.conf.
            Path params = TestDatabases.create(type, "mickey_t_starter_dest", TestDatabases.exampleSql(type, "", "-dest"), appHome.resolve("conf/dest_params.conf"));
            String console = starter(appHome, "-D", type.value(), "-d", params.toString(), "-e", "json");
            assertTrue(console.contains("Database Comparison Completed successfully"), console);
            List<String> schemaDiffs = new ArrayList<>();
            // Only the type and the lowercased table name are kept, so PostgreSQL and MySQL runs
            // match the same list.
            diffs(appHome.resolve("diff/schema_diff.json")).forEach(diff -> schemaDiffs.add(diff.get("type").asText() + " " + diff.get("table").asText().toLowerCase()));
            // schemaDiffs is not sorted, so this check also fixes the order in which the writer
            // emits the entries.
            assertEquals("[COLUMN_DATA_TYPE department, COLUMN_DEFAULT_VALUE employee, COLUMN_MAX_SIZE employee, COLUMN_NULLABLE employee, EXTRA_INDEXKEY employee, "
                    + "EXTRA_TABLE project, FK_DELETE_RULE employee, MISSING_TABLE audit_log, MISSING_UNIQUEKEY department, PRIMARY_KEY_COLUMNS seqgenstate]", schemaDiffs.toString(), type.value());
            Map<String, Integer> dataDiffs = new TreeMap<>();
            for (JsonNode diff : diffs(appHome.resolve("diff/data_diff.json"))) {
                // The TreeMap sorts the types, so toString gives a stable text for the count
                // comparison.
                dataDiffs.merge(diff.get("type").asText(), 1, Integer::sum);
                if (diff.get("type").asText().equals("VALUE_DIFFERENT")) {
                    // Only the column the data dictionary marks as PII is masked.
                    boolean pii = diff.get("column").asText().equalsIgnoreCase("email");
                    // A masked value consists only of asterisks, and an unmasked one must not.
                    assertEquals(pii, diff.get("source").asText().matches("\\*+"), diff.toString());
                    assertEquals(pii, diff.get("destination").asText().matches("\\*+"), diff.toString());
                }
            }
            // Counts per data diff type, for example 10 MISSING_ROW and 5 EXTRA_ROW between the
            // example data and its -dest variant.
            assertEquals("{EXTRA_ROW=5, MISSING_ROW=10, PRIMARY_KEYS_DIFFERENT=1, VALUE_DIFFERENT=10}", dataDiffs.toString(), type.value());

            // Recreates the destination from the same script as the app's database, reusing the
            // params file, so the schemas now match.
            TestDatabases.create(type, "mickey_t_starter_dest", TestDatabases.exampleSql(type, ""), params);
            // Deleting the earlier data file lets the final check prove that a schema-only run
            // writes none, rather than finding the old one.
            Files.delete(appHome.resolve("diff/data_diff.json"));
            // "-c schema" limits the run to the schema, so no data differences are printed.
            console = starter(appHome, "-D", type.value(), "-d", params.toString(), "-c", "schema");
            assertTrue(console.contains("Schema differences :: 0") && !console.contains("Data differences"), console);
            assertFalse(Files.exists(appHome.resolve("diff/data_diff.json")));
        }
    }
}
