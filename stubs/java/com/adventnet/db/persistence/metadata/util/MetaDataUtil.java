// Stand-in for the persistence framework's metadata registry.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.extended.PiiValueHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MetaDataUtil {
    /** Table definitions by lower-cased name, in load order. */
    private static final Map<String, TableDefinition> TABLES = new LinkedHashMap<>();
    private static final PiiValueHandler PII_VALUE_HANDLER = new PiiValueHandler();

    public static synchronized TableDefinition getTableDefinitionByName(String name) throws MetaDataException {
        return name == null ? null : TABLES.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The defined name of a table. A template instance "T_x" of template T maps to T (the longest
     * matching template wins); unknown names come back unchanged.
     */
    public static synchronized String getDefinedTableName(String name) throws MetaDataException {
        TableDefinition td = getTableDefinitionByName(name);
        if (td != null) {
            return td.getTableName();
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String defined = name;
        int longest = -1;
        for (TableDefinition candidate : TABLES.values()) {
            String prefix = candidate.getTableName().toLowerCase(Locale.ROOT) + "_";
            if (candidate.isTemplate() && lower.startsWith(prefix) && lower.length() > prefix.length() && prefix.length() > longest) {
                longest = prefix.length();
                defined = candidate.getTableName();
            }
        }
        return defined;
    }

    public static synchronized List<TableDefinition> getTableDefinitions() {
        return new ArrayList<>(TABLES.values());
    }

    /** Registers the dictionary's tables; a table with the same name (ignoring case) is replaced. */
    public static synchronized void addDataDictionaryConfiguration(DataDictionary dictionary) {
        for (TableDefinition td : dictionary.getTableDefinitions()) {
            TABLES.remove(td.getTableName().toLowerCase(Locale.ROOT));
            TABLES.put(td.getTableName().toLowerCase(Locale.ROOT), td);
        }
    }

    public static PiiValueHandler getPiiValueHandler() {
        return PII_VALUE_HANDLER;
    }

    /** The mask kind for a PII key: no attributes are configured in the stand-in, so the key itself. */
    public static String getAttribute(String piiKey) {
        return piiKey;
    }
}
