/*
 * Brings up the database access layer and loads table metadata for the modules listed in the
 * server's conf/module.xml, in module order. initializeDB can replace the static serverPath and
 * can set the isMickeyInitialized flag, and initializeMetadata reads both. Running initializeDB
 * first therefore lets those values take effect. Metadata is loaded in one of two ways: each
 * module's data-dictionary files are read directly, or the persistence initializer loads the
 * modules. Once the flag is set, later metadata loads return early, and schema browsing is marked
 * not ready while modules load by either route.
 */
package com.zoho.dbanalyzer.mickey.metadata;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.zoho.conf.Configuration;
import com.zoho.dbanalyzer.io.ConsoleOut;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class initializes the DB and Metadata layer. The server home folder
 * defaults to the "app.home" configuration value.
 */
public class MetadataInitializer {

    private static final Logger LOGGER = Logger.getLogger(MetadataInitializer.class.getName());
    /**
     * Checked by both metadata loaders so that repeat calls skip reloading. It is set after a
     * complete dd-xml load, or by initializeDB when metadata is found to be already present.
     */
    private static boolean isMickeyInitialized = false;
    /**
     * Read from configuration when the class loads and overwritten by initializeDB when it
     * receives a non-null home. The conf and lib paths below are built from it.
     */
    public static String serverPath = Configuration.getString("app.home");

    @Deprecated
    public static void initializeDB() throws Exception {
        initializeDB(null);
    }

    /**
     * With a new home, this sets serverPath and initializes the relational layer from home/conf.
     * If that method does not exist at runtime, only the data types are initialized, from
     * conf/udt. Without a home, the existing layer is reused when possible; otherwise full
     * database and persistence initialization runs from serverPath/conf.
     */
    public static void initializeDB(String newServerHome) throws Exception {
        if (newServerHome != null) {
            serverPath = newServerHome;
            try {
                PersistenceInitializer.initializeRelationalAPI(newServerHome + File.separator + "conf");
            } catch (NoSuchMethodError error) {
                //Fallback when initializeRelationalAPI is not available: initialize data types only
                String dataTypeConfDir = serverPath + File.separator + "conf" + File.separator + "udt";
                DataTypeManager.initialize(dataTypeConfDir);
            }
        } else {
            RelationalAPI relApi = RelationalAPI.getInstance();
            // A known SeqGenState table definition is taken to mean metadata is already loaded.
            // Setting the flag here makes later initializeMetadata calls return early.
            if (relApi != null && MetaDataUtil.getTableDefinitionByName("SeqGenState") != null) {
                isMickeyInitialized = true;
                return;
            }
            PersistenceInitializer.initializeDBAndPers(serverPath + File.separator + "conf");
        }
    }

    @Deprecated
    public static void initializeMetadata(boolean loadMetaFromDDXml) throws Exception {
        initializeMetadata(loadMetaFromDDXml, false);
    }

    public static void initializeMetadata(boolean loadMetaFromDDXml, boolean isStandAlone) throws Exception {
        LOGGER.log(Level.INFO, "Initializing metadata.");
        // Stand-alone mode always takes the dd-xml route, even when loadMetaFromDDXml is false.
        // Within that route, stand-alone reads the dictionaries from the jars and conf files
        // directly, while the other case goes through the persistence initializer.
        if (isStandAlone || loadMetaFromDDXml) {
            LOGGER.log(Level.INFO, "Initializing metadata from dd-xml's.");
            initializeMetadataFromDDXml(isStandAlone);
        } else {
            initializeMetaData();
        }
    }

    private static void initializeMetadataFromDDXml(boolean isStandAlone) throws Exception {
        if (isMickeyInitialized) {
            LOGGER.log(Level.INFO, "Metadata has already been initialized!! hence ignoring!!");
            return;
        }
        if (isStandAlone) {
            loadModulesManually();
        } else {
            loadModulesUsingPI();
        }
    }

    private static void initializeMetaData() throws Exception {
        if (isMickeyInitialized) {
            LOGGER.log(Level.INFO, "Metadata has already been initialized!! hence ignoring!!");
            return;
        }
        List<String> moduleNames = PersistenceInitializer.getModuleNames();
        for (String module : moduleNames) {
            // Every reported module except "persistence" (compared ignoring case) is loaded, with
            // both flags passed as false.
            if (!module.equalsIgnoreCase("persistence")) {
                PersistenceInitializer.loadModule(module, false, false);
            }
        }
    }

    /**
     * Parses conf/module.xml, sorts the Module rows ascending by MODULEORDER and returns
     * MODULENAME in that order. For example, rows with orders 3, 1 and 2 come back as orders 1, 2,
     * 3. The file URL is decoded first, so escapes such as %20 in the path become plain characters
     * again.
     */
    private static List<String> getModuleNames(String confPath) throws Exception {
        ArrayList<String> moduleNames = new ArrayList<String>();
        DataObject module = Xml2DoConverter.transform(new URL(URLDecoder.decode(new File(confPath + File.separator + "module.xml").toURI().toURL().toExternalForm(), "UTF8")));
        SortColumn col = new SortColumn("Module", "MODULEORDER", true);
        module.sortRows("Module", new SortColumn[]{col});
        Iterator<Row> iterator = module.getRows("Module", (Criteria) null);
        while (iterator.hasNext()) {
            Row curRow = iterator.next();
            moduleNames.add((String) curRow.get("MODULENAME"));
        }
        return moduleNames;
    }

