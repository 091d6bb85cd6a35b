/*
 * Streams two result sets of one table and pairs the rows whose normalized keys are equal.
 * compareData first works out the key columns and the compared columns. It then calls Side.read on
 * both sides in turns. When a read finds its key among the other side's pending rows, it compares
 * the pair and writes every earlier pending row on both sides as unmatched. The loop flushes a
 * side once the other side is exhausted, or when both are full, so memory stays bounded. Every
 * diff goes to the comparator's file writer.
 */
package com.zoho.dbanalyzer.data.utils;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.input.TableRule;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Compares the rows of one table read from both sides, matched by the source table's primary
 * key. Both sides come sorted by that key; each side keeps at most inMemoryRowSize unmatched rows.
 * Values are equal when both are null, numbers of any type with the same value, byte arrays with
 * the same content, or otherwise equal objects.
 */
public class DataCompareHandler {
    private final DBComparatorObject comparatorObj;
    private final Side source;
    private final Side destination;
    private final List<TableRule> rules;
    /**
     * Non-key columns to read and compare. compareData fills this before any Side reads, because
     * Side.read copies only keyColumns and these columns from each row.
     */
    private final List<String> comparedColumns = new ArrayList<>();
    /**
     * Key columns in primary key order, spelled as in the column list when it has them, so that
     * row maps and result set lookups use that spelling.
     */
    private final List<String> keyColumns = new ArrayList<>();
    /**
     * Set by compareData and used to tag every diff.
     */
    private String table;

    public DataCompareHandler(DBComparatorObject obj, ResultSetAdapter src, ResultSetAdapter dest, List<TableRule> rules) {
        this.comparatorObj = obj;
        this.source = new Side(src, true);
        this.destination = new Side(dest, false);
        this.rules = rules;
    }

    /**
     * Writes a MISSING_ROW for each row only in the source, an EXTRA_ROW for each row only in the
     * destination and a VALUE_DIFFERENT for each differing value of the columns that no rule skips.
     * Throws when the table has no primary key.
     */
    public void compareData(String table, Collection<String> columns) throws Exception {
        this.table = table;
        List<String> primaryKeys = DatabaseUtil.getPrimaryKeys(table, comparatorObj.getSourceDatabase());
        if (primaryKeys == null) {
            throw new Exception("The table " + table + " has no primary key, so its rows cannot be matched");
        }
        for (String key : primaryKeys) {
            // Example: key ID with columns [id, name] stores id; a key name that is not in the
            // list is kept as given.
            keyColumns.add(columns.stream().filter(key::equalsIgnoreCase).findFirst().orElse(key));
        }
        for (String column : columns) {
            // Columns skipped by a rule are never read, so their values show in neither row diffs
            // nor value diffs.
            if (!keyColumns.contains(column) && (rules == null || rules.stream().noneMatch(rule -> rule.skips(column)))) {
                comparedColumns.add(column);
            }
        }
        // A configured size of zero or less becomes 1, so each side can always hold at least one
        // row.
        int chunk = Math.max(1, comparatorObj.getConfigObj().getInputConf().getData().getInMemoryRowSize());
        while (!source.done || !destination.done) {
            // The non-short-circuit | makes both sides read in every round, even when the first
            // read succeeds.
            boolean read = source.read(destination, chunk) | destination.read(source, chunk);
            // Once the source is exhausted, no later row can match a pending destination row, so
            // all of them become EXTRA_ROW diffs; the same holds the other way round below.
            if (source.done) {
                destination.flush();
            }
            if (destination.done) {
                source.flush();
            }
            // Both sides hold a full chunk without a match: the side behind in key order holds
            // only rows that the other side can no longer have.
            if (!read && !source.done && !destination.done) {
                (compareKeys(source.lastKey, destination.lastKey) <= 0 ? source : destination).flush();
            }
        }
    }

    /**
     * Values are compared after normalize, so 10 and 10.00 match, while the diff reports the raw
     * values; the source row supplies the key.
     */
    private void compareRows(Map<String, Object> srcRow, Map<String, Object> destRow) {
        for (String column : comparedColumns) {
            if (!Objects.equals(normalize(srcRow.get(column)), normalize(destRow.get(column)))) {
                write(new DataDiff(table, column, DataDiffType.VALUE_DIFFERENT, primaryKey(srcRow), srcRow.get(column), destRow.get(column)));
            }
        }
    }

    /**
     * One key column gives the bare value and several give a list in key order, e.g. [7, "a"]; the
     * values are raw, not normalized.
     */
    private Object primaryKey(Map<String, Object> row) {
        List<Object> values = new ArrayList<>();
        keyColumns.forEach(column -> values.add(row.get(column)));
        return values.size() == 1 ? values.get(0) : values;
    }

