/*
 * Masks a single cell value using the personal-data keys recorded in the loaded table and column
 * metadata. A value is returned unchanged when nothing marks it for masking.
 */
package com.zoho.dbanalyzer.mickey.io;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.extended.PiiValueHandler;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.dbanalyzer.io.PIIHandler;

public class PIIHandlerImpl implements PIIHandler {

    /**
     * Fetched once in the constructor and reused for every maskData call.
     */
    private final PiiValueHandler piiValueHandler;

    public PIIHandlerImpl() {
        piiValueHandler = MetaDataUtil.getPiiValueHandler();
    }

    @Override
    public Object maskData(String tableName, String columnName, Object data) throws MetaDataException {
        TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
        // The table-level key acts as a gate: a null value, an unknown table or an unmarked table
        // returns the input as is, and columns are looked up only for marked tables.
        if (data == null || tabDef == null || tabDef.getPiiKey() == null) {
            return data;
        }
        ColumnDefinition colDef = getColumnDefinition(tabDef, columnName);
        if (colDef == null || colDef.getPiiKey() == null) {
            return data;
        }
        // The column's key is resolved to an attribute string, which the handler uses together
        // with the raw value to build the masked result.
        String piiValue = MetaDataUtil.getAttribute(colDef.getPiiKey());
        return piiValueHandler.getMaskedValue(data, piiValue);
    }

    /**
     * Matches the column name ignoring case and returns the first match, or null when no column
     * matches.
     */
    private ColumnDefinition getColumnDefinition(TableDefinition td, String columnName) {
        for (ColumnDefinition cd : td.getColumnList()) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }
}