    /**
     * Returns the DBName configuration value, or null if it is unset. When the value is "mds" in
     * any case, it is replaced by the DefaultDSAdapter property of the DataSourcePlugIn
     * configuration.
     */
    public static String initSrcDBType() {
        String sourceDB = PersistenceInitializer.getConfigurationValue("DBName");
        if ((sourceDB != null) && (sourceDB.equalsIgnoreCase("mds"))) {
            LOGGER.log(Level.INFO, "mds ::: {0}", PersistenceInitializer.getConfigurationProps("DataSourcePlugIn"));
            sourceDB = PersistenceInitializer.getConfigurationProps("DataSourcePlugIn").getProperty("DefaultDSAdapter");
        }
        return sourceDB;
    }

    /**
     * Prefers dd-files.xml and falls back to data-dictionary.xml. If neither file exists, the
     * result is null and no tables are created; tables are created only when a file was found and
     * createTable is true.
     */
    private static DataDictionary loadDD(String moduleName, String moduleDir, boolean createTable) throws Exception {
        DataDictionary dataDictionary = null;
        LOGGER.log(Level.FINEST, "DD loading for {0}", moduleDir);
        String ddFileName = moduleDir + "/dd-files.xml";
        File ddFile = new File(ddFileName);
        if (!ddFile.exists()) {
            ddFileName = moduleDir + "/data-dictionary.xml";
            ddFile = new File(ddFileName);
        }
        if (ddFile.exists()) {
            dataDictionary = loadDDIntoMetadata(moduleName, moduleDir, new URL(URLDecoder.decode(ddFile.toURI().toURL().toExternalForm(), "UTF-8")));
            if (createTable) {
                DataAccess.createTables(moduleName);
            }
        }
        return dataDictionary;
    }

    private static DataDictionary loadDDIntoMetadata(String moduleName, String moduleDir, URL ddURL) throws Exception {
        DataDictionary dataDictionary = null;
        try {
            dataDictionary = MetaDataAccess.loadDataDictionary(ddURL, false);
            // The dictionary name must equal the module name exactly, with case counted. The
            // mismatch exception is caught below, printed, logged and rethrown like any other load
            // failure.
            if (!moduleName.equals(dataDictionary.getName())) {
                throw new DataAccessException("Module Name :: {" + moduleName + "} and the DataDictionary Name :: {" + dataDictionary.getName() + "} should be same");
            }
        } catch (Exception e) {
            ConsoleOut.println("Exception while loading DataDictionary :: " + moduleName);
            LOGGER.log(Level.INFO, "Exception while loading DataDictionary {0} :: {1} ", new Object[]{moduleName, e.getCause()});
            throw e;
        }
        return dataDictionary;
    }

    private static void loadModulesManually() throws Exception {
        // Schema browsing stays not ready until every dictionary below has been processed.
        SchemaBrowserUtil.setReady(false);
        String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
        String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";

        // meta.jar is preferred for the meta dictionary. When it is absent, both entries are read
        // from AdvPersistence.jar, with the meta dictionary always added before the persistence
        // dictionary.
        File metaJar = Paths.get(serverPath, "lib", "meta.jar").toFile();
        File persistenceJar = Paths.get(serverPath, "lib", "AdvPersistence.jar").toFile();
        if (!metaJar.exists()) {
            metaJar = persistenceJar;
        }

        // The "jar:file:...!/entry" form addresses a file inside the archive. The canonical path
        // gives that URL an absolute location.
        URL url = new URL("jar:file:" + metaJar.getCanonicalPath() + "!/" + metaDDEntry);
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));

        url = new URL("jar:file:" + persistenceJar.getCanonicalPath() + "!/" + persDDEntry);
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));

        try {
            //load sqgen data dictionary, if available
            File sqGenDDFile = new File(MetadataInitializer.serverPath + File.separator + "conf" + File.separator + "SAS" + File.separator + "sqgendd.xml");
            if (sqGenDDFile.exists()) {
                loadDDIntoMetadata("SQGen", null, new URL(URLDecoder.decode(sqGenDDFile.toURI().toURL().toExternalForm(), "UTF-8")));
            }
        } catch (Exception e) {
        }

        String confPath = serverPath + File.separator + "conf";
        List<String> moduleNames = getModuleNames(confPath);
        for (String moduleName : moduleNames) {
            String moduleDir = confPath + File.separator + moduleName;
            // Persistence is skipped because its dictionary was already added from the jar above.
            if (moduleName.equalsIgnoreCase("Persistence")) {
                continue;
            }
            try {
                // Tables are not created here. A failing module is skipped silently so that the
                // remaining modules still load.
                loadDD(moduleName, moduleDir, false);
            } catch (Exception e) {
            }
        }

        // This point is reached only when module.xml and both jar dictionaries loaded. An
        // exception from those steps leaves schema browsing not ready and the flag unset.
        SchemaBrowserUtil.setReady(true);
        isMickeyInitialized = true;
    }

    private static void loadModulesUsingPI() throws Exception {
        String confPath = serverPath + File.separator + "conf";
        SchemaBrowserUtil.setReady(false);
        List<String> moduleNames = getModuleNames(confPath);
        for (String moduleName : moduleNames) {
            if (moduleName.equalsIgnoreCase("Persistence")) {
                continue;
            }
            String moduleDir = confPath + File.separator + moduleName;
            // Each module in order has its dictionary loaded without creating tables, followed by
            // its personality. Any failure propagates, which leaves schema browsing not ready and
            // the flag unset.
            PersistenceInitializer.loadDD(moduleName, moduleDir, false);
            PersistenceInitializer.loadPersonality(moduleName, moduleDir);
        }
        SchemaBrowserUtil.setReady(true);
        isMickeyInitialized = true;
    }

}
