/*
 * Diffs arrive through writeDiffToFile from any thread and are held in synchronized lists; data
 * values are masked on arrival when masking is on. The addPending methods copy a list and flatten
 * each diff to an ordered map of plain values. They then render it as a full listing, per-type
 * counts or per-table counts, in text or JSON; schema diffs in sql format become a script instead.
 * Each file goes to the diff directory, and a count summary goes to the progress notifier.
 */
package com.zoho.dbanalyzer.io;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Collects the diffs of a run (from any thread) and writes them to the diff files by the file
 * mode (full, summary, table, sql) and extension (text, json) of the config.
 */
public class DiffWriter {
    private static final Logger LOGGER = Logger.getLogger(DiffWriter.class.getName());
    protected final FileOutputProperties properties;
    protected final DBAnalyzerConfig config;
    /**
     * Protected so that subclasses can read it; any iteration over it must hold the list's lock.
     */
    protected final List<SchemaDiff> schemaDiffs = Collections.synchronizedList(new ArrayList<>());
    private final List<DataDiff> dataDiffs = Collections.synchronizedList(new ArrayList<>());

    public DiffWriter(FileOutputProperties properties, DBAnalyzerConfig config) {
        this.properties = properties;
        this.config = config;
    }

    /**
     * A null diff is ignored.
     */
    public void writeDiffToFile(SchemaDiff diff) {
        if (diff != null) {
            schemaDiffs.add(diff);
        }
    }

    /**
     * Keeps the diff with its values masked when PII masking is on; a row value (a map) is
     * masked column by column.
     */
    public void writeDiffToFile(DataDiff diff) {
        if (diff == null) {
            return;
        }
        // Masking needs both the flag and a handler.
        if (properties.isMaskPIIData() && properties.getPiiHandler() != null) {
            // Only the source and destination values are masked; the primary key is kept as it is.
            diff = new DataDiff(diff.getTableName(), diff.getColumnName(), diff.getDiffType(), diff.getPrimaryKey(),
                    mask(diff.getTableName(), diff.getColumnName(), diff.getSource()), mask(diff.getTableName(), diff.getColumnName(), diff.getDestination()));
        }
        dataDiffs.add(diff);
    }

