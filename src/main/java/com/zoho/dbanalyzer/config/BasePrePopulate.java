/*
 * Works out which tables, columns and rules a run compares. It reads each database's table list
 * through JDBC metadata and narrows that list by the input conf. Subclasses fill the four include
 * sets through processSourceTables and processDestinationTables, and only the source schema set
 * also gets the metadata tables. Table names are kept in case-insensitive sets. When the conf's
 * common table list is not empty, it replaces the separate schema and data lists. The class also
 * checks that each database can be reached, loads the PII handler class and picks the diff writer.
 */
package com.zoho.dbanalyzer.config;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.exception.InputInvalidException;
import com.zoho.dbanalyzer.io.DiffStore;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.io.FileOutputProperties;
import com.zoho.dbanalyzer.io.PIIHandler;
import com.zoho.dbanalyzer.model.input.InputConf;
import com.zoho.dbanalyzer.model.input.TableRule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.sql.DataSource;

/**
 * Finds the tables, columns and rules of a run from the databases and the input conf.
 */
public abstract class BasePrePopulate {
    /**
     * The four include sets are filled by the process methods and stay null until those run.
     */
    protected Set<String> sourceSchemaTablesToInclude;
    protected Set<String> destinationSchemaTablesToInclude;
    protected Set<String> sourceDataTablesToInclude;
    protected Set<String> destinationDataTablesToInclude;

    protected void checkIfConnectionCanBeEstablished(DataSource dataSource, boolean isSource) {
        // Opening a connection and reading its metadata is the whole test. Any SQLException
        // becomes an input error that names the side.
        try (Connection connection = dataSource.getConnection()) {
            connection.getMetaData();
        } catch (SQLException e) {
            throw new InputInvalidException("Unable to connect to the " + (isSource ? "source" : "destination") + " database :: " + e.getMessage(), e);
        }
    }

    /**
     * The database's tables with the metadata's, narrowed to the input conf's tables when it names any.
     */
    protected Set<String> getTablesToInitializeDB(DBAnalyzerConfig config, Set<String> metadataTables, Connection connection) throws SQLException {
        // Here the common, schema and data lists are all merged, unlike tableInputs, which uses
        // only one of them.
        Set<String> confTables = newSet(config.getInputConf().getCommon().getTables());
        confTables.addAll(newSet(config.getInputConf().getSchema().getTables()));
        confTables.addAll(newSet(config.getInputConf().getData().getTables()));
        // Example: database tables A, B and C with conf tables B and D give B. D is dropped unless
        // it is one of the metadata tables. An empty conf list keeps every table.
        return narrow(getDatabaseTables(connection, metadataTables), confTables);
    }

    protected void processSourceTables(DataSource dataSource, InputConf inputConf, Set<String> metadataTables) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // Metadata tables are added only to the source schema set. The data sets hold the
            // database's own tables only.
            sourceSchemaTablesToInclude = narrow(getDatabaseTables(connection, metadataTables), schemaTables(inputConf));
            // Each metadata read builds a new set, so narrowing one set leaves the other
            // unchanged.
            sourceDataTablesToInclude = narrow(getDatabaseTables(connection, null), dataTables(inputConf));
        }
    }

    protected void processDestinationTables(DataSource dataSource, InputConf inputConf) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            destinationSchemaTablesToInclude = narrow(getDatabaseTables(connection, null), schemaTables(inputConf));
            destinationDataTablesToInclude = narrow(getDatabaseTables(connection, null), dataTables(inputConf));
        }
    }

    /**
     * Lower-case table (looked up ignoring case) -> the columns the conf names for it. A table without
     * columns is absent: all are compared.
     */
    public Map<String, Set<String>> getColumnsToCompare(InputConf inputConf, boolean isSchema, DataBase sourceDatabase, DataBase destinationDatabase) {
        Map<String, Set<String>> tableVsColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (InputConf.TableInput table : tableInputs(inputConf, isSchema)) {
            // Tables with no column list add nothing. Two conf entries for the same table merge
            // their columns.
            if (table.getColumns() != null && !table.getColumns().isEmpty()) {
                // Keys are lower-cased, and the map ignores case as well, so a lookup with any
                // spelling finds the entry.
                tableVsColumns.computeIfAbsent(table.getName().toLowerCase(Locale.ENGLISH), name -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).addAll(table.getColumns());
            }
        }
        return tableVsColumns;
    }

    /**
     * Lower-case table (looked up ignoring case) -> the schema or data rules that name it.
     */
    public Map<String, List<TableRule>> getRulesToApply(DBComparatorObject comparatorObj, boolean isSchema) {
        InputConf inputConf = comparatorObj.getConfigObj().getInputConf();
        Map<String, List<TableRule>> tableVsRules = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (TableRule rule : isSchema ? inputConf.getSchema().getRules() : inputConf.getData().getRules()) {
            for (String table : rule.getTables()) {
                // A rule that names several tables is listed under each of them. A table named by
                // several rules gets those rules in conf order.
                tableVsRules.computeIfAbsent(table.toLowerCase(Locale.ENGLISH), name -> new ArrayList<>()).add(rule);
            }
        }
        return tableVsRules;
    }

    protected PIIHandler getPIIHandler(DBAnalyzerConfig config) throws Exception {
        // The class name is trimmed, loaded and built through its no-argument constructor. It must
        // be a PIIHandler, or the cast throws.
        return (PIIHandler) Class.forName(config.getInputConf().getData().getPIIHandler().trim()).getDeclaredConstructor().newInstance();
    }

    protected DiffWriter initializeDiffWriter(FileOutputProperties properties, DBAnalyzerConfig config) {
        // Only the serialize file mode keeps diffs in a DiffStore; every other mode writes through
        // a DiffWriter.
        return config.getFileWriterFormat().equals("serialize") ? new DiffStore(properties, config) : new DiffWriter(properties, config);
    }

    private static List<InputConf.TableInput> tableInputs(InputConf inputConf, boolean isSchema) {
        // A non-empty common list is used for both schema and data, and the specific lists are
        // then ignored.
        if (!inputConf.getCommon().getTables().isEmpty()) {
            return inputConf.getCommon().getTables();
        }
        return isSchema ? inputConf.getSchema().getTables() : inputConf.getData().getTables();
    }

    private static Set<String> schemaTables(InputConf inputConf) {
        return newSet(tableInputs(inputConf, true));
    }

    private static Set<String> dataTables(InputConf inputConf) {
        return newSet(tableInputs(inputConf, false));
    }

    private static Set<String> newSet(List<InputConf.TableInput> tables) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        tables.forEach(table -> names.add(table.getName()));
        return names;
    }

    private static Set<String> narrow(Set<String> tables, Set<String> confTables) {
        // An empty conf list means no narrowing. retainAll changes the given set in place, so the
        // result is that same set.
        if (!confTables.isEmpty()) {
            tables.retainAll(confTables);
        }
        return tables;
    }

    /**
     * The tables of the connection's catalog and schema, and the metadata tables when given.
     */
    private static Set<String> getDatabaseTables(Connection connection, Set<String> metadataTables) throws SQLException {
        Set<String> tables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Lists only entries of type TABLE in the connection's current catalog and schema; the
        // pattern "%" takes every name.
        try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%", new String[] { "TABLE" })) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        if (metadataTables != null) {
            tables.addAll(metadataTables);
        }
        return tables;
    }
}
