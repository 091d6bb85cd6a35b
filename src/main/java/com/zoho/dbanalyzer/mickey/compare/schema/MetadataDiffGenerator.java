/*
 * Compares one table's metadata definition against the table as read from the database, and
 * reports each difference through the inherited diff writer. compare runs fixed steps in order:
 * table attributes first, and only when those match, primary key, columns, foreign keys, unique
 * keys and indexes. The steps share state. The primary key step fills the PK column lists that
 * column comparison reads, and the foreign key step fills fkIdxVsMap, which the index step uses to
 * skip indexes that belong to foreign keys. Every diff goes through addDiff, which renames
 * EXISTS-style diffs to EXTRA_ or MISSING_ types before writing.
 */
package com.zoho.dbanalyzer.mickey.compare.schema;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.mysql.Mysql5v6xSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.conf.Configuration;
import com.zoho.database.model.Column;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Index;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;
import com.zoho.database.model.UniqueKey;
import com.zoho.dbanalyzer.mickey.config.ExtendedDBComparatorObject;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.schema.DiffGenerator;
import com.zoho.mickey.MickeyLite;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MetadataDiffGenerator extends DiffGenerator {
    
    private static final Logger LOGGER = Logger.getLogger(MetadataDiffGenerator.class.getName());
    private final TableDefinition sourceTd;
    private final Table destTable;
    private final String tableName;
    private final DBType dbType;
    /**
     * Maps the generated internal index name of each source foreign key to the key's name,
     * case-insensitively. It is filled during the foreign key step and read when destination-only
     * indexes are filtered.
     */
    private final Map<String, String> fkIdxVsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Filled by comparePKColumns in key order. compareColumns then uses both lists to flag key
     * columns, and the FK step uses this one.
     */
    private final List<String> srcPKColumns = new ArrayList<>();
    private final List<String> destPKColumns = new ArrayList<>();
    private final ExtendedDBComparatorObject comparatorObj;
    private final List<TableRule> rulesToApply;
    private final Set<String> columnsToCompare;
    /**
     * Stays empty unless db.ukmodules is configured, and then no module passes
     * isModuleIncludedForUk on SAS or standalone.
     */
    private List<String> ukModules = new ArrayList<>();
    
    public MetadataDiffGenerator(TableDefinition td, DBType srcType, Table dstTable, ExtendedDBComparatorObject comparatorObj, Set<String> columnsToCompare, List<TableRule> rulesToApply) {
        // Falls back to the database table's name when there is no definition, so at least one of
        // td and dstTable must be non-null.
        this.tableName = td != null ? td.getTableName() : dstTable.name();
        this.sourceTd = td;
        this.destTable = dstTable;
        this.dbType = srcType;
        this.comparatorObj = comparatorObj;
        this.columnsToCompare = columnsToCompare;
        this.rulesToApply = rulesToApply;
        initializeUKModules();
    }
    
    public void compare() throws Exception {
        try {
            compareTableVsTableDefinition();
        } catch (Exception | Error e) {
            LOGGER.log(Level.SEVERE, "Error during schema comparison for table :: {0}", tableName);
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            addDiff(new SchemaDiff(tableName, SchemaDiffType.TABLE_COMPARISON_SKIPPED, "", ""));
        }
    }
    
    private void compareTableVsTableDefinition() throws Exception 
    {
    	// Runs when there is no definition, when the definition is creatable, or when the table
    	// exists in the database. A non-creatable definition with no database table produces no
    	// diffs.
    	if (sourceTd==null || (sourceTd.creatable() || destTable!=null)) {
			LOGGER.log(Level.INFO, "Started validating table definition {0}", tableName);
	        SchemaDiff schemaDiff = MetadataComparatorUtil.compareTableVsTableDefinitionAttributes(sourceTd, destTable);
	        addDiff(schemaDiff);
	        // Member-level checks run only when the table-level attribute comparison returned no
	        // diff.
	        if(schemaDiff == null)
	        {
	            LOGGER.log(Level.FINE, "Started validating PK columns of the table {0}", tableName);
	            // Must run before compareDbVsMetadataColumns, which reads the PK lists this call
	            // fills.
	            comparePKColumns(sourceTd.getPrimaryKey(),destTable.primaryKey().orElse(null),dbType);
	            compareDbVsMetadataColumns();
	            final boolean compareIndex = compare("index");
	            // The foreign key pass also runs when only indexes are compared, because it fills
	            // fkIdxVsMap. Without it, every FK internal index would be reported as an extra
	            // index.
	            if (compare("foreignkey") || compareIndex) {
	            	compareTableVsTableDefinitionForeignKeys(destTable, sourceTd);
	            }
	            if (isModuleIncludedForUk() && compare("uniquekey")) {
	                compareTableVsTableDefinitionUnique();
	            }
	            if (compareIndex) {
	            	compareTableVsTableDefinitionIndex();
	            }
	        }
    	}
    }
    
    private void comparePKColumns(PrimaryKeyDefinition sourcePk, PrimaryKey destPk,DBType dbType){
        List<String> sourceTableColumns = sourcePk !=null ? sourcePk.getColumnList() : null;
        List<String> destTableColumns = destPk != null ? destPk.pkColumnNames() : null;
        if (compare("primarykey")) {
            addDiff(MetadataComparatorUtil.comparePKColumns(sourcePk,destPk,dbType));
        }
        if(sourceTableColumns != null) {
            srcPKColumns.addAll(sourceTableColumns);
        }
        if(destTableColumns != null) {
            destPKColumns.addAll(destTableColumns);
        }
    }
    
    private void compareDbVsMetadataColumns() throws Exception {
        LOGGER.log(Level.FINE, "Started validating table columns {0}", new Object[]{tableName});
        
        Map<String, Integer> columnVsMaxSize = null;
        // Only Postgres gets a per-column max-size map; for other databases null is passed on to
        // the column comparison.
        if(dbType == DBType.POSTGRES) {				
			columnVsMaxSize = parseCCGetMaxSize(destTable); 
		}
        
        List<ColumnDefinition> colDefList = sourceTd.getColumnList();
        Set<String> comparedColumnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (ColumnDefinition sourceColumn : colDefList) {
            // A null filter means every column is compared; otherwise the column name must match a
            // filter entry ignoring case.
            if (columnsToCompare != null && !columnsToCompare.stream().anyMatch(sourceColumn.getColumnName()::equalsIgnoreCase)) {
                continue;
            }
            // Postgres names are lowercased before lookup and before recording, so the second loop
            // does not report the same column again.
            String sourceColName = dbType == DBType.POSTGRES ? sourceColumn.getColumnName().toLowerCase(Locale.ENGLISH) : sourceColumn.getColumnName();
            comparedColumnNames.add(sourceColName);
            Column dstCol = destTable.column(sourceColName).orElse(null);
            compareColumns(dstCol, sourceColumn, columnVsMaxSize);
        }
        for (Column destColumn : destTable.columns()) {
            // Destination columns not already matched from the source become source-less
            // comparisons, that is, columns present only in the database, still subject to the
            // filter.
            if (!comparedColumnNames.contains(destColumn.name()) && (columnsToCompare == null || columnsToCompare.stream().anyMatch(destColumn.name()::equalsIgnoreCase))) {
                comparedColumnNames.add(destColumn.name());
                compareColumns(destColumn, null, columnVsMaxSize);
            }
        }
    }
    
    private void compareColumns(Column destColumn, ColumnDefinition sourceCol, Map<String, Integer> columnVsMaxSize) throws Exception {
        // The name comes from the database column when present, otherwise from the definition,
        // lowercased for Postgres.
        String columnName = destColumn != null ? destColumn.name() : dbType == DBType.POSTGRES ? sourceCol.getColumnName().toLowerCase(Locale.ENGLISH) : sourceCol.getColumnName();
        LOGGER.log(Level.FINE, "Comparing column :: {0}, for table ::{1}", new Object[]{columnName, tableName});
        // Keeps only the part before the first parenthesis, so a generated type such as
        // VARCHAR(100) becomes VARCHAR.
        String sourceDataType =  sourceCol != null ? comparatorObj.getSourceDBAdapter().getSQLGenerator().getDBDataType(sourceCol).split("\\(")[0]:null;
        // A qualified type such as a.b is reduced to the segment after the first dot, b.
        if(sourceDataType != null && sourceDataType.contains(".")) {
            sourceDataType = sourceDataType.split("\\.")[1];
        }   
        List<String> aliases = comparatorObj.getConfigObj().getInputConf().getSchema().getDatatypeAliase().getDatatypeAliases(dbType, sourceDataType);
        // The destination type is non-null only when both sides exist. If the lowercased database
        // type is a configured alias of the source type, the source type with spaces removed is
        // used instead, so alias pairs are compared as equal names.
        String dstDataType = sourceCol != null && destColumn != null ? aliases != null && aliases.contains(destColumn.type().toLowerCase()) && sourceDataType != null ? sourceDataType.replace(" ", "") : destColumn.type() : null;
        final boolean srcColumnIsPK = srcPKColumns.stream().anyMatch(columnName::equalsIgnoreCase);
        final boolean dstColumnIsPK = destPKColumns.stream().anyMatch(columnName::equalsIgnoreCase);
        // A max length of -1 on the source column excludes the length check whatever the
        // configuration says.
        final boolean isSourceColumnMaxLengthComparable = sourceCol!=null && sourceCol.getMaxLength() != -1 && comparatorObj.getConfigObj().getInputConf().getSchema().getMaxlengthComparable().isMaxLengthComparable(dbType, sourceDataType);
        // dstDataType can be null here when one side of the column is missing; the combined flag
        // still needs both parts true.
        final boolean isDestColumnMaxLengthComparable = comparatorObj.getConfigObj().getInputConf().getSchema().getMaxlengthComparable().isMaxLengthComparable(dbType, dstDataType);
        final boolean isMaxLengthComparable = isSourceColumnMaxLengthComparable && isDestColumnMaxLengthComparable; 
        final boolean isMysql5v6xSQLGenerator = isMysql5v6xSQLGenerator();
        addDiff(MetadataComparatorUtil.compareColumns(destColumn, sourceCol, dbType, sourceDataType, dstDataType, isMaxLengthComparable, srcColumnIsPK, dstColumnIsPK, isMysql5v6xSQLGenerator, columnVsMaxSize));
    }
    
    private void compareTableVsTableDefinitionForeignKeys(Table dstTable, TableDefinition sourceTd) throws Exception {
        
        LOGGER.log(Level.FINE, "Started validating FKeys of the table {0}", tableName);
        
        // Source key names are recorded case-insensitively so that the second loop handles only
        // keys that exist just in the database.
        Set<String> comparedFKs = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final List<ForeignKeyDefinition> fkList = sourceTd.getForeignKeyList();
        for(ForeignKeyDefinition srcFK : fkList) {
            final String sourceFKName = srcFK.getName();
            comparedFKs.add(sourceFKName);
            ForeignKey destFK = dstTable.foreignKey(sourceFKName).orElse(null);
            compareTableVsTableDefinitionForeignKey(destFK, srcFK);
        }
        for(ForeignKey dstFK : dstTable.foreignKeys()) {
            if(!comparedFKs.contains(dstFK.name())){
                // Destination keys whose names matched no source key are paired with whatever the
                // definition's lookup by that name returns; a null result describes a key found
                // only in the database.
                compareTableVsTableDefinitionForeignKey(dstFK, sourceTd.getForeignKeyDefinitionByName(dstFK.name()));
            }
        }
    }

    private void compareTableVsTableDefinitionForeignKey(ForeignKey dstFK, ForeignKeyDefinition sourceFK) throws Exception {
        final String fkName = dstFK != null ? dstFK.name() : sourceFK.getName();
        boolean isPkExistsForFk = false;
                
        // The internal index name is derived from the key name by the source SQL generator, so it
        // must match the name the database would hold for that index.
        final String sourceFKIDX = getIndexNameForFK(fkName);
        // A source key is recorded and PK-checked only the first time its index name is seen; a
        // later key with the same index name keeps isPkExistsForFk false.
        if(!fkIdxVsMap.containsKey(sourceFKIDX) && sourceFK != null) {
            fkIdxVsMap.put(dbType == DBType.POSTGRES ? sourceFKIDX.toLowerCase(Locale.ENGLISH) : sourceFKIDX, fkName);
            final List<String> sourceFKCols = sourceFK.getFkColumns();
            // List.equals requires the same column names in the same order, so the FK counts as
            // covered by the PK only when its columns are exactly the PK columns.
            isPkExistsForFk = sourceFKCols.equals(srcPKColumns);
        }
        
        if(compare("foreignkey")) {

            Index destFKInternalIndex = null;
            String destFKIndex = null;
            // The internal index is looked up only when the key exists on both sides, using the
            // Postgres-lowercased name there.
            if(dstFK != null && sourceFK != null) {
                final String destFKName = dbType == DBType.POSTGRES ? dstFK.name().toLowerCase(Locale.ENGLISH) : dstFK.name();
                destFKIndex = getIndexNameForFK(destFKName);
                destFKInternalIndex = destTable.index(destFKIndex).orElse(null);
            }

            // A source connection is opened only for MSSQL when both keys exist and the database
            // key has an empty constraint string. Otherwise the resource is null, which
            // try-with-resources accepts without closing anything.
            try (Connection conn = sourceFK != null && dstFK != null && dbType == DBType.MSSQL && dstFK.constraint().equals("") ? comparatorObj.getSourceDataSource().getConnection() : null) {
                // On SAS, standalone, or a new enough Mickey version, an FK whose columns equal
                // the PK does not need its own index; in every other case the index is always
                // considered.
                boolean isFkIdxConsidered = PersistenceInitializer.onSAS() || comparatorObj.isStandAlone() || isMickeyVersionAbove4310() ?  !isPkExistsForFk : true;
                addDiff(MetadataComparatorUtil.compareTableVsTableDefinitionForeignKey(dstFK, sourceFK, dbType, destFKIndex, destFKInternalIndex, conn, isFkIdxConsidered));
            }
        }
    }

    private boolean isMickeyVersionAbove4310() {
        MickeyLite mickeyLite = new MickeyLite();
        // A compare result of zero counts, so the version literal itself also passes.
        return mickeyLite.compare(mickeyLite.version(), "4310") >= 0;
    }

    private String getIndexNameForFK(final String fkName) {
        try {
            return comparatorObj.getSourceDBAdapter().getSQLGenerator().getIndexName(fkName);
        } catch (NoSuchMethodError e) {
            return ((Ansi92SQLGenerator) comparatorObj.getSourceDBAdapter().getSQLGenerator()).getIndexName(fkName);
        }
    }
    
    private void compareTableVsTableDefinitionIndex() {
       
        LOGGER.log(Level.FINE, "Started validating Indexes for table {0}", tableName);
        
        Set<String> comparedIndexNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        
        if(sourceTd.getIndexes() != null) {
            for(IndexDefinition sourceIndex : sourceTd.getIndexes()) {
                final String destIndexName = dbType == DBType.POSTGRES ? sourceIndex.getName().toLowerCase(Locale.ENGLISH) : sourceIndex.getName();
                comparedIndexNames.add(destIndexName);
                final Index dstIndex = destTable.index(destIndexName).orElse(null);
                if (dbType == DBType.MSSQL && dstIndex == null && destTable.uniqueKey(destIndexName).isPresent()) {
                    continue; //The index exists as a unique key in the table. Skip the comparison 
                }
                addDiff(MetadataComparatorUtil.compareIndex(dstIndex, sourceIndex));
            }
        }
        
        // Database indexes with no matching source index are reported as extra, unless they are FK
        // internal indexes or, on MSSQL, back a source unique key.
        for(Index dstIndex : destTable.indexes()) {
            if(!comparedIndexNames.contains(dstIndex.name())) {
                comparedIndexNames.add(dstIndex.name());
                if (!fkIdxVsMap.containsKey(dstIndex.name()) && (dbType != DBType.MSSQL || sourceTd.getUniqueKeyDefinitionByName(dstIndex.name()) == null)) {
                     addDiff(MetadataComparatorUtil.compareIndex(dstIndex, null));
                }
            }
        }
    }
    
    private void compareTableVsTableDefinitionUnique() {
        
        LOGGER.log(Level.FINE, "Started validating Indexes table {0}", tableName);
        
        Set<String> comparedUKNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        
        // A null index or unique key list in the definition is treated as having none, and the
        // database side is still checked.
        if(sourceTd.getUniqueKeys() != null) {
            for(UniqueKeyDefinition sourceUk : sourceTd.getUniqueKeys()) {
                final String sourceUKName = dbType == DBType.POSTGRES ? sourceUk.getName().toLowerCase(Locale.ENGLISH) : sourceUk.getName();
                comparedUKNames.add(sourceUKName);
                final UniqueKey dstUk = destTable.uniqueKey(sourceUKName).orElse(null);
                addDiff(MetadataComparatorUtil.compareUK(sourceUk, dstUk));
            }
        }
        
        // Any database unique key whose name was not matched from the source is reported with a
        // null source.
        for(UniqueKey destUk : destTable.uniqueKeys()) {
            if(!comparedUKNames.contains(destUk.name())) {
                addDiff(MetadataComparatorUtil.compareUK(null, destUk));
            }
        }
    }
    
    /**
     * Groups a diff type into a member category by substring. Order matters: FK_INTERNAL_INDEX
     * must be tested before INDEX, and INDEX and UNIQUE before FK, so FK_INTERNAL_INDEX_EXISTS
     * maps to FK_INTERNAL_INDEXKEY rather than INDEXKEY or FOREIGNKEY. A type that matches nothing
     * is returned unchanged.
     */
    private String getType(SchemaDiff diff) {
        String type = diff.getDiffType().toString();
        if(type.contains("COLUMN")) {
            return "COLUMN";
        }
        if (type.contains("TABLE")) {
        	return "TABLE";
        }
        if(type.contains("PK"))
        {
            return "PRIMARYKEY";
        }
        if (type.contains("FK_INTERNAL_INDEX")) {
            return "FK_INTERNAL_INDEXKEY";
        }
        if(type.contains("INDEX"))
        {
            return "INDEXKEY";
        }
        if(type.contains("UNIQUE"))
        {
            return "UNIQUEKEY";
        }
        if(type.contains("FK"))
        {
            return "FOREIGNKEY";
        }
        return type;
    }
    
    /**
     * Turns a boolean-string diff into a presence diff. For example, a COLUMN type with source
     * "true" and destination "false" becomes MISSING_COLUMN, and source null with destination "x"
     * becomes EXTRA_COLUMN.
     */
    private void changeDiffTypeForIsExists(SchemaDiff diff, String srcValue, String destValue) {
        String type = getType(diff);
        String diffType = null;
        // When both values are set but not the true/false pairs above, and when both are null,
        // diffType stays null and no enum constant matches.
        if(srcValue != null && destValue != null)
        {
            if(srcValue.equals("false") && destValue.equals("true"))
            {
                diffType = "EXTRA_"+type;
            }
            else if(destValue.equals("false") && srcValue.equals("true"))
            {
                diffType = "MISSING_"+type;
            }
        }
        else if(srcValue == null && destValue != null)
        {
            diffType = "EXTRA_"+type;
        }
        else if(srcValue != null)
        {
            diffType = "MISSING_"+type;
        }
        // The type changes only if an enum constant with exactly the built name exists; otherwise
        // the diff keeps its original type.
        for(SchemaDiffType d : SchemaDiffType.values())
        {
            if(d.toString().equals(diffType))
            {
                diff.setDiffType(d);
                break;
            }
        }
    }
    
    /**
     * Null diffs, which the comparison helpers return when nothing differs, are dropped here.
     */
    private void addDiff(SchemaDiff schemaDiff) {
        if(schemaDiff != null) {
            if(schemaDiff.getDiffType().toString().contains("EXISTS"))
            {
                changeDiffTypeForIsExists(schemaDiff, schemaDiff.getSource(), schemaDiff.getDestination());
            }
            
            // The module name is written as an empty string for tables that have no definition.
            addDiff(schemaDiff, comparatorObj.getDbFileWriter(), tableName, sourceTd != null ? sourceTd.getModuleName() : "");
        }
    }
    
    private void addDiff(List<SchemaDiff> diffList) {
        if(diffList != null) {
            for (SchemaDiff diff : diffList) {
                addDiff(diff);
            }
        }
    }
    
    private boolean compare(String constraint) {
        return compare(rulesToApply, constraint);
    }
    
    private void initializeUKModules() {
        String conf = Configuration.getString("db.ukmodules");
        // The value is split on commas and each entry trimmed; a blank value leaves the list
        // empty.
        if(conf != null && !conf.trim().equalsIgnoreCase("")) {
            ukModules = Arrays.asList(conf.split(",")).stream().map(String::trim).collect(Collectors.toList());
        }
    }
    
    private boolean isModuleIncludedForUk() {
        // Unique keys are filtered by module only on SAS or standalone; elsewhere every module is
        // included.
        if(PersistenceInitializer.onSAS() || comparatorObj.isStandAlone()) {
            return ukModules.stream().anyMatch(sourceTd.getModuleName()::equalsIgnoreCase);
        }
        return true;
    }
    
    private boolean isMysql5v6xSQLGenerator() {
        try {
            return comparatorObj.getSourceDBAdapter().getSQLGenerator() instanceof Mysql5v6xSQLGenerator;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }
}
