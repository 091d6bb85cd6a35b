/*
 * Builds the ExtendedDBComparatorObject that the comparators consume, from the analyzer
 * configuration. Outside SAS it first initializes metadata. It then resolves the source database
 * type and data source, and optionally a destination from the configured destination type and
 * properties, checking that each can connect. It analyzes the chosen tables of each side into
 * DataBase models, picks the DB adapters, and prepares the diff writer with a PII handler. It
 * fills the inherited source and destination table sets and can narrow the source schema tables to
 * selected modules. The three short overloads all delegate to the four-argument method, which does
 * the work in a fixed order.
 */
package com.zoho.dbanalyzer.mickey.config;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.DataSourceManager;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.config.BasePrePopulate;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.database.DatabaseHandler;
import com.zoho.dbanalyzer.database.DatabaseHandlerImpl;
import com.zoho.dbanalyzer.ds.DataSourceHandler;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.io.FileOutputProperties;
import com.zoho.dbanalyzer.mickey.adapter.DBAdapterHandler;
import com.zoho.dbanalyzer.mickey.adapter.DefaultDBAdapterHandlerImpl;
import com.zoho.dbanalyzer.mickey.metadata.MetadataInitializer;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;
import com.zoho.dbanalyzer.utils.PropertyFileUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class Prepopulate extends BasePrePopulate {

    private final DBAnalyzerConfig configObj;
    private static final Logger LOGGER = Logger.getLogger(Prepopulate.class.getName());

    public Prepopulate(DBAnalyzerConfig configObj) {
        this.configObj = configObj;
    }

    /**
     * No module filter, not stand-alone, and no application home.
     */
    public ExtendedDBComparatorObject buildComparatorObj() throws Exception {
        return buildComparatorObj((List<String>) null);
    }

    /**
     * Keeps only source schema tables whose metadata module matches one of these names, ignoring
     * case; null disables that filter.
     */
    public ExtendedDBComparatorObject buildComparatorObj(List<String> modulesToInclude) throws Exception {
        return buildComparatorObj(modulesToInclude, false, null);
    }

    /**
     * Stand-alone mode, which reads adapter configuration from files under appHome.
     */
    public ExtendedDBComparatorObject buildComparatorObj(String appHome) throws Exception {
        return buildComparatorObj(null, true, appHome);
    }

    public ExtendedDBComparatorObject buildComparatorObj(List<String> modulesToInclude, boolean isStandAlone, String appHome) throws Exception {
        // On SAS, metadata is not initialized here.
        if (!PersistenceInitializer.onSAS()) {
            LOGGER.info("Initializing metadata.");
            configObj.getProgressNotifier().printMessage(ProgressNotifierMode.VERBOSE, "Initializing metadata.");
            initializeMetadata(appHome, isStandAlone);
            configObj.getProgressNotifier().printMessage(ProgressNotifierMode.VERBOSE, "Metadata Initialized");
            LOGGER.info("Metadata initialized.");
        }

        DBType srcDbType = getSourceDBType();
        DBType destDbType = configObj.getDestDbType();
        DataSource sourceDataSource = getSourceDataSource(srcDbType, isStandAlone);
        LOGGER.info("Initialized source datasource");
        configObj.getProgressNotifier().printMessage(ProgressNotifierMode.VERBOSE, "Initialized source datasource");
        checkIfConnectionCanBeEstablished(sourceDataSource, true);
        DataSource destinationDataSource = null;
        Properties destDBProperties = configObj.getDestDBProperties();
        // A destination is set up only when both its type and its properties are present;
        // otherwise the destination data source stays null.
        if (destDbType != null && destDBProperties != null) {
            // The DSName is set to the enum name, and the persistence configuration for that type
            // is merged over the given properties, overwriting keys they share.
            destDBProperties.setProperty("DSName", destDbType.name());
            destDBProperties.putAll(PersistenceInitializer.getConfigurationProps(destDbType.value()));
            if (!PersistenceInitializer.onSAS()) {
                initializeDestinationDB(destDBProperties);
            }
            destinationDataSource = DataSourceHandler.createDataSource(destDBProperties);
            LOGGER.info("Initialized destination datasource");
            configObj.getProgressNotifier().printMessage(ProgressNotifierMode.VERBOSE, "Initialized destination datasource");
            checkIfConnectionCanBeEstablished(destinationDataSource, false);
        }

        Set<String> tablesForDB;
        try (Connection connection = sourceDataSource.getConnection()) {
            Set<String> tablesToInclude = configObj.getTablesToInclude();
            // An explicit include set takes precedence; otherwise the tables are chosen with the
            // help of the creatable metadata tables and the live source connection.
            if (tablesToInclude != null) {
                tablesForDB = tablesToInclude;
            } else {
                tablesForDB = getTablesToInitializeDB(configObj, getMetadataTables(), connection);
            }
        }
        LOGGER.log(Level.INFO, "Populating Source database :: {0}", srcDbType);
        DatabaseHandler databaseHandler = new DatabaseHandlerImpl();
        DataBase sourceDatabase = databaseHandler.buildAndAnalyzeDatabase(srcDbType, sourceDataSource, DBAnalyzerConfig.getWorkerPoolSize(), tablesForDB);
        LOGGER.info("Initialized source database");
        configObj.getProgressNotifier().printMessage(ProgressNotifierMode.VERBOSE, "Initialized source database");
        DataBase destinationDatabase = null;
        // Kept because tablesForDB is reassigned to the destination's tables further down.
        Set<String> sourceTablesForDB = tablesForDB;
        DBAdapterHandler dbAdapterHandler = new DefaultDBAdapterHandlerImpl((destDbType != null) ? destDbType.name() : null);
        DBAdapter sourceDBAdapter = getSourceDBAdapter(appHome, srcDbType, sourceDataSource, isStandAlone, dbAdapterHandler);
        DBAdapter destinationDBAdapter = null;
        LOGGER.info("Initialized source db adapter");
        configObj.getProgressNotifier().printMessage(ProgressNotifierMode.VERBOSE, "Initialized source db adapter");
        FileOutputProperties properties = new FileOutputProperties(configObj.getDiffDirPath(), configObj.getInputConf().getSchema().getDiffFileName(), configObj.getInputConf().getData().getDiffFileName(), configObj.getInputConf().getSchema().getScriptFileName());
        String piiHandler = configObj.getInputConf().getData().getPIIHandler();
        // A blank or missing handler name falls back to PIIHandlerImpl before getPIIHandler reads
        // it from the configuration.
        if (piiHandler == null || piiHandler.trim().isEmpty()) {
            configObj.getInputConf().getData().setPIIHandler("com.zoho.dbanalyzer.mickey.io.PIIHandlerImpl");
        }
        properties.setPiiHandler(getPIIHandler(configObj));

        properties.setMaskPIIData(configObj.getInputConf().getData().maskPII());
        DiffWriter diffFileWriter = initializeDiffWriter(properties, configObj);
        // With no destination, metadata tables are passed so source tables can be matched against
        // them; with a destination, null is passed. With an explicit include list, that list
        // becomes the source schema tables directly.
        if (configObj.getTablesToInclude() == null) {
            processSourceTables(sourceDataSource, configObj.getInputConf(), configObj.getDestDbType() == null ? getMetadataTables() : null);
        } else {
            sourceSchemaTablesToInclude = tablesForDB;
        }

        if (destinationDataSource != null) {
            destinationDBAdapter = dbAdapterHandler.getDestDBAdapter();
            LOGGER.info("Initialized destination db adapter");
            configObj.getProgressNotifier().printMessage(ProgressNotifierMode.VERBOSE, "Initialized destination db adapter");

            processDestinationTables(destinationDataSource, configObj.getInputConf());
            try (Connection connection = destinationDataSource.getConnection()) {
                // tablesForDB now holds the destination's tables; the source's stay in
                // sourceTablesForDB for the check below.
                tablesForDB = getTablesToInitializeDB(configObj, null, connection);
            }
            LOGGER.log(Level.INFO, "Populating destination database :: {0}", destDbType);
            destinationDatabase = databaseHandler.buildAndAnalyzeDatabase(destDbType, destinationDataSource, DBAnalyzerConfig.getWorkerPoolSize(), tablesForDB);
            LOGGER.log(Level.INFO, "Initialized destination database");
            configObj.getProgressNotifier().printMessage(ProgressNotifierMode.VERBOSE, "Initialized destination database");
        }

        // A non-empty table set that produced no database model on either side aborts the build
        // instead of returning a comparator object without that model.
        if ((!sourceTablesForDB.isEmpty() && sourceDatabase == null) || (!tablesForDB.isEmpty() && destDbType != null && destinationDatabase == null)) {
            throw new Exception("Error during database initialization.");
        }

        // Tables without a metadata definition get a stub with no module name, so they pass the
        // filter. For example, a table in module "Core" is kept when the list holds "core".
        if (modulesToInclude != null) {
            sourceSchemaTablesToInclude = sourceSchemaTablesToInclude.stream().map(tableName -> {
                TableDefinition td = getMetaTableDefinition(tableName, isStandAlone);
                if (td == null) {
                    td = new TableDefinition();
                    td.setTableName(tableName);
                }
                return td;
            }).filter(td -> (td.getModuleName() == null || modulesToInclude.stream().anyMatch(td.getModuleName()::equalsIgnoreCase))).map(td -> td.getTableName()).collect(Collectors.toSet());
        }

        // The inherited table sets filled by processSourceTables and processDestinationTables are
        // passed through here as they stand.
        return DBComparatorBuilder.config().withSourceDataSource(sourceDataSource).withDestinationDataSource(destinationDataSource).withSrcDBType(srcDbType).withDestDBType(destDbType).withSrcDatabase(sourceDatabase).withDestDatabase(destinationDatabase).withSourceDBAdapter(sourceDBAdapter).withDestinationDBAdapter(destinationDBAdapter).withFileWriter(diffFileWriter).withConfigObject(configObj).withSourceSchemaTables(sourceSchemaTablesToInclude).withDestinationSchemaTables(destinationSchemaTablesToInclude).withSourceDataTables(sourceDataTablesToInclude).withDestinationDataTables(destinationDataTablesToInclude).withStandAlone(isStandAlone).build();
    }

    private void initializeDestinationDB(Properties destDBProperties) {
        try {
            // An existing StartDBServer value is kept, and "false" is used only when none is set.
            destDBProperties.setProperty("StartDBServer", destDBProperties.getProperty("StartDBServer", "false"));
            PersistenceInitializer.startDB(null, destDBProperties, null);
            LOGGER.info("Destination db initialized");
        } catch (Exception e) {
            // A failed start is logged, not rethrown, so the build continues and reaches the
            // connection check.
            LOGGER.log(Level.SEVERE, "Start DB Failed", e);
        }
    }

    /**
     * Works like the lookup in the schema comparator but takes the stand-alone flag directly, and
     * returns null on MetaDataException.
     */
    private TableDefinition getMetaTableDefinition(String tableName, boolean isStandAlone) {
        try {
            if (isStandAlone || PersistenceInitializer.onSAS()) {
                tableName = MetaDataUtil.getDefinedTableName(tableName);
            }
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            return null;
        }
    }

    private Set<String> getMetadataTables() throws MetaDataException {
        // Only definitions marked creatable are included, and only their names.
        return MetaDataUtil.getTableDefinitions().stream().filter(definition -> definition.creatable()).map(definition -> definition.getTableName()).collect(Collectors.toSet());
    }

    private static Properties getDBConfigurationProps(String appHome, String dbType) throws Exception {
        try {
            // The path is appHome/conf/Persistence/persistence-configurations.xml, and the result
            // is keyed by the lowercase DB type name.
            String persConfLocation = appHome + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
            ConfigurationParser parser = new ConfigurationParser(persConfLocation);
            return parser.getConfigurationProps().get(dbType);
        } catch (Exception e) {
            // Any failure is logged as a warning and the method returns null instead of throwing.
            LOGGER.log(Level.WARNING, "Problem while reading persistence-configuration.xml", e);
        }
        return null;
    }

    private DataSource getSourceDataSource(DBType srcDbType, boolean isStandAlone) throws Exception {
        DataSource sourceDataSource;
        // On SAS, when not stand-alone, the platform's "RelationalAPI" data source is used,
        // falling back to "default" if that is absent.
        if (!isStandAlone && PersistenceInitializer.onSAS()) {
            sourceDataSource = DataSourceManager.getDataSource("RelationalAPI");
            if (sourceDataSource == null) {
                sourceDataSource = DataSourceManager.getDataSource("default");
            }
        } else {
            Properties properties = configObj.getSourceDBProperties();
            // Without explicit source properties, they are read from the platform's DB params file
            // for the source type, and the password comes from the configured provider.
            if (properties == null) {
                String paramsFilePath = PersistenceInitializer.getDBParamsFilePath();
                properties = PropertyFileUtil.validateAndReadDBProperties(srcDbType, paramsFilePath);
                String password = PersistenceUtil.getDBPasswordProvider().getPassword(properties);
                // A null password is stored as an empty string.
                password = (password != null) ? password : "";
                properties.setProperty("password", password);
            }
            sourceDataSource = DataSourceHandler.createDataSource(properties);
        }
        return sourceDataSource;
    }

    private DBAdapter getSourceDBAdapter(String appHome, DBType srcDbType, DataSource sourceDataSource, boolean isStandAlone, DBAdapterHandler dbAdapterHandler) throws Exception {
        DBAdapter sourceDBAdapter;
        if (isStandAlone) {
            // In stand-alone mode the adapter is created and initialized from the file-based
            // configuration for the source type; otherwise the handler supplies it.
            Properties props = getDBConfigurationProps(appHome, srcDbType.name().toLowerCase());
            sourceDBAdapter = PersistenceInitializer.createDBAdapter(props);
            sourceDBAdapter.initialize(props);

            // Creates a RelationalAPI for the source adapter and data source when that constructor is available
            try {
                Constructor<RelationalAPI> constructor = RelationalAPI.class.getConstructor(DBAdapter.class, DataSource.class);
                // The new instance is not stored, so this call matters only for what its
                // constructor does; a missing constructor is silently skipped.
                constructor.newInstance(sourceDBAdapter, sourceDataSource);
            } catch (NoSuchMethodException e) {
            }
        } else {
            sourceDBAdapter = dbAdapterHandler.getSrcDBAdapter();
        }
        return sourceDBAdapter;
    }

    private void initializeMetadata(String appHome, boolean isStandAlone) throws Exception {
        MetadataInitializer.initializeDB(appHome);
        // Metadata is loaded from the data-dictionary XML only when there is no destination type
        // and the common configuration enables it.
        MetadataInitializer.initializeMetadata((configObj.getDestDbType() == null) && configObj.getInputConf().getCommon().getLoadMetadataFromDdXml(), isStandAlone);
    }

    private DBType getSourceDBType() {
        DBType srcDbType = configObj.getSrcDbType();
        if (srcDbType == null) {
            // With no configured source type, the type is taken from
            // MetadataInitializer.initSrcDBType.
            srcDbType = DBType.getDBType(MetadataInitializer.initSrcDBType());
        }
        return srcDbType;
    }

}
