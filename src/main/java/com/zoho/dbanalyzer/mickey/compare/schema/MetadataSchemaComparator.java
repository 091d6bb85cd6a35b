/*
 * Drives schema comparison across tables by creating one MetadataDiffGenerator per table and
 * running it. compareSchemas makes two passes. The first covers the supplied definitions; the
 * second covers the requested table names the first pass did not compare, which includes tables
 * with no definition and definitions skipped as non-creatable. Names are lowercased for matching
 * and lookups, and each name gets at most one progress update when a notifier is configured.
 */
package com.zoho.dbanalyzer.mickey.compare.schema;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.mickey.config.ExtendedDBComparatorObject;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.progress.ProgressNotifier;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;
import com.zoho.dbanalyzer.schema.SchemaComparator;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetadataSchemaComparator implements SchemaComparator {
    
    private static final Logger LOGGER = Logger.getLogger(MetadataSchemaComparator.class.getName());
    private final ExtendedDBComparatorObject comparatorObj;
    private final List<TableDefinition> tableDefinitionList;
    private final Set<String> tablesToCompare;
    private final ProgressNotifier notifier;
    private final Map<String, Set<String>> tableVsColumns;
    private final Map<String, List<TableRule>> rulesToApply;
    
    public MetadataSchemaComparator(ExtendedDBComparatorObject comparatorObj, List<TableDefinition> tds, Set<String> tableNames, Map<String, Set<String>> tableVsColumns, Map<String, List<TableRule>> rulesToApply) {
        this.comparatorObj = comparatorObj;
        this.notifier = comparatorObj.getConfigObj().getProgressNotifier();
        this.tableDefinitionList = tds;
        this.tablesToCompare =  tableNames;
        this.tableVsColumns = tableVsColumns;
        this.rulesToApply = rulesToApply;
    }
    
    private boolean isNotifierExists() {
        return notifier != null;
    }

    @Override
    public void compareSchemas() throws Exception {
        
        // Both sets ignore case. progressedTables keeps a table from being reported twice when it
        // appears in both passes.
        Set<String> comparedTables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> progressedTables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        
        LOGGER.info("Table level schema comparison started...");
        
        for(TableDefinition sourceTd: tableDefinitionList)
        {
        	// Template and non-creatable definitions are left out of comparedTables, so a listed
        	// name can still be compared in the second pass.
        	if(!sourceTd.isTemplate() && sourceTd.creatable()){
        		comparedTables.add(sourceTd.getTableName().toLowerCase(Locale.ENGLISH));
                // The database table is looked up by lowercased name; a null result means the
                // table is absent from the database.
                Table table = comparatorObj.getSourceDatabase().table(sourceTd.getTableName().toLowerCase(Locale.ENGLISH)).orElse(null);
                compareTableVsTableDefinition(sourceTd, table, comparatorObj.getSourceDBType());
        	}else{
        		LOGGER.log(Level.INFO, "Skipped tableVsTableDefinition for the table {0} since it is {1}",new Object[]{sourceTd.getTableName(), sourceTd.isTemplate()?"a template-table":"non-creatable"} );
        	}
        	
        	// Progress is reported for every definition, including skipped ones.
        	if(isNotifierExists() && !progressedTables.contains(sourceTd.getTableName())) {
                progressedTables.add(sourceTd.getTableName());
                notifier.printMessage(ProgressNotifierMode.VERBOSE, "Schema Comparison completed for table " + sourceTd.getTableName());
                notifier.updateProgress(sourceTd.getTableName());
            }
        }
        for(String tableName: tablesToCompare)
        {
            if(!comparedTables.contains(tableName.toLowerCase(Locale.ENGLISH))) {
                TableDefinition tabDef = getMetaTableDefinition(tableName);
                // A null definition still goes ahead, so tables present only in the database are
                // compared; only template definitions are skipped here.
                if (tabDef == null || !tabDef.isTemplate()) {
                	Table table = comparatorObj.getSourceDatabase().table(tableName.toLowerCase(Locale.ENGLISH)).orElse(null);
                	compareTableVsTableDefinition(tabDef, table, comparatorObj.getSourceDBType());
				}
            }
            if(isNotifierExists() && !progressedTables.contains(tableName)) {
                progressedTables.add(tableName);
                notifier.printMessage(ProgressNotifierMode.VERBOSE, "Schema Comparison completed for table " + tableName);
                notifier.updateProgress(tableName);
            }
        }
	}
    
    protected void compareTableVsTableDefinition(TableDefinition sourceTd, Table dstTable, DBType sourceType) throws Exception {
        // With neither side present there is nothing to compare, and MetadataDiffGenerator needs
        // at least one side to get a table name.
        if(dstTable == null && sourceTd == null){
            return;
        }
        String tableName = sourceTd != null ? sourceTd.getTableName().toLowerCase(Locale.ENGLISH) : dstTable.name().toLowerCase(Locale.ENGLISH);
        // The column filter and rules are looked up by lowercased table name. A missing entry
        // passes null, which for columns means no filtering.
        MetadataDiffGenerator diffGenerator = new MetadataDiffGenerator(sourceTd, sourceType, dstTable, comparatorObj, tableVsColumns != null ? tableVsColumns.get(tableName) : null, rulesToApply != null ? rulesToApply.get(tableName) : null);
        diffGenerator.compare();
    }
    
    private TableDefinition getMetaTableDefinition(String tableName) {
        try {
            // In standalone or SAS mode the requested name is first resolved to its defined name.
            // A MetaDataException from either call yields null, and the table is treated as having
            // no definition.
            if(comparatorObj.isStandAlone() || PersistenceInitializer.onSAS()) {
                tableName = MetaDataUtil.getDefinedTableName(tableName);
            }
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            return null;
        }
    }
}
