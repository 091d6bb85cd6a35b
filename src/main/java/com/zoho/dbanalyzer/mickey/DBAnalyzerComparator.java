package com.zoho.dbanalyzer.mickey;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.conf.Configuration;
import com.zoho.cp.TxDataSource;
import com.zoho.dbanalyzer.compare.DBComparator;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.io.DiffStore;
import com.zoho.dbanalyzer.mickey.compare.schema.SchemaComparatorImpl;
import com.zoho.dbanalyzer.mickey.config.ExtendedDBComparatorObject;
import com.zoho.dbanalyzer.mickey.config.Prepopulate;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.input.TableRule;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main Entry point of the Database Comparison process.
 *
 */
public class DBAnalyzerComparator {
    
    private static final Logger LOGGER = Logger.getLogger(DBAnalyzerComparator.class.getName());
    
    /**
     * API to trigger Comparison of source and destination databases
     * @return List<SchemaDiff> - List of differences of source and destination databases
     * @throws Exception
     */
    public static List<SchemaDiff> compare() throws Exception {
        // A null module list is handed to buildComparatorObj unchanged, so this compares whatever
        // that method selects when no modules are given.
        return compare(null);
    }
    
    /**
     * API to trigger Comparison only for specified Modules 
     * @param modulesToInclude - Modules for which comparison needs to be triggered
     * @return List<SchemaDiff> - List of differences of source and destination databases
     * @throws Exception
     */
    public static List<SchemaDiff> compare(List<String> modulesToInclude) throws Exception {
        // No table filter is set here; modules narrow the comparison instead.
        DBAnalyzerConfig configObj = getConfigObj(null);
        Prepopulate prepopulate = new Prepopulate(configObj);
        ExtendedDBComparatorObject comparatorObj = prepopulate.buildComparatorObj(modulesToInclude);
        Map<String, Set<String>> tableVsColumnsForSchema = prepopulate.getColumnsToCompare(comparatorObj.getConfigObj().getInputConf(), true, comparatorObj.getSourceDatabase(), comparatorObj.getDestinationDatabase());
        Map<String, List<TableRule>> schemaRuleGroups = prepopulate.getRulesToApply(comparatorObj, true);
        
        // Only the schema comparison runs in this entry point; no data comparison is started.
        DBComparator schemaCompare = new SchemaComparatorImpl(comparatorObj, tableVsColumnsForSchema, schemaRuleGroups);
        try {        
            schemaCompare.compare();
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // The original exception is rethrown after logging, so callers still see it; the
            // finally block runs either way.
            throw e;
        } finally {
            // Connections are aborted after success and failure alike, but only when not on SAS.
            if(!PersistenceInitializer.onSAS()) {
                abortAllConnections(comparatorObj);
            }        
        }
        // The file writer must be a DiffStore, or this cast throws ClassCastException.
        List<SchemaDiff> diff = ((DiffStore) comparatorObj.getDbFileWriter()).getDiffList();
        // A null diff list is returned as null; otherwise callers get a read-only view.
        return diff != null? Collections.unmodifiableList(diff): null;
    }
    
    /**
     * API to trigger Comparison only for specified Tables
     * @param tablesToInclude - Tables for which comparison needs to be triggered
     * @return List<SchemaDiff> - List of differences of source and destination databases
     * @throws Exception
     */
    public static List<SchemaDiff> compareTables(Set<String> tablesToInclude) throws Exception {
        // Null or empty input returns at once, without building a config or opening any
        // connection.
        if(tablesToInclude == null || tablesToInclude.isEmpty()) {
            return Collections.emptyList();
        }
        
        // The table set goes into the config, and buildComparatorObj is called with no module
        // filter.
        DBAnalyzerConfig configObj = getConfigObj(tablesToInclude);
        Prepopulate prepopulate = new Prepopulate(configObj);
        ExtendedDBComparatorObject comparatorObj = prepopulate.buildComparatorObj();
        Map<String, Set<String>> tableVsColumnsForSchema = prepopulate.getColumnsToCompare(comparatorObj.getConfigObj().getInputConf(), true, comparatorObj.getSourceDatabase(), comparatorObj.getDestinationDatabase());
        Map<String, List<TableRule>> schemaRuleGroups = prepopulate.getRulesToApply(comparatorObj, true);
        
        DBComparator schemaCompare = new SchemaComparatorImpl(comparatorObj, tableVsColumnsForSchema, schemaRuleGroups);
        try {        
            schemaCompare.compare();
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } finally {
            if(!PersistenceInitializer.onSAS()) {
                abortAllConnections(comparatorObj);
            }        
        }
        List<SchemaDiff> diff = ((DiffStore) comparatorObj.getDbFileWriter()).getDiffList();
        return Collections.unmodifiableList(diff);
    }
    
    /**
     * Build DBAnalyzerConfig Object with the minimum required fields  
     * @param tablesToInclude - Tables which needs to be diff only
     * @return DBAnalyzerConfig object
     * @throws Exception
     */
    private static DBAnalyzerConfig getConfigObj(Set<String> tablesToInclude)throws Exception {
        // Console output is silenced and results are kept in serialized form. The base directory
        // comes from the app.home configuration value.
        DBAnalyzerConfig.ConfigBuilder builder = new DBAnalyzerConfig.ConfigBuilder()
        .setConsoleMode("silent")
        .setFileWriterFormat("serialize")
        .setBaseDir(Configuration.getString("app.home"))
        .setTablesToInclude(tablesToInclude);
        return new DBAnalyzerConfig(builder);
    }
    /**
     * Cleans connections after operation is over
     * @param comparatorObject
     */
    private static void abortAllConnections(DBComparatorObject comparatorObject) {
        // Source and destination are checked separately, so a missing one does not stop the other
        // from being aborted.
        if(comparatorObject != null) {
            TxDataSource dataSource = (TxDataSource) comparatorObject.getSourceDataSource();
            if(dataSource != null) {
                dataSource.abort(true);
            }
            dataSource = (TxDataSource) comparatorObject.getDestinationDataSource();
            if(dataSource != null) {
                dataSource.abort(true);
            }
        }
    }
}
