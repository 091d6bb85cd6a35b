/*
 * Maps the lower-case database type names accepted as input to enum constants; value() gives the
 * lower-case name back, for messages and map keys.
 */
package com.zoho.dbanalyzer.model;

import com.zoho.dbanalyzer.exception.InputInvalidException;

/**
 * Database types the analyzer can read.
 */
public enum DBType {
    POSTGRES("postgres"), MYSQL("mysql"), MSSQL("mssql");

    private final String value;

    DBType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Null gives null; an unknown name throws InputInvalidException.
     */
    public static DBType getDBType(String name) {
        if (name == null) {
            return null;
        }
        // The match ignores case, so Postgres and POSTGRES both give POSTGRES.
        for (DBType type : values()) {
            if (type.value.equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new InputInvalidException("Unknown database type :: " + name + ", expected one of postgres, mysql, mssql");
    }
}
