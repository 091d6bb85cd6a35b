// Stand-in for the persistence framework's metadata loader.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.net.URL;

public class MetaDataAccess {

    /** Parses the dictionary and registers its tables in MetaDataUtil. */
    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws Exception {
        DataDictionary dictionary = DataDictionaryParser.getDataDictionary(url);
        MetaDataUtil.addDataDictionaryConfiguration(dictionary);
        return dictionary;
    }
}
