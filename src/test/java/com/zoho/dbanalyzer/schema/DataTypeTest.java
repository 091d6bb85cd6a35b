/*
 * Runs MetadataComparatorUtil.compareColumns on pairs of one-column definitions that differ only
 * in how their default is written. compare builds both sides from a single data type, and the test
 * expects an empty result whenever the two defaults mean the same value.
 */
package com.zoho.dbanalyzer.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.zoho.database.model.Column;
import com.zoho.dbanalyzer.mickey.compare.schema.MetadataComparatorUtil;
import com.zoho.dbanalyzer.model.DBType;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The database defaults that MetadataComparatorUtil must find equal to the metadata defaults. */
class DataTypeTest {

    /**
     * Returns the printed difference list, where "[]" means no difference. The metadata type
     * string is passed again as two further arguments.
     */
    private static String compare(DBType dbType, String type, Object metadataDefault, String dbTypeName, String dbDefault) {
        Column column = new Column("c", dbTypeName, 0, 0, dbDefault, true, Map.of(Column.MetaDataLabel.IS_AUTOINCREMENT, "NO"));
        return MetadataComparatorUtil.compareColumns(column, new ColumnDefinition("c", type, -1, 0, metadataDefault, true, null), dbType, type, type, false, false, false, null).toString();
    }

    @Test
    void equalDefaultsGiveNoDifference() {
        DBType pg = DBType.POSTGRES;
        // The eight matching pairs must join to eight "[]". For example, MySQL "1.50" must match
        // 1.5, and "0" must match false.
        assertEquals("[][][][][][][][]", compare(pg, "CHAR", null, "varchar", "NULL::character varying") + compare(pg, "BIGINT", -5L, "int8", "'-5'::integer")
                + compare(pg, "DECIMAL", new BigDecimal("1.50"), "numeric", "1.50") + compare(DBType.MYSQL, "DECIMAL", new BigDecimal("1.5"), "DECIMAL UNSIGNED", "1.50")
                + compare(pg, "FLOAT", 1.1f, "float8", "1.1") + compare(pg, "DATE", Date.valueOf("2020-01-02"), "date", "'2020-01-02'::date")
                + compare(pg, "TIMESTAMP", "CURRENT_TIMESTAMP", "timestamp", "CURRENT_TIMESTAMP") + compare(DBType.MYSQL, "BOOLEAN", false, "BOOLEAN", "0"));
        // 5 against "(6)" must give exactly one difference, and its destination must read 6,
        // without the parentheses.
        assertEquals("[COLUMN_DEFAULT_VALUE [table=null, module=null, name=c, source=5, destination=6]]", compare(pg, "INTEGER", 5, "int4", "(6)"));
    }
}
