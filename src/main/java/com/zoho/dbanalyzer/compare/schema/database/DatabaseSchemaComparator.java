/*
 * Compares the source and destination schemas table by table and sends every difference to the
 * run's diff writer. compareSchemas walks the table set, and compareTable finds the table on each
 * side. It compares the union of their column names, then the primary key, foreign keys, indexes
 * and unique keys, each key kind only when the inherited compare check on the table's rules
 * passes. Names are matched ignoring case throughout. A failure on one table is logged and
 * recorded as a skipped comparison so the other tables still run, and each table advances the
 * progress notifier.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import com.zoho.database.model.Column;
import com.zoho.database.model.DataBase;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Index;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;
import com.zoho.database.model.UniqueKey;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.progress.ProgressNotifier;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;
import com.zoho.dbanalyzer.schema.DataType;
import com.zoho.dbanalyzer.schema.DiffGenerator;
import com.zoho.dbanalyzer.schema.SchemaComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Compares the tables of the source database with those of the destination database. Values are
 * given source first, column lists comma-joined, as MetadataComparatorUtil gives them.
 */
public class DatabaseSchemaComparator extends DiffGenerator implements SchemaComparator {

    private static final Logger LOGGER = Logger.getLogger(DatabaseSchemaComparator.class.getName());
    private final DBComparatorObject obj;
    /**
     * Maps a lower-case table name to the columns to compare. When the map is null or has no entry
     * for a table, every column of that table is compared.
     */
    private final Map<String, Set<String>> tableVsColumns;
    /**
     * Maps a lower-case table name to its rules. A null map means no rules are found for any
     * table.
     */
    private final Map<String, List<TableRule>> rules;
    private final Set<String> schemaTables;

    public DatabaseSchemaComparator(DBComparatorObject obj, Map<String, Set<String>> tableVsColumns, Map<String, List<TableRule>> rules, Set<String> schemaTables) {
        this.obj = obj;
        this.tableVsColumns = tableVsColumns;
        this.rules = rules;
        this.schemaTables = schemaTables;
    }

    @Override
    public void compareSchemas() {
        ProgressNotifier notifier = obj.getConfigObj().getProgressNotifier();
        for (String table : schemaTables) {
            try {
                compareTable(table);
            } catch (Exception | Error e) {
                LOGGER.log(Level.SEVERE, "Error during schema comparison for table :: " + table, e);
                add(table, new SchemaDiff(table, SchemaDiffType.TABLE_COMPARISON_SKIPPED, "", ""));
            }
            // Progress is updated whether the table was compared or skipped, so each table counts
            // once toward the total.
            if (notifier != null) {
                notifier.printMessage(ProgressNotifierMode.VERBOSE, "Schema Comparison completed for table " + table);
                notifier.updateProgress(table);
            }
        }
    }

