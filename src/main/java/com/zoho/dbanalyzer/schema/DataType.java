/*
 * Normalizes the column default values reported by database metadata.
 * getDefaultValueFromMetaDataString strips wrapping parentheses, quotes and casts down to a bare
 * string, and getDefaultValue then turns that string into a Java value by column type. One
 * stateless transformer is shared by every database type and thread.
 */
package com.zoho.dbanalyzer.schema;

import com.zoho.dbanalyzer.model.DBType;

import java.sql.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the default values that databases report for their columns.
 */
public final class DataType {

    /**
     * Holds no state, so one instance can serve all callers at once.
     */
    private static final DefaultValueTransformer TRANSFORMER = new DefaultValueTransformer();

    private DataType() {
    }

    /**
     * The transformer of the database type. PostgreSQL, MariaDB/MySQL and MSSQL wrap defaults in
     * ways that one set of rules strips, so all share it.
     */
    public static DefaultValueTransformer getInstance(DBType dbType) {
        return TRANSFORMER;
    }

    public static class DefaultValueTransformer {
        /** A quoted literal with optional casts: 'abc', N'abc', 'abc'::character varying, '{}'::integer[]. */
        private static final Pattern QUOTED = Pattern.compile("N?'((?:[^']|'')*)'(?:::[\\w .\"\\[\\]]+)*", Pattern.DOTALL);
        /** An unquoted value with a cast: NULL::character varying, 0::smallint. */
        private static final Pattern CAST = Pattern.compile("([\\w.+-]+)::[\\w .\"\\[\\]]+");

        /**
         * The bare default: PostgreSQL 'abc'::character varying and MariaDB 'abc' give abc, (0)
         * gives 0, NULL gives null; expressions such as nextval('s'::regclass) or
         * CURRENT_TIMESTAMP stay as they are.
         */
        public String getDefaultValueFromMetaDataString(String defaultValue, String type) {
            if (defaultValue == null) {
                return null;
            }
            String value = defaultValue.trim();
            // Strips outer parentheses repeatedly, so ((0)) gives 0; the length check makes ()
            // stop at an empty string.
            while (value.length() > 1 && value.startsWith("(") && value.endsWith(")")) {
                value = value.substring(1, value.length() - 1).trim();
            }
            Matcher quoted = QUOTED.matcher(value);
            // A quoted literal is tried first. N'ab''c' gives ab'c once doubled quotes are undone,
            // and '{}'::integer[] gives {}.
            if (quoted.matches()) {
                return quoted.group(1).replace("''", "'");
            }
            Matcher cast = CAST.matcher(value);
            // A cast on an unquoted value keeps the part before ::. For example, 0::smallint gives
            // 0, and NULL::character varying gives NULL, which the next line turns into null.
            if (cast.matches()) {
                value = cast.group(1);
            }
            // The comparison ignores case, so null and Null also give Java null.
            return value.equalsIgnoreCase("NULL") ? null : value;
        }

        /**
         * The value typed by the upper-case database type: Integer, Long, Boolean, Double or
         * java.sql.Date; other types, and values that do not parse, stay strings.
         */
        public Object getDefaultValue(String type, String value) {
            // If either input is null, the value is returned unchanged, so a null default stays
            // null.
            if (value == null || type == null) {
                return value;
            }
            try {
                // The switch compares exact strings, so the type must already be upper case; int4
                // falls to the default branch and stays a string.
                switch (type) {
                case "INT": case "INT4": case "INTEGER": case "SMALLINT": case "INT2":
                    return Integer.valueOf(value);
                case "BIGINT": case "INT8":
                    return Long.valueOf(value);
                case "BOOL": case "BOOLEAN":
                    // t, true or 1 give TRUE, and f, false or 0 give FALSE, ignoring case;
                    // anything else, such as yes, is returned as the string.
                    return value.matches("(?i)t|true|1") ? Boolean.TRUE : value.matches("(?i)f|false|0") ? Boolean.FALSE : value;
                case "FLOAT": case "FLOAT4": case "REAL": case "FLOAT8": case "DOUBLE": case "DOUBLE PRECISION": case "NUMERIC": case "DECIMAL":
                    // Whole numbers of these types still come back as Double, so NUMERIC with 10
                    // gives 10.0.
                    return Double.valueOf(value);
                case "DATE":
                    // Needs the year-month-day form; CURRENT_DATE throws and is returned as the
                    // string.
                    return Date.valueOf(value);
                default:
                    return value;
                }
            } catch (IllegalArgumentException e) {
                return value;
            }
        }
    }
}
