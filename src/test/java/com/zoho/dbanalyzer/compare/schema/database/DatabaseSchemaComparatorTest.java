/*
 * Builds two real PostgreSQL databases from the SRC and DST scripts, analyses each into a DataBase
 * model, and runs DatabaseSchemaComparator over them. A DiffWriter subclass collects every
 * reported SchemaDiff as a "type|table|name|source|destination" string instead of writing files.
 * The sorted strings are then compared with one expected entry per deliberate difference, so a
 * difference that is missed or reported twice fails the test. Both databases are dropped
 * afterwards, whether or not the assertions pass.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.TestDatabases;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.database.DatabaseHandlerImpl;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.mickey.config.DBComparatorBuilder;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;

class DatabaseSchemaComparatorTest {
    /**
     * Tables shared by both sides, so they should produce no diffs; parent.code carries a unique
     * constraint so fk_ref in DST can reference it.
     */
    private static final String COMMON = "CREATE TABLE parent (id int PRIMARY KEY, code int CONSTRAINT parent_uk UNIQUE);\n"
            + "CREATE TABLE parent2 (id int PRIMARY KEY);\n";
    /**
     * Each table and constraint differs from DST in exactly one way; for example c is
     * numeric(10,2) here and numeric(10,3) there, which gives the single entry
     * COLUMN_PRECISION|t|c|2|3.
     */
    private static final String SRC = COMMON + "CREATE TABLE only_src (id int);\nCREATE TABLE nopk (id int PRIMARY KEY);\n"
            + "CREATE TABLE pkcols (id int, x int, PRIMARY KEY (id));\nCREATE TABLE extrapk (id int);\n"
            + "CREATE TABLE t (id serial PRIMARY KEY, a varchar(20) DEFAULT 'x', b int, c numeric(10,2), d int NOT NULL, e int, gone int, p int, q int,"
            + " CONSTRAINT fk_rule FOREIGN KEY (p) REFERENCES parent(id) ON DELETE CASCADE, CONSTRAINT fk_local FOREIGN KEY (p) REFERENCES parent(id),"
            + " CONSTRAINT fk_ref FOREIGN KEY (q) REFERENCES parent(id), CONSTRAINT fk_parent FOREIGN KEY (q) REFERENCES parent(id),"
            + " CONSTRAINT fk_missing FOREIGN KEY (q) REFERENCES parent(id), CONSTRAINT uk_cols UNIQUE (a), CONSTRAINT uk_missing UNIQUE (b));\n"
            + "CREATE INDEX ix_cols ON t(b);\nCREATE INDEX ix_missing ON t(e)";
    /**
     * The destination side: objects only here become EXTRA_ entries and objects only in SRC become
     * MISSING_ entries, for example only_dst gives EXTRA_TABLE and gone gives MISSING_COLUMN.
     */
    private static final String DST = COMMON + "CREATE TABLE only_dst (id int);\nCREATE TABLE nopk (id int);\n"
            + "CREATE TABLE pkcols (id int, x int, PRIMARY KEY (id, x));\nCREATE TABLE extrapk (id int PRIMARY KEY);\n"
            + "CREATE TABLE t (id serial PRIMARY KEY, a varchar(30) DEFAULT 'y', b bigint, c numeric(10,3), d int, e int, extra int, p int, q int,"
            + " CONSTRAINT fk_rule FOREIGN KEY (p) REFERENCES parent(id) ON DELETE SET NULL, CONSTRAINT fk_local FOREIGN KEY (q) REFERENCES parent(id),"
            + " CONSTRAINT fk_ref FOREIGN KEY (q) REFERENCES parent(code), CONSTRAINT fk_parent FOREIGN KEY (q) REFERENCES parent2(id),"
            + " CONSTRAINT fk_extra FOREIGN KEY (q) REFERENCES parent(id), CONSTRAINT uk_cols UNIQUE (a, e), CONSTRAINT uk_extra UNIQUE (e));\n"
            + "CREATE INDEX ix_cols ON t(b, e);\nCREATE INDEX ix_extra ON t(d)";
    /**
     * Used both to limit which tables are analysed and as the comparator's table set.
     */
    private static final Set<String> TABLES = Set.of("parent", "parent2", "only_src", "only_dst", "nopk", "pkcols", "extrapk", "T");

    /**
     * The expected primary key names (nopk_pkey, extrapk_pkey, pkcols_pkey) are PostgreSQL's
     * default table_pkey names, because the scripts leave those keys unnamed.
     */
    @Test
    void reportsEachDifferenceOnce(@TempDir Path baseDir) throws Exception {
        // The finally block drops the databases even when analysis or an assertion throws, so a
        // rerun starts from fresh databases.
        try {
            DataBase src = analyse("mickey_t_schema_src", SRC, baseDir), dst = analyse("mickey_t_schema_dst", DST, baseDir);
            // Only the base directory is configured; analyse also writes each database's .conf
            // file under the same temp directory.
            DBAnalyzerConfig config = new DBAnalyzerConfig(new DBAnalyzerConfig.ConfigBuilder().setBaseDir(baseDir.toString()));
            List<String> diffs = new ArrayList<>();
            // Passing null properties is enough here because writeDiffToFile is overridden and
            // never touches the file output.
            DiffWriter writer = new DiffWriter(null, config) {
                @Override
                public void writeDiffToFile(SchemaDiff d) {
                    // A null name, source or destination appears as the text "null", as in
                    // EXTRA_FOREIGNKEY|t|fk_extra|null|q.
                    diffs.add(String.join("|", d.getDiffType().name(), d.getTableName(), d.getName(), d.getSource(), d.getDestination()));
                }
            };
            // Both sides are declared POSTGRES; the two null arguments are passed as they are, and
            // TABLES restricts the comparison.
            new DatabaseSchemaComparator(DBComparatorBuilder.config().withSrcDBType(DBType.POSTGRES).withDestDBType(DBType.POSTGRES).withSrcDatabase(src)
                    .withDestDatabase(dst).withFileWriter(writer).withConfigObject(config).build(), null, null, TABLES).compareSchemas();
            // Sorting removes any dependence on report order, while keeping duplicates so that a
            // twice-reported difference still breaks the equality check.
            Collections.sort(diffs);
            // Column types are reported by their PostgreSQL internal names, so int versus bigint
            // shows as int4|int8, and the default 'x' appears without quotes or cast.
            assertEquals(List.of("COLUMN_DATA_TYPE|t|b|int4|int8", "COLUMN_DEFAULT_VALUE|t|a|x|y", "COLUMN_MAX_SIZE|t|a|20|30", "COLUMN_NULLABLE|t|d|false|true",
                    "COLUMN_PRECISION|t|c|2|3", "EXTRA_COLUMN|t|extra|false|true", "EXTRA_FOREIGNKEY|t|fk_extra|null|q", "EXTRA_INDEXKEY|t|ix_extra|null|d",
                    "EXTRA_PRIMARYKEY|extrapk|extrapk_pkey|null|id", "EXTRA_TABLE|only_dst|only_dst|false|true", "EXTRA_UNIQUEKEY|t|uk_extra|null|e",
                    "FK_DELETE_RULE|t|fk_rule|ON DELETE CASCADE|ON DELETE SET NULL", "FK_LOCAL_COLUMNS_DIFFER|t|fk_local|p|q",
                    "FK_PARENT_TABLE|t|fk_parent|parent|parent2", "FK_REFERENCE_COLUMNS_DIFFER|t|fk_ref|id|code", "INDEX_COLUMNS|t|ix_cols|b|b,e",
                    "MISSING_COLUMN|t|gone|true|false", "MISSING_FOREIGNKEY|t|fk_missing|q|null", "MISSING_INDEXKEY|t|ix_missing|e|null",
                    "MISSING_PRIMARYKEY|nopk|nopk_pkey|id|null", "MISSING_TABLE|only_src|only_src|true|false", "MISSING_UNIQUEKEY|t|uk_missing|b|null",
                    "PRIMARY_KEY_COLUMNS|pkcols|pkcols_pkey|id|id,x", "UK_COLUMNS|t|uk_cols|a|a,e"), diffs);
        } finally {
            // Connects to mickey_app rather than to either test database, because PostgreSQL
            // refuses to drop the database a session is connected to.
            try (Connection connection = TestDatabases.connect(DBType.POSTGRES, "mickey_app"); Statement statement = connection.createStatement()) {
                statement.execute("DROP DATABASE IF EXISTS mickey_t_schema_src");
                statement.execute("DROP DATABASE IF EXISTS mickey_t_schema_dst");
            }
        }
    }

    /**
     * Creates the database from the DDL, then reads its schema back through a plain PostgreSQL
     * data source.
     */
    private static DataBase analyse(String db, String ddl, Path dir) throws Exception {
        TestDatabases.create(DBType.POSTGRES, db, ddl, dir.resolve(db + ".conf"));
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(TestDatabases.url(DBType.POSTGRES, db));
        dataSource.setUser("mickey");
        dataSource.setPassword("mickey");
        // The argument 2 is passed as it stands; the returned model holds only the tables named in
        // TABLES.
        return new DatabaseHandlerImpl().buildAndAnalyzeDatabase(DBType.POSTGRES, dataSource, 2, TABLES);
    }
}
