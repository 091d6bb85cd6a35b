// Stand-in for the database model library: one column as read from the database.
package com.zoho.database.model;

import java.util.Map;

public record Column(String name, String type, int maxSize, int precision, String defaultValue, boolean isNullable, Map<MetaDataLabel, Object> properties) {

    public enum MetaDataLabel {
        IS_AUTOINCREMENT
    }
}