    private void write(DataDiff diff) {
        comparatorObj.getDbFileWriter().writeDiffToFile(diff);
    }

    /** Numbers become BigDecimals without trailing zeros and byte arrays buffers, so that equal values are equal objects. */
    private static Object normalize(Object value) {
        if (value instanceof Number) {
            // Example: 10 and 10.00 both become 1E+1 with scale -1, so BigDecimal.equals, which
            // checks scale, sees them as equal. A value whose text is not a decimal, such as NaN,
            // is returned as it is.
            try {
                return new BigDecimal(value.toString()).stripTrailingZeros();
            } catch (NumberFormatException e) {
                return value;
            }
        }
        // ByteBuffer equality compares the remaining content, whereas arrays compare by identity.
        return value instanceof byte[] ? ByteBuffer.wrap((byte[]) value) : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareKeys(List<Object> first, List<Object> second) {
        for (int i = 0; i < first.size(); i++) {
            Object a = first.get(i), b = second.get(i);
            int result;
            if (a == null || b == null) {
                result = a == null ? (b == null ? 0 : -1) : 1;
            } else if (a instanceof Comparable && a.getClass() == b.getClass()) {
                result = ((Comparable) a).compareTo(b);
            } else {
                result = a.toString().compareTo(b.toString());
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /** One side's result set and its unmatched rows in read (key) order. */
    private final class Side {
        private final ResultSetAdapter rows;
        private final boolean isSource;
        /**
         * Keyed by the normalized key list, so List.equals can find a match across numeric types.
         * Insertion order is key order, because rows arrive sorted.
         */
        private final Map<List<Object>, Map<String, Object>> pending = new LinkedHashMap<>();
        /**
         * Set once next() returns false; from then on this side never reads again.
         */
        private boolean done;
        /**
         * Key of the latest row read; compareData uses it to choose which side to flush.
         */
        private List<Object> lastKey;

        private Side(ResultSetAdapter rows, boolean isSource) {
            this.rows = rows;
            this.isSource = isSource;
        }

        /**
         * Reads rows until this side holds a chunk of unmatched rows. A row matching a row of the
         * other side is compared; the unmatched rows before the match on both sides are written.
         */
        private boolean read(Side other, int chunk) throws Exception {
            if (done || pending.size() >= chunk) {
                return false;
            }
            // Reads at most the free room and counts matched rows too, so one call reads no more
            // than chunk rows. Example: with chunk 100 and 40 pending, it reads up to 60 rows.
            for (int count = chunk - pending.size(); count > 0; count--) {
                if (!rows.next()) {
                    done = true;
                    break;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String column : keyColumns) {
                    row.put(column, rows.getValue(column));
                }
                for (String column : comparedColumns) {
                    row.put(column, rows.getValue(column));
                }
                List<Object> key = new ArrayList<>();
                keyColumns.forEach(column -> key.add(normalize(row.get(column))));
                lastKey = key;
                if (other.pending.containsKey(key)) {
                    // The other side's pending keys before the match are smaller, and this side
                    // has passed them, so they can never match. Each is removed and written as
                    // unmatched for the other side, up to and including the matching entry.
                    Iterator<Map.Entry<List<Object>, Map<String, Object>>> it = other.pending.entrySet().iterator();
                    for (Map.Entry<List<Object>, Map<String, Object>> entry = it.next(); ; entry = it.next()) {
                        it.remove();
                        if (entry.getKey().equals(key)) {
                            // The source row is always passed first, whichever side read it.
                            compareRows(isSource ? row : entry.getValue(), isSource ? entry.getValue() : row);
                            break;
                        }
                        other.unmatched(entry.getValue());
                    }
                    // This side's own pending keys are smaller than a key the other side has
                    // already reached, so they are written as unmatched too.
                    flush();
                } else {
                    pending.put(key, row);
                }
            }
            // Returns true whenever the call tried to read, even if the result set turned out to
            // be at its end.
            return true;
        }

        /**
         * Writes every pending row as unmatched, in key order, and then empties the buffer.
         */
        private void flush() {
            pending.values().forEach(this::unmatched);
            pending.clear();
        }

        private void unmatched(Map<String, Object> row) {
            // A source-only row becomes a MISSING_ROW with the row as its source value; a
            // destination-only row becomes an EXTRA_ROW with the row as its destination value.
            write(new DataDiff(table, null, isSource ? DataDiffType.MISSING_ROW : DataDiffType.EXTRA_ROW, primaryKey(row), isSource ? row : null, isSource ? null : row));
        }
    }
}
