/*
 * Holds the input conf as three sections, common, schema and data, each created with its defaults,
 * so a conf that leaves out a section or a field still gives usable values. Table lists choose
 * what is compared, TableRule lists choose what is skipped per table, and the two map subclasses,
 * keyed by DBType.value(), give the type aliases and the types whose lengths are compared.
 * setPIIHandler is the only setter in these classes; every other field is only read through its
 * getter.
 */
package com.zoho.dbanalyzer.model.input;

import com.zoho.dbanalyzer.model.DBType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The input conf, dbanalyzer.json: what to compare and how.
 */
public class InputConf {
    /**
     * Each section starts as a default instance, so a conf without it still yields that section's
     * defaults.
     */
    private Common common = new Common();
    private Schema schema = new Schema();
    private Data data = new Data();

    public Common getCommon() {
        return common;
    }

    public Schema getSchema() {
        return schema;
    }

    public Data getData() {
        return data;
    }

    /** A table to compare, with the columns to compare (null or empty: all). */
    public static class TableInput {
        private String name;
        private List<String> columns;

        public String getName() {
            return name;
        }

        public List<String> getColumns() {
            return columns;
        }
    }

    public static class Common {
        private boolean loadMetadataFromDdXml = true;
        private int workerPoolSize = 4;
        private List<TableInput> tables = new ArrayList<>();

        public boolean getLoadMetadataFromDdXml() {
            return loadMetadataFromDdXml;
        }

        public int getWorkerPoolSize() {
            return workerPoolSize;
        }

        public List<TableInput> getTables() {
            return tables;
        }
    }

    public static class Schema {
        /**
         * Default file names used when the conf does not give its own.
         */
        private String diffFileName = "schema_diff";
        private String scriptFileName = "schema_script";
        private List<TableInput> tables = new ArrayList<>();
        private List<TableRule> rules = new ArrayList<>();
        /**
         * Both start as empty maps, so lookups give null or false until the conf fills them in.
         */
        private DatatypeAliase datatypeAliase = new DatatypeAliase();
        private MaxlengthComparable maxlengthComparable = new MaxlengthComparable();

        public String getDiffFileName() {
            return diffFileName;
        }

        public String getScriptFileName() {
            return scriptFileName;
        }

        public List<TableInput> getTables() {
            return tables;
        }

        public List<TableRule> getRules() {
            return rules;
        }

        public DatatypeAliase getDatatypeAliase() {
            return datatypeAliase;
        }

        public MaxlengthComparable getMaxlengthComparable() {
            return maxlengthComparable;
        }
    }

    public static class Data {
        private String diffFileName = "data_diff";
        private int inMemoryRowSize = 1000;
        /**
         * Null by default; setPIIHandler lets this value be replaced after the conf is loaded.
         */
        private String PIIHandler;
        /**
         * Masking is on unless the conf turns it off; the getter is named maskPII() rather than
         * following the get or is pattern.
         */
        private boolean maskPII = true;
        private List<TableInput> tables = new ArrayList<>();
        private List<TableRule> rules = new ArrayList<>();

        public String getDiffFileName() {
            return diffFileName;
        }

        public int getInMemoryRowSize() {
            return inMemoryRowSize;
        }

        public String getPIIHandler() {
            return PIIHandler;
        }

        public void setPIIHandler(String piiHandler) {
            this.PIIHandler = piiHandler;
        }

        public boolean maskPII() {
            return maskPII;
        }

        public List<TableInput> getTables() {
            return tables;
        }

        public List<TableRule> getRules() {
            return rules;
        }
    }

    /** DB type -> type of the data dictionary -> the lower-case DB type names that mean it. */
    public static class DatatypeAliase extends HashMap<String, Map<String, List<String>>> {
        /**
         * Looks up by dbType.value() and then by the upper-cased type. For example, POSTGRES with
         * varchar reads get("postgres").get("VARCHAR"). A missing database entry, a null type or a
         * missing type key all give null.
         */
        public List<String> getDatatypeAliases(DBType dbType, String type) {
            Map<String, List<String>> aliases = get(dbType.value());
            return aliases == null || type == null ? null : aliases.get(type.toUpperCase());
        }
    }

    /** DB type -> the types whose maximum length is compared. */
    public static class MaxlengthComparable extends HashMap<String, List<String>> {
        /**
         * Compares the type, ignoring case, with the list stored under dbType.value(). With
         * {"mysql": ["varchar"]}, MYSQL with VARCHAR gives true; a database with no entry or a
         * null type gives false.
         */
        public boolean isMaxLengthComparable(DBType dbType, String type) {
            List<String> types = get(dbType.value());
            return types != null && type != null && types.stream().anyMatch(type::equalsIgnoreCase);
        }
    }
}