    private Object mask(String table, String column, Object value) {
        // In a row map, each value is masked with its key used as the column name. Example: a
        // MISSING_ROW has no column, but each of its row values is masked by its own column.
        if (value instanceof Map) {
            Map<String, Object> masked = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, data) -> masked.put(String.valueOf(key), mask(table, String.valueOf(key), data)));
            return masked;
        }
        // Outside a row, a value with no column is returned unmasked.
        if (column == null) {
            return value;
        }
        try {
            return properties.getPiiHandler().maskData(table, column, value);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to mask the value of " + table + "." + column, e);
            return value;
        }
    }

    public void addPendingSchemaDiffsToFile() throws IOException {
        List<SchemaDiff> collected = snapshot(schemaDiffs);
        List<Map<String, Object>> diffs = collected.stream().map(diff -> fields(diff.getDiffType().name(), "table", diff.getTableName(),
                "module", diff.getModuleName(), "name", diff.getName(), "source", diff.getSource(), "destination", diff.getDestination())).collect(Collectors.toList());
        File file;
        // Only schema diffs get a script; in sql format, data diffs fall to the full listing in
        // write.
        if (config.getFileWriterFormat().equals("sql")) {
            file = write(properties.getScriptFileName() + ".sql", collected.stream().map(diff -> sql(diff) + "\n").collect(Collectors.joining()));
        } else {
            file = write(properties.getSchemaDiffFileName(), diffs);
        }
        printSummary("Schema", diffs, file);
    }

    public void addPendingDataDiffsToFile() throws IOException {
        List<Map<String, Object>> diffs = snapshot(dataDiffs).stream().map(diff -> fields(diff.getDiffType().name(), "table", diff.getTableName(),
                "column", diff.getColumnName(), "primaryKey", diff.getPrimaryKey(), "source", diff.getSource(), "destination", diff.getDestination())).collect(Collectors.toList());
        printSummary("Data", diffs, write(properties.getDataDiffFileName(), diffs));
    }

    private static <T> List<T> snapshot(List<T> diffs) {
        // Iterating a synchronized list needs its lock; the copy lets other threads go on adding
        // while the file is written.
        synchronized (diffs) {
            return new ArrayList<>(diffs);
        }
    }

    /** The diff type under "type", then the named values as plain (printable, serializable) values. */
    private static Map<String, Object> fields(String type, Object... namesAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("type", type);
        // Names and values alternate, so the array must have even length. The type comes first, so
        // the text listing can skip it.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put((String) namesAndValues[i], plain(namesAndValues[i + 1]));
        }
        return fields;
    }

    private static Object plain(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof byte[]) {
            // HexFormat.of uses lower case, so bytes 0A FF give "0x0aff".
            return "0x" + HexFormat.of().formatHex((byte[]) value);
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, data) -> map.put(String.valueOf(key), plain(data)));
            return map;
        }
        if (value instanceof Collection) {
            // Collections become lists of plain values; other objects, such as timestamps, become
            // their text.
            return ((Collection<?>) value).stream().map(DiffWriter::plain).collect(Collectors.toList());
        }
        return value.toString();
    }

    /** Writes the diffs in the file mode (full, summary, table) as text or JSON; returns the file. */
    private File write(String fileName, List<Map<String, Object>> diffs) throws IOException {
        boolean json = config.getFileExtension().equals("json");
        Object content;
        // summary counts diffs per type, table counts per table and type, and any other format,
        // full or sql, lists every diff.
        switch (config.getFileWriterFormat()) {
            case "summary":
                content = countBy(diffs, "type");
                break;
            case "table":
                Map<String, Map<String, Integer>> perTable = new TreeMap<>();
                diffs.stream().collect(Collectors.groupingBy(diff -> String.valueOf(diff.get("table")), TreeMap::new, Collectors.toList()))
                        .forEach((table, tableDiffs) -> perTable.put(table, countBy(tableDiffs, "type")));
                content = perTable;
                break;
            default:
                List<Map<String, Object>> sorted = new ArrayList<>(diffs);
                // List.sort is stable, so within one type the diffs keep their collected order.
                sorted.sort((first, second) -> ((String) first.get("type")).compareTo((String) second.get("type")));
                content = sorted;
        }
        if (json) {
            return write(fileName + ".json", new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(content));
        }
        StringBuilder text = new StringBuilder();
        // A list prints a header line whenever the type changes, then one indented line per diff
        // with its fields after type. A count map prints lines such as "EXTRA_ROW :: 2", or "t1 ::
        // {EXTRA_ROW=2}" per table.
        if (content instanceof List) {
            String type = null;
            for (Map<?, ?> diff : (List<Map<?, ?>>) content) {
                if (!diff.get("type").equals(type)) {
                    type = (String) diff.get("type");
                    text.append(type).append('\n');
                }
                text.append("    ").append(diff.entrySet().stream().skip(1).map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(", "))).append('\n');
            }
        } else {
            ((Map<?, ?>) content).forEach((key, value) -> text.append(key).append(" :: ").append(value).append('\n'));
        }
        return write(fileName + ".txt", text.toString());
    }

    private File write(String fileName, String content) throws IOException {
        File dir = new File(properties.getDiffDir());
        // Creates any missing parent directories; writeString replaces an existing file.
        Files.createDirectories(dir.toPath());
        File file = new File(dir, fileName);
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        return file;
    }

    private static Map<String, Integer> countBy(List<Map<String, Object>> diffs, String field) {
        Map<String, Integer> counts = new TreeMap<>();
        diffs.forEach(diff -> counts.merge(String.valueOf(diff.get(field)), 1, Integer::sum));
        return counts;
    }

    private void printSummary(String kind, List<Map<String, Object>> diffs, File file) {
        // The total is followed by one line per type, in name order.
        StringBuilder summary = new StringBuilder(kind + " differences :: " + diffs.size() + ", written to " + file.getPath());
        countBy(diffs, "type").forEach((type, count) -> summary.append("\n    ").append(type).append(" :: ").append(count));
        config.getProgressNotifier().printMessage(ProgressNotifierMode.SUMMARY, summary.toString());
    }

    /**
     * The PostgreSQL statement that makes the database match the source, or a comment line when
     * the diff does not carry what a statement needs.
     */
    private static String sql(SchemaDiff diff) {
        String table = diff.getTableName(), name = diff.getName(), source = diff.getSource();
        // Example: MISSING_INDEXKEY idx_a on table t with source a, b gives CREATE INDEX idx_a ON
        // t (a, b).
        String statement = switch (diff.getDiffType()) {
            case EXTRA_TABLE -> "DROP TABLE " + table;
            case EXTRA_COLUMN -> "ALTER TABLE " + table + " DROP COLUMN " + name;
            case EXTRA_INDEXKEY -> "DROP INDEX " + name;
            case EXTRA_UNIQUEKEY -> "ALTER TABLE " + table + " DROP CONSTRAINT " + name;
            case MISSING_INDEXKEY -> source == null ? null : "CREATE INDEX " + name + " ON " + table + " (" + source + ")";
            case MISSING_UNIQUEKEY -> source == null ? null : "ALTER TABLE " + table + " ADD CONSTRAINT " + name + " UNIQUE (" + source + ")";
            // A source of true means the source column is nullable, so the statement drops NOT
            // NULL; any other text sets it.
            case COLUMN_NULLABLE -> source == null ? null : "ALTER TABLE " + table + " ALTER COLUMN " + name + (source.equalsIgnoreCase("true") ? " DROP NOT NULL" : " SET NOT NULL");
            case COLUMN_DATA_TYPE -> source == null ? null : "ALTER TABLE " + table + " ALTER COLUMN " + name + " TYPE " + source;
            default -> null;
        };
        // Other types, and diffs without a source, become a comment line with the type, table,
        // name and both values.
        return statement != null ? statement + ";" : "-- " + diff.getDiffType() + " " + table + " " + name + " " + source + " " + diff.getDestination();
    }
}