    private void compareTable(String tableName) {
        Table src = table(obj.getSourceDatabase(), tableName), dest = table(obj.getDestinationDatabase(), tableName);
        // A table on neither side adds nothing. A table found only in the destination is extra and
        // one found only in the source is missing, with true and false recorded as the values.
        if (src == null || dest == null) {
            if (src != null || dest != null) {
                add(tableName, diff(src == null ? SchemaDiffType.EXTRA_TABLE : SchemaDiffType.MISSING_TABLE, tableName, src != null, dest != null));
            }
            return;
        }
        // Diffs are labelled with the source's own spelling of the name, while the lower-cased
        // name keys the column and rule lookups.
        String table = src.name();
        String key = tableName.toLowerCase(Locale.ENGLISH);
        Set<String> columns = tableVsColumns != null ? tableVsColumns.get(key) : null;
        List<TableRule> tableRules = rules != null ? rules.get(key) : null;
        // Columns come from both sides, each once ignoring case. With a column filter, only the
        // named columns are compared. A column absent on one side still reaches compareColumn, as
        // null.
        for (String name : names(src.columnNames(), dest.columnNames(), n -> n)) {
            if (columns == null || columns.stream().anyMatch(name::equalsIgnoreCase)) {
                // A column counts as a key column if either side's primary key holds it.
                compareColumn(table, name, src.column(name).orElse(null), dest.column(name).orElse(null), isPkColumn(src, name) || isPkColumn(dest, name));
            }
        }
        if (compare(tableRules, "primarykey")) {
            String srcPk = join(src.primaryKey().map(PrimaryKey::pkColumnNames).orElse(null)), destPk = join(dest.primaryKey().map(PrimaryKey::pkColumnNames).orElse(null));
            // The keys match when both are null, or when their comma-joined names match ignoring
            // case. So ID,NAME against id,name is no difference, but NAME,ID against ID,NAME is.
            if (srcPk == null ? destPk != null : !srcPk.equalsIgnoreCase(destPk)) {
                // Example: no source key and a destination key on ID gives EXTRA_PRIMARYKEY, with
                // the values null and ID.
                SchemaDiffType type = srcPk == null ? SchemaDiffType.EXTRA_PRIMARYKEY : destPk == null ? SchemaDiffType.MISSING_PRIMARYKEY : SchemaDiffType.PRIMARY_KEY_COLUMNS;
                // The diff is named after the source key if there is one, else the destination
                // key, else the table.
                add(table, diff(type, src.primaryKey().or(dest::primaryKey).map(PrimaryKey::name).orElse(table), srcPk, destPk));
            }
        }
        if (compare(tableRules, "foreignkey")) {
            // Foreign keys are matched by name, and the extra or missing value is their
            // comma-joined local columns. Keys found on both sides go through compareForeignKey.
            compareAll(table, src.foreignKeys(), dest.foreignKeys(), ForeignKey::name, fk -> columns(fk, ForeignKey.ForeignKeyColumn::columnName),
                    SchemaDiffType.MISSING_FOREIGNKEY, SchemaDiffType.EXTRA_FOREIGNKEY, this::compareForeignKey);
        }
        if (compare(tableRules, "index")) {
            // Indexes, and the unique keys below, differ only when their joined column lists
            // differ ignoring case.
            compareAll(table, src.indexes(), dest.indexes(), Index::name, index -> join(index.indexColumnNames()),
                    SchemaDiffType.MISSING_INDEXKEY, SchemaDiffType.EXTRA_INDEXKEY, (s, d) -> columnsDiff(SchemaDiffType.INDEX_COLUMNS, s.name(), s.indexColumnNames(), d.indexColumnNames()));
        }
        if (compare(tableRules, "uniquekey")) {
            compareAll(table, src.uniqueKeys(), dest.uniqueKeys(), UniqueKey::name, uk -> join(uk.ukColumnNames()),
                    SchemaDiffType.MISSING_UNIQUEKEY, SchemaDiffType.EXTRA_UNIQUEKEY, (s, d) -> columnsDiff(SchemaDiffType.UK_COLUMNS, s.name(), s.ukColumnNames(), d.ukColumnNames()));
        }
    }

    /**
     * As MetadataComparatorUtil does, the default value and nullability of a primary key column
     * (on either side) are not compared.
     */
    private void compareColumn(String table, String name, Column src, Column dest, boolean isPkColumn) {
        // A column on one side only is recorded with true and false as the values, and nothing
        // else is compared for it.
        if (src == null || dest == null) {
            add(table, diff(src == null ? SchemaDiffType.EXTRA_COLUMN : SchemaDiffType.MISSING_COLUMN, name, src != null, dest != null));
            return;
        }
        // Types are compared ignoring case, so varchar and VARCHAR match.
        if (!src.type().equalsIgnoreCase(dest.type())) {
            add(table, diff(SchemaDiffType.COLUMN_DATA_TYPE, name, src.type(), dest.type()));
        } else {
            // Size and precision follow from the type, so they are compared only for the same type.
            if (src.maxSize() != dest.maxSize()) {
                add(table, diff(SchemaDiffType.COLUMN_MAX_SIZE, name, src.maxSize(), dest.maxSize()));
            }
            if (src.precision() != dest.precision()) {
                add(table, diff(SchemaDiffType.COLUMN_PRECISION, name, src.precision(), dest.precision()));
            }
        }
        if (isPkColumn) {
            return;
        }
        // Each side's default is read with the transformer for that side's database type, and the
        // results are then compared with Objects.equals, so two null defaults count as equal.
        Object srcDefault = defaultValue(src, obj.getSourceDBType()), destDefault = defaultValue(dest, obj.getDestDBType());
        if (!Objects.equals(srcDefault, destDefault)) {
            add(table, diff(SchemaDiffType.COLUMN_DEFAULT_VALUE, name, srcDefault, destDefault));
        }
        if (src.isNullable() != dest.isNullable()) {
            add(table, diff(SchemaDiffType.COLUMN_NULLABLE, name, src.isNullable(), dest.isNullable()));
        }
    }

    private static Object defaultValue(Column column, DBType dbType) {
        DataType.DefaultValueTransformer transformer = DataType.getInstance(dbType);
        // The type is upper-cased with the English locale, so the result does not depend on the
        // machine's default locale.
        String type = column.type().toUpperCase(Locale.ENGLISH);
        return transformer.getDefaultValue(type, transformer.getDefaultValueFromMetaDataString(column.defaultValue(), type));
    }

