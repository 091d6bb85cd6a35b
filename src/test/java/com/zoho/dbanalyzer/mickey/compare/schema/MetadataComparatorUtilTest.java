/*
 * Calls the static MetadataComparatorUtil checks directly, each time pairing a database-side model
 * object (Column, PrimaryKey, ForeignKey, Index) with a metadata definition. diffs flattens the
 * returned SchemaDiff list into space-separated "TYPE:source>destination" tokens, so an empty
 * string means no difference. column builds a database column named status that is marked as not
 * auto-increment. The tests show which differences in spelling, case, type and database type must
 * be treated as equal.
 */
package com.zoho.dbanalyzer.mickey.compare.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.zoho.database.model.Column;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Index;
import com.zoho.database.model.PrimaryKey;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MetadataComparatorUtilTest {

    private static Column column(String type, int size, String defaultValue, boolean nullable) {
        // Only the type, size, default and nullability vary; the name, the 0 and the metadata map
        // stay fixed.
        return new Column("status", type, size, 0, defaultValue, nullable, Map.of(Column.MetaDataLabel.IS_AUTOINCREMENT, "NO"));
    }

    private static String diffs(List<SchemaDiff> diffs) {
        // A null source or destination prints as "null" and an empty one as nothing, as in
        // FK_DELETE_RULE:ON-DELETE-CASCADE>.
        return diffs.stream().map(d -> d.getDiffType() + ":" + d.getSource() + ">" + d.getDestination()).collect(Collectors.joining(" "));
    }

    @Test
    void columnsDifferInTypeSizeDefaultAndNullability() {
        // Definition values are written without quotes or casts, so active must equal PostgreSQL's
        // 'active'::character varying.
        ColumnDefinition source = new ColumnDefinition("STATUS", "CHAR", 20, 0, "active", true, null);
        // Same type, size, nullability and default once the cast is removed, so no differences are
        // reported.
        assertEquals("", diffs(MetadataComparatorUtil.compareColumns(column("varchar", 20, "'active'::character varying", true), source, DBType.POSTGRES, "VARCHAR", "varchar", true, false, false, null)));
        // Each property differs, and the differences are reported in the order type, size,
        // default, nullability.
        assertEquals("COLUMN_DATA_TYPE:VARCHAR>int4 COLUMN_MAX_SIZE:20>10 COLUMN_DEFAULT_VALUE:active>inactive COLUMN_NULLABLE:true>false",
                diffs(MetadataComparatorUtil.compareColumns(column("int4", 10, "'inactive'::character varying", false), source, DBType.POSTGRES, "VARCHAR", "int4", true, false, false, null)));
        // Sizes are compared only when comparable; defaults and nullability not for key columns.
        assertEquals("", diffs(MetadataComparatorUtil.compareColumns(column("varchar", 10, null, false), source, DBType.POSTGRES, "VARCHAR", "varchar", false, true, true, null)));
        // A BOOLEAN definition with default Boolean.TRUE and no fixed size.
        ColumnDefinition flag = new ColumnDefinition("ACTIVE", "BOOLEAN", -1, 0, Boolean.TRUE, true, null);
        // PostgreSQL's "true" default matches Boolean.TRUE.
        assertEquals("", diffs(MetadataComparatorUtil.compareColumns(column("bool", 1, "true", true), flag, DBType.POSTGRES, "BOOLEAN", "BOOLEAN", false, false, false, null)));
        // On MySQL a BOOLEAN is a tinyint whose default "0" is read as false, so it differs from
        // true.
        assertEquals("COLUMN_DEFAULT_VALUE:true>false", diffs(MetadataComparatorUtil.compareColumns(column("tinyint", 3, "0", true), flag, DBType.MYSQL, "BOOLEAN", "BOOLEAN", false, false, false, null)));
        ColumnDefinition count = new ColumnDefinition("COUNT", "BIGINT", -1, 0, 5L, true, null);
        // The Long default 5 matches the text "5".
        assertEquals("", diffs(MetadataComparatorUtil.compareColumns(column("int8", 19, "5", true), count, DBType.POSTGRES, "BIGINT", "BIGINT", false, false, false, null)));
        // With no definition, the column exists only in the database, reported as false>true.
        assertEquals("IS_COLUMN_EXISTS:false>true", diffs(MetadataComparatorUtil.compareColumns(column("int8", 19, null, true), null, DBType.POSTGRES, null, null, false, false, false, null)));
    }

    @Test
    void primaryKeysDifferInColumnsAndExistence() {
        PrimaryKeyDefinition source = new PrimaryKeyDefinition("T_PK", List.of("ID"));
        // Names and columns are compared without regard to case, so T_PK matches t_pk.
        assertEquals("", diffs(MetadataComparatorUtil.comparePKColumns(source, new PrimaryKey("t_pk", List.of("id")), DBType.POSTGRES)));
        // The name and the columns are reported separately, with the columns joined by commas.
        assertEquals("PRIMARY_KEY_NAME:T_PK>other PRIMARY_KEY_COLUMNS:ID>id,name",
                diffs(MetadataComparatorUtil.comparePKColumns(source, new PrimaryKey("other", List.of("id", "name")), DBType.POSTGRES)));
        // On MySQL a key named PRIMARY is not reported as a name difference.
        assertEquals("", diffs(MetadataComparatorUtil.comparePKColumns(source, new PrimaryKey("PRIMARY", List.of("ID")), DBType.MYSQL)));
        // A missing database key is reported with the definition's columns as source.
        assertEquals("IS_PK_EXISTS:ID>null", diffs(MetadataComparatorUtil.comparePKColumns(source, null, DBType.POSTGRES)));
    }

    @Test
    void foreignKeysDifferInDeleteRuleAndParent() throws Exception {
        ColumnDefinition local = new ColumnDefinition("DEPT_ID", "BIGINT", -1, 0, null, false, null);
        List<ForeignKeyColumnDefinition> columns = List.of(new ForeignKeyColumnDefinition(local, local));
        List<ForeignKey.ForeignKeyColumn> dstColumns = List.of(new ForeignKey.ForeignKeyColumn("dept_id", "dept_id"));
        // Definitions spell delete rules with hyphens; the database side uses spaces.
        ForeignKeyDefinition cascade = new ForeignKeyDefinition("E_FK", "Department", "ON-DELETE-CASCADE", columns);
        ForeignKeyDefinition restrict = new ForeignKeyDefinition("E_FK", "Department", "ON-DELETE-RESTRICT", columns);
        ForeignKey dstCascade = new ForeignKey("e_fk", "employee", "department", "ON DELETE CASCADE", dstColumns);
        // An empty rule and a different parent table on the database side.
        ForeignKey dstRestrict = new ForeignKey("e_fk", "employee", "project", "", dstColumns);
        // The parent table's case and the rule spelling differ, yet the keys match.
        assertEquals("", diffs(MetadataComparatorUtil.compareTableVsTableDefinitionForeignKey(dstCascade, cascade, DBType.POSTGRES, null, null, null, false)));
        // The empty rule counts as a difference from CASCADE, and project differs from Department.
        assertEquals("FK_DELETE_RULE:ON-DELETE-CASCADE> FK_PARENT_TABLE:Department>project",
                diffs(MetadataComparatorUtil.compareTableVsTableDefinitionForeignKey(dstRestrict, cascade, DBType.POSTGRES, null, null, null, false)));
        // Against RESTRICT the empty rule raises no difference; with an index name and the last
        // flag true, the missing internal index is reported before the parent table.
        assertEquals("FK_INTERNAL_INDEX_EXISTS:DEPT_ID>null FK_PARENT_TABLE:Department>project",
                diffs(MetadataComparatorUtil.compareTableVsTableDefinitionForeignKey(dstRestrict, restrict, DBType.POSTGRES, "e_fk_idx", null, null, true)));
        // A missing database key yields only the existence difference, with the local column as
        // source.
        assertEquals("IS_FK_EXISTS:DEPT_ID>null", diffs(MetadataComparatorUtil.compareTableVsTableDefinitionForeignKey(null, cascade, DBType.POSTGRES, null, null, null, true)));
    }

    @Test
    void indexesDifferInColumnOrderAndExistence() {
        IndexDefinition source = new IndexDefinition("T_IDX", List.of(new IndexColumnDefinition("A"), new IndexColumnDefinition("B")));
        // Matching names and columns in the same order return null rather than a diff.
        assertNull(MetadataComparatorUtil.compareIndex(new Index("t_idx", List.of("a", "b")), source));
        // Reversing the column order is a difference, so order matters.
        assertEquals("INDEX_COLUMNS:A,B>b,a", diffs(List.of(MetadataComparatorUtil.compareIndex(new Index("t_idx", List.of("b", "a")), source))));
        // A missing database index is reported as a single diff naming the definition's columns.
        assertEquals("IS_INDEX_EXISTS:A,B>null", diffs(List.of(MetadataComparatorUtil.compareIndex(null, source))));
    }
}
