package com.zoho.dbanalyzer.mickey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.dbanalyzer.TestDatabases;
import com.zoho.dbanalyzer.model.DBType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 1: MickeyStandAlone run as a user runs it, in its own JVM, from the app home's bin folder.
 */
class MickeyStandAloneTest {

    @TempDir
    Path appHome;

    private Process run(Path bin, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                MickeyStandAlone.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(bin.toFile()).redirectErrorStream(true).start();
        process.waitFor();
        return process;
    }

    @Test
    void comparesTheExampleMetadataWithPostgresAndMariaDB() throws Exception {
        Path bin = TestDatabases.copyExample(appHome);
        String expected = "[COLUMN_DEFAULT_VALUE employee.status, COLUMN_MAX_SIZE employee.name, EXTRA_COLUMN employee.nickname, EXTRA_TABLE audit_log.audit_log, "
                + "MISSING_INDEXKEY employee.employee_name_idx, MISSING_TABLE project.project]";
        for (DBType type : DBType.values()) {
            if (type == DBType.MSSQL) {
                continue;
            }
            String sql = Files.readString(TestDatabases.EXAMPLE.resolve("sql/" + type.value() + ".sql"));
            TestDatabases.create(type, "mickey_t_standalone", sql, appHome.resolve("conf/test_params.conf"));
            Process process = run(bin, "-D", type.value(), "-d", "../conf/test_params.conf", "-a", "..", "-e", "json");
            String console = new String(process.getInputStream().readAllBytes());
            assertEquals(0, process.exitValue(), console);
            assertTrue(console.contains("Database Comparison Completed successfully"), console);
            Set<String> diffs = new TreeSet<>();
            for (JsonNode diff : new ObjectMapper().readTree(appHome.resolve("diff/schema_diff.json").toFile())) {
                diffs.add(diff.get("type").asText() + " " + (diff.get("table").asText() + "." + diff.get("name").asText()).toLowerCase());
            }
            assertEquals(expected, diffs.toString(), type.value());
        }
        try (var logs = Files.list(appHome.resolve("logs"))) {
            assertTrue(Files.readString(logs.findFirst().orElseThrow()).contains("INFO"));
        }
    }

    @Test
    void endsWithMinusOneOnBadInput() throws Exception {
        Path bin = TestDatabases.copyExample(appHome);
        Process process = run(bin, "-D", "postgres", "-d", "../conf/missing.conf", "-a", "..");
        assertEquals(255, process.exitValue());
        assertTrue(new String(process.getInputStream().readAllBytes()).contains("missing.conf"));
        process = run(bin, "-D", "oracle", "-d", "../conf/database_params.conf", "-a", "..");
        assertEquals(255, process.exitValue());
        assertTrue(new String(process.getInputStream().readAllBytes()).contains("oracle"));
    }
}
