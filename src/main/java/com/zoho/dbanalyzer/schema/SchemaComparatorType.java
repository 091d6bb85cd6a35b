/*
 * Names the two comparison setups: metadata against a database, or two databases.
 */
package com.zoho.dbanalyzer.schema;

public enum SchemaComparatorType {
    METADATA_VS_DATABASE, DATABASE_VS_DATABASE
}
