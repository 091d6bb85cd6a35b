/*
 * Compares the rows of two PostgreSQL databases through DataComparatorImpl and checks the text of
 * diff/data_diff.txt. The databases are created once for the class with deliberately overlapping
 * data and dropped at the end. runDataComparison writes a config with a 7-row read size and a skip
 * rule, analyses the chosen table on both sides, wires the data sources, adapters and a DiffWriter
 * into the comparator object, and runs it. Each test passes its own PIIHandler and masking flag.
 */
package com.zoho.dbanalyzer.mickey.compare.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.database.DatabaseHandlerImpl;
import com.zoho.dbanalyzer.ds.DataSourceHandler;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.io.FileOutputProperties;
import com.zoho.dbanalyzer.io.PIIHandler;
import com.zoho.dbanalyzer.mickey.config.DBComparatorBuilder;
import com.zoho.dbanalyzer.mickey.config.ExtendedDBComparatorObject;
import com.zoho.dbanalyzer.mickey.config.Prepopulate;
import com.zoho.dbanalyzer.model.DBType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DataComparatorImpl on two PostgreSQL databases, read 7 rows at a time. */
class DataComparatorImplTest {
    /**
     * The database name is appended to this URL for every connection and data source.
     */
    private static final String URL = "jdbc:postgresql://localhost:5432/";

    @TempDir
    Path baseDir;

    @BeforeAll
    static void createDatabases() throws Exception {
        // Dropping first clears databases left over from an earlier, interrupted run.
        dropDatabases();
        sql("postgres", "CREATE DATABASE mickey_t_data_src", "CREATE DATABASE mickey_t_data_dst");
        // Completed with "(1, 300) g" or "(21, 320) g": every tenth id gets a NULL name, and
        // amount and secret follow the id, for example id 12 gives name n12 and secret s12.
        String rows = " SELECT g, CASE WHEN g % 10 = 0 THEN NULL ELSE 'n' || g END, g, 's' || g FROM generate_series";
        // The source holds item ids 1 to 300 and pair keys (1..50, 'k' || a % 3); int4send stores
        // a as 4 big-endian bytes.
        sql("mickey_t_data_src", "CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20), amount NUMERIC(10,2), secret VARCHAR(20))",
                "INSERT INTO item" + rows + "(1, 300) g",
                "CREATE TABLE pair (a INT, b VARCHAR(5), data BYTEA, note VARCHAR(5), PRIMARY KEY (a, b))",
                "INSERT INTO pair SELECT g, 'k' || g % 3, int4send(g), 'x' FROM generate_series(1, 50) g");
        // The destination shifts item to ids 21 to 320 and changes rows 155 and 200; pair lacks
        // a=50, has row 7's bytes replaced by one zero byte, and has a different note in every
        // row.
        sql("mickey_t_data_dst", "CREATE TABLE item (id BIGINT PRIMARY KEY, name VARCHAR(20), amount INT, secret VARCHAR(20))",
                "INSERT INTO item" + rows + "(21, 320) g",
                "UPDATE item SET name = 'changed', secret = 'leak' WHERE id = 155", "UPDATE item SET name = 'x' WHERE id = 200",
                "CREATE TABLE pair (a NUMERIC(10,1), b VARCHAR(5), data BYTEA, note VARCHAR(5), PRIMARY KEY (a, b))",
                "INSERT INTO pair SELECT g, 'k' || g % 3, int4send(g), 'y' FROM generate_series(1, 49) g",
                "UPDATE pair SET data = '\\x00' WHERE a = 7");
    }

    @AfterAll
    static void dropDatabases() throws Exception {
        // WITH (FORCE) ends any sessions still open on the databases, so the drop does not fail on
        // a lingering connection.
        sql("postgres", "DROP DATABASE IF EXISTS mickey_t_data_src WITH (FORCE)", "DROP DATABASE IF EXISTS mickey_t_data_dst WITH (FORCE)");
    }