    private List<SchemaDiff> compareForeignKey(ForeignKey src, ForeignKey dest) {
        List<SchemaDiff> diffs = new ArrayList<>();
        // Each check below adds its own diff, so one foreign key can give up to four differences,
        // all named after the source key.
        if (!src.constraint().equalsIgnoreCase(dest.constraint())) {
            diffs.add(diff(SchemaDiffType.FK_DELETE_RULE, src.name(), src.constraint(), dest.constraint()));
        }
        // Local and referenced columns are joined in their stored order, so the same columns in
        // another order count as a difference.
        String srcLocal = columns(src, ForeignKey.ForeignKeyColumn::columnName), destLocal = columns(dest, ForeignKey.ForeignKeyColumn::columnName);
        if (!srcLocal.equalsIgnoreCase(destLocal)) {
            diffs.add(diff(SchemaDiffType.FK_LOCAL_COLUMNS_DIFFER, src.name(), srcLocal, destLocal));
        }
        String srcRef = columns(src, ForeignKey.ForeignKeyColumn::parentColumnName), destRef = columns(dest, ForeignKey.ForeignKeyColumn::parentColumnName);
        if (!srcRef.equalsIgnoreCase(destRef)) {
            diffs.add(diff(SchemaDiffType.FK_REFERENCE_COLUMNS_DIFFER, src.name(), srcRef, destRef));
        }
        if (!src.parentTableName().equalsIgnoreCase(dest.parentTableName())) {
            diffs.add(diff(SchemaDiffType.FK_PARENT_TABLE, src.name(), src.parentTableName(), dest.parentTableName()));
        }
        return diffs;
    }

    private static List<SchemaDiff> columnsDiff(SchemaDiffType type, String name, List<String> src, List<String> dest) {
        // Gives at most one diff, which carries both joined lists.
        return join(src).equalsIgnoreCase(join(dest)) ? Collections.emptyList() : List.of(diff(type, name, join(src), join(dest)));
    }

    /**
     * Matches the keys of both tables by name: a key only in the source is missing, one only in
     * the destination is extra (its columns as the value), and keys on both sides go to compare.
     */
    private <T> void compareAll(String table, List<T> srcKeys, List<T> destKeys, Function<T, String> nameOf, Function<T, String> columnsOf,
            SchemaDiffType missing, SchemaDiffType extra, BiFunction<T, T, List<SchemaDiff>> compare) {
        for (String name : names(srcKeys, destKeys, nameOf)) {
            T src = find(srcKeys, nameOf, name), dest = find(destKeys, nameOf, name);
            if (src == null || dest == null) {
                // The extra or missing diff carries the columns of whichever side has the key, and
                // null for the other side.
                add(table, diff(src == null ? extra : missing, name, src != null ? columnsOf.apply(src) : null, dest != null ? columnsOf.apply(dest) : null));
            } else {
                compare.apply(src, dest).forEach(diff -> add(table, diff));
            }
        }
    }

    /** The names of both sides, each once ignoring case. */
    private static <T> Set<String> names(List<T> src, List<T> dest, Function<T, String> nameOf) {
        // When the two sides spell a name differently, the set keeps the first one added, which is
        // the source spelling.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        src.forEach(item -> names.add(nameOf.apply(item)));
        dest.forEach(item -> names.add(nameOf.apply(item)));
        return names;
    }

    private static <T> T find(List<T> keys, Function<T, String> nameOf, String name) {
        // Returns the first key whose name matches ignoring case, or null when this side has no
        // such key.
        return keys.stream().filter(key -> nameOf.apply(key).equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static String columns(ForeignKey fk, Function<ForeignKey.ForeignKeyColumn, String> column) {
        return fk.fkColumns().stream().map(column).collect(Collectors.joining(","));
    }

    private static boolean isPkColumn(Table table, String column) {
        return table.primaryKey().map(pk -> pk.pkColumnNames().stream().anyMatch(column::equalsIgnoreCase)).orElse(false);
    }

    private static Table table(DataBase database, String name) {
        // A null database and an absent table both give null, which compareTable treats as the
        // table missing on that side.
        return database != null ? database.table(name).orElse(null) : null;
    }

    private static String join(List<String> columns) {
        return columns != null ? String.join(",", columns) : null;
    }

    private static SchemaDiff diff(SchemaDiffType type, String name, Object src, Object dest) {
        // Values are turned into text here, so booleans, sizes and names all reach SchemaDiff as
        // strings; null stays null.
        return new SchemaDiff(name, type, src != null ? src.toString() : null, dest != null ? dest.toString() : null);
    }

    private void add(String table, SchemaDiff diff) {
        // Every diff goes to the run's diff writer under the given table name, with an empty
        // string as the last argument.
        addDiff(diff, obj.getDbFileWriter(), table, "");
    }
}
