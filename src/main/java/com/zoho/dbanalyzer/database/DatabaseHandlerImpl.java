/*
 * Builds the schema model of selected tables over JDBC. One connection matches the requested names
 * against the tables of the current catalog and schema. Each matching table is then read on a
 * fixed pool, with its own connection: columns, primary key, foreign keys, and indexes split into
 * plain indexes and unique keys. Results are gathered in listing order, and the pool is shut down
 * whether or not a read fails.
 */
package com.zoho.dbanalyzer.database;

import com.zoho.database.model.Column;
import com.zoho.database.model.DataBase;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Index;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;
import com.zoho.database.model.UniqueKey;
import com.zoho.dbanalyzer.compare.schema.database.FKConstraintUtil;
import com.zoho.dbanalyzer.model.DBType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Reads the tables from the JDBC DatabaseMetaData of the connection's current catalog and schema.
 */
public class DatabaseHandlerImpl implements DatabaseHandler {

    private static final Logger LOGGER = Logger.getLogger(DatabaseHandlerImpl.class.getName());

    @Override
    public DataBase buildAndAnalyzeDatabase(DBType dbType, DataSource dataSource, int poolSize, Set<String> tables) throws Exception {
        // A case-insensitive set, so a request for orders matches a table ORDERS; the name kept is
        // the database's own spelling.
        Set<String> wanted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        wanted.addAll(tables);
        List<String> names = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                if (wanted.contains(rs.getString("TABLE_NAME"))) {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
        }
        LOGGER.log(Level.INFO, "Analysing {0} tables of {1}", new Object[] {names.size(), dbType});
        // A pool size of zero or less still gets one thread.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, poolSize));
        try {
            List<Future<Table>> futures = new ArrayList<>();
            for (String name : names) {
                futures.add(pool.submit(() -> {
                    // Each task opens and closes its own connection, so tables are read in
                    // parallel without sharing one.
                    try (Connection connection = dataSource.getConnection()) {
                        return readTable(connection, name);
                    }
                }));
            }
            List<Table> result = new ArrayList<>();
            for (Future<Table> future : futures) {
                // get waits in submit order and rethrows a task failure as an ExecutionException,
                // which ends the build.
                result.add(future.get());
            }
            return new DataBase(result);
        } finally {
            // shutdownNow interrupts any tasks still running after a failure.
            pool.shutdownNow();
        }
    }

    private Table readTable(Connection connection, String table) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        String catalog = connection.getCatalog(), schema = connection.getSchema();
        List<Column> columns = new ArrayList<>();
        // The table name is a pattern here, so rows of other tables that it matches are skipped.
        try (ResultSet rs = md.getColumns(catalog, schema, table, "%")) {
            while (rs.next()) {
                if (table.equals(rs.getString("TABLE_NAME"))) {
                    String def = rs.getString("COLUMN_DEF");
                    // A default given as the text NULL becomes a null default. Only columnNullable
                    // counts as nullable, so unknown nullability is stored as not nullable.
                    // IS_AUTOINCREMENT is reduced to YES or NO, and anything but yes, in any case,
                    // gives NO.
                    columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
                            "NULL".equals(def) ? null : def, rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable,
                            Map.of(Column.MetaDataLabel.IS_AUTOINCREMENT, "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")) ? "YES" : "NO")));
                }
            }
        }
        PrimaryKey pk = null;
        try (ResultSet rs = md.getPrimaryKeys(catalog, schema, table)) {
            // Sorted by KEY_SEQ, so rows for b with 2 and a with 1 give key columns [a, b].
            Map<Integer, String> pkColumns = new TreeMap<>();
            String pkName = null;
            while (rs.next()) {
                // The PK_NAME of the last row read is kept.
                pkName = rs.getString("PK_NAME");
                pkColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
            // With no rows, the table has no primary key.
            if (!pkColumns.isEmpty()) {
                pk = new PrimaryKey(pkName, new ArrayList<>(pkColumns.values()));
            }
        }
        // JDBC returns the rows of a foreign key in KEY_SEQ order and those of an index in
        // ORDINAL_POSITION order.
        Map<String, ForeignKey> fks = new LinkedHashMap<>();
        try (ResultSet rs = md.getImportedKeys(catalog, schema, table)) {
            while (rs.next()) {
                String parent = rs.getString("PKTABLE_NAME"), constraint = FKConstraintUtil.constraint(rs.getInt("DELETE_RULE"));
                // Rows are grouped by FK_NAME. The first row of a key fixes its parent table and
                // delete constraint; later rows only add column pairs.
                ForeignKey fk = fks.computeIfAbsent(rs.getString("FK_NAME"), name -> new ForeignKey(name, table, parent, constraint, new ArrayList<>()));
                fk.fkColumns().add(new ForeignKey.ForeignKeyColumn(rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")));
            }
        }
        Map<String, List<String>> indexColumns = new LinkedHashMap<>();
        Set<String> unique = new TreeSet<>();
        // unique=false asks for every index, and approximate=true lets the driver return
        // approximate values.
        try (ResultSet rs = md.getIndexInfo(catalog, schema, table, false, true)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                // Rows with no index name, and table statistic rows, are skipped.
                if (name != null && rs.getShort("TYPE") != DatabaseMetaData.tableIndexStatistic) {
                    if (!rs.getBoolean("NON_UNIQUE")) {
                        unique.add(name);
                    }
                    indexColumns.computeIfAbsent(name, n -> new ArrayList<>()).add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        List<Index> indexes = new ArrayList<>();
        List<UniqueKey> uniqueKeys = new ArrayList<>();
        String pkName = pk != null ? pk.name() : null;
        // Non-unique indexes become Index entries and unique ones become UniqueKey entries, except
        // the one named like the primary key. Example: with key pk_t, the unique indexes pk_t and
        // uq_email give only uq_email.
        indexColumns.forEach((name, cols) -> {
            if (!unique.contains(name)) {
                indexes.add(new Index(name, cols));
            } else if (!name.equals(pkName)) {
                uniqueKeys.add(new UniqueKey(name, cols));
            }
        });
        return new Table(table, columns, pk, new ArrayList<>(fks.values()), indexes, uniqueKeys);
    }
}