    @Test
    void writesMissingExtraAndDifferingRowsWithMaskedValues() throws Exception {
        // The handler throws for name, masks secret, and returns every other value unchanged.
        String diff = runDataComparison("item", true, (table, column, value) -> {
            if (column.equals("name")) {
                throw new IllegalStateException("cannot mask");
            }
            // Where the handler throws, the unmasked value is written, as row 155 shows
            // source=n155.
            return column.equals("secret") ? "***" : value;
        });
        // Row 1 exists only in the source; amount keeps the source scale, 1.00, and secret is
        // masked.
        assertTrue(diff.contains("primaryKey=1, source={id=1, name=n1, amount=1.00, secret=***}, destination=null\n"), diff);
        // Row 320 exists only in the destination; its name is NULL because 320 % 10 is 0.
        assertTrue(diff.contains("primaryKey=320, source=null, destination={id=320, name=null, amount=320, secret=***}\n"), diff);
        // Ids 1 to 20 are missing from the destination, giving 20 MISSING_ROW entries.
        assertEquals(20, diff.lines().filter(line -> line.endsWith("destination=null")).count(), diff);
        // Ids 301 to 320 exist only in the destination, giving 20 EXTRA_ROW entries.
        assertEquals(20, diff.lines().filter(line -> line.contains("source=null, destination={")).count(), diff);
        // No amount differences appear, although the source stores 21.00 as NUMERIC and the
        // destination 21 as INT, so equal numbers of a different type or scale must match.
        assertTrue(diff.endsWith("VALUE_DIFFERENT\n"
                + "    table=item, column=name, primaryKey=155, source=n155, destination=changed\n"
                + "    table=item, column=secret, primaryKey=155, source=***, destination=***\n"
                + "    table=item, column=name, primaryKey=200, source=null, destination=x\n"), diff);
        // 3 type headers plus 20 missing, 20 extra and 3 value lines make 46.
        assertEquals(46, diff.lines().count(), diff);
    }

    @Test
    void matchesCompositeKeysAndBytesSkipsRuleColumnsAndMasksNothingWhenOff() throws Exception {
        // The handler would mask everything, so finding raw values proves that masking is off.
        String diff = runDataComparison("pair", false, (table, column, value) -> "***");
        // 50 % 3 is 2, giving key [50, k2], and int4send(50) is 0x00000032; note differs in every
        // row but is skipped by the rule, and INT 50 matches NUMERIC 50.0.
        assertEquals("MISSING_ROW\n"
                + "    table=pair, column=null, primaryKey=[50, k2], source={a=50, b=k2, data=0x00000032}, destination=null\n"
                + "VALUE_DIFFERENT\n"
                + "    table=pair, column=data, primaryKey=[7, k1], source=0x00000007, destination=0x00\n", diff);
    }

    private String runDataComparison(String table, boolean mask, PIIHandler piiHandler) throws Exception {
        Files.createDirectories(baseDir.resolve("conf"));
        // workerPoolSize 2, inMemoryRowSize 7 and a rule skipping pair.note.
        Files.writeString(baseDir.resolve("conf/dbanalyzer.json"),
                "{\"common\": {\"workerPoolSize\": 2}, \"data\": {\"inMemoryRowSize\": 7, \"rules\": [{\"tables\": [\"pair\"], \"skip\": [\"note\"]}]}}");
        // Silent console mode keeps the comparator's console output out of the test log.
        DBAnalyzerConfig config = new DBAnalyzerConfig(new DBAnalyzerConfig.ConfigBuilder().setBaseDir(baseDir.toString()).setConsoleMode("silent"));
        FileOutputProperties properties = new FileOutputProperties(config.getDiffDirPath(), "schema_diff", "data_diff", "script");
        properties.setPiiHandler(piiHandler);
        // The handler is installed in both tests; this flag alone decides whether it is applied.
        properties.setMaskPIIData(mask);
        DataSource source = dataSource("mickey_t_data_src");
        DataSource destination = dataSource("mickey_t_data_dst");
        // Both sides compare the same single table.
        Set<String> tables = Set.of(table);
        ExtendedDBComparatorObject obj = DBComparatorBuilder.config().withSourceDataSource(source).withDestinationDataSource(destination)
                .withSrcDBType(DBType.POSTGRES).withDestDBType(DBType.POSTGRES)
                .withSrcDatabase(new DatabaseHandlerImpl().buildAndAnalyzeDatabase(DBType.POSTGRES, source, 1, tables))
                .withDestDatabase(new DatabaseHandlerImpl().buildAndAnalyzeDatabase(DBType.POSTGRES, destination, 1, tables))
                .withSourceDBAdapter(new DBAdapter()).withDestinationDBAdapter(new DBAdapter()).withFileWriter(new DiffWriter(properties, config))
                .withConfigObject(config).withSourceDataTables(tables).withDestinationDataTables(tables).build();
        // The rules come from the config written above, so the note skip only applies to pair.
        new DataComparatorImpl(obj, null, new Prepopulate(config).getRulesToApply(obj, false)).compare();
        // The text report lands in diff/data_diff.txt under baseDir.
        return Files.readString(baseDir.resolve("diff/data_diff.txt"));
    }

    private static DataSource dataSource(String database) {
        Properties properties = new Properties();
        properties.setProperty("url", URL + database);
        properties.setProperty("username", "mickey");
        properties.setProperty("password", "mickey");
        // The same url, username and password keys are used for both databases; only the database
        // name differs.
        return DataSourceHandler.createDataSource(properties);
    }

    private static void sql(String database, String... statements) throws Exception {
        // Statements run in the given order on one connection, which is closed even when a
        // statement fails.
        try (Connection connection = DriverManager.getConnection(URL + database, "mickey", "mickey"); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }
}
