// Stand-in for the persistence framework's initializer: configuration, data sources and dictionary loading.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.ds.DataSourceManager;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.zoho.cp.TxDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

public class PersistenceInitializer {
    private static final String META_CONF = "/com/adventnet/db/persistence/metadata/conf/";
    private static volatile String confDir;
    private static volatile ConfigurationParser configuration;

    public static boolean onSAS() {
        return false;
    }

    /** Reads Persistence/persistence-configurations.xml under confDir. */
    public static void initializeRelationalAPI(String confDirectory) throws Exception {
        configuration = new ConfigurationParser(confDirectory + File.separator + "Persistence" + File.separator + "persistence-configurations.xml");
        confDir = confDirectory;
    }

    /** Also registers the params file's database as "default", creates the RelationalAPI and loads the persistence dictionaries. */
    public static void initializeDBAndPers(String confDirectory) throws Exception {
        initializeRelationalAPI(confDirectory);
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(getDBParamsFilePath())) {
            params.load(in);
        }
        TxDataSource dataSource = new TxDataSource(params.getProperty("url"), params.getProperty("username"), PersistenceUtil.getDBPasswordProvider().getPassword(params));
        Properties adapterProps = getConfigurationProps(getConfigurationValue("DBName"));
        DBAdapter adapter = createDBAdapter(adapterProps);
        adapter.initialize(adapterProps);
        new RelationalAPI(adapter, dataSource);
        DataSourceManager.register("default", dataSource, adapter);
        MetaDataAccess.loadDataDictionary(PersistenceInitializer.class.getResource(META_CONF + "meta-dd.xml"), false);
        MetaDataAccess.loadDataDictionary(PersistenceInitializer.class.getResource(META_CONF + "data-dictionary.xml"), false);
    }

    public static String getConfigurationValue(String name) {
        return configuration == null ? null : configuration.getConfigurationValue(name);
    }

    public static Properties getConfigurationProps(String name) {
        Properties props = new Properties();
        Properties configured = configuration == null ? null : configuration.getConfigurationProps().get(name);
        if (configured != null) {
            props.putAll(configured);
        }
        return props;
    }

    public static String getDBParamsFilePath() {
        return confDir + File.separator + "database_params.conf";
    }

    /** A new, uninitialized instance of the "DBAdapter" class. */
    public static DBAdapter createDBAdapter(Properties props) throws Exception {
        String className = props == null ? null : props.getProperty("DBAdapter");
        return (DBAdapter) Class.forName(className == null ? DBAdapter.class.getName() : className.trim()).getDeclaredConstructor().newInstance();
    }

    public static List<String> getModuleNames() throws Exception {
        DataObject modules = Xml2DoConverter.transform(new File(confDir, "module.xml").toURI().toURL());
        modules.sortRows("Module", new SortColumn[]{new SortColumn("Module", "MODULEORDER", true)});
        List<String> names = new ArrayList<>();
        for (Iterator<Row> rows = modules.getRows("Module", null); rows.hasNext();) {
            names.add((String) rows.next().get("MODULENAME"));
        }
        return names;
    }

    public static DataDictionary loadModule(String module, boolean createTables, boolean populate) throws Exception {
        return loadDD(module, confDir + File.separator + module, false);
    }

    /** Loads moduleDir/data-dictionary.xml; null when there is none. */
    public static DataDictionary loadDD(String moduleName, String moduleDir, boolean createTables) throws Exception {
        File file = new File(moduleDir, "data-dictionary.xml");
        if (!file.exists()) {
            return null;
        }
        DataDictionary dictionary = MetaDataAccess.loadDataDictionary(file.toURI().toURL(), false);
        if (createTables) {
            DataAccess.createTables(moduleName);
        }
        return dictionary;
    }

    public static void loadPersonality(String moduleName, String moduleDir) {
    }

    /** Starts no server: registers a data source and adapter under props "DSName". */
    public static void startDB(String dbServerHome, Properties props, DBAdapter adapter) throws Exception {
        if (adapter == null) {
            adapter = createDBAdapter(props);
            adapter.initialize(props);
        }
        DataSource dataSource = new TxDataSource(props.getProperty("url"), props.getProperty("username"), props.getProperty("password"));
        DataSourceManager.register(props.getProperty("DSName"), dataSource, adapter);
    }

    public static void stopDB() {
        abort("default");
    }

    public static void stopDB(Properties props, DBAdapter adapter) {
        abort(props.getProperty("DSName"));
    }

    private static void abort(String name) {
        DataSource dataSource = DataSourceManager.getDataSource(name);
        if (dataSource instanceof TxDataSource) {
            ((TxDataSource) dataSource).abort(true);
        }
    }
}
