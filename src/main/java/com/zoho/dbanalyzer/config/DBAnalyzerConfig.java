/*
 * Validates the options of one run, loads the input conf and gives read access to the result. The
 * constructor checks each text option against its allowed values, resolves both database types and
 * their params files, and reads the conf JSON from the base directory or the bundled default. It
 * also builds the progress notifier. It sets four static fields that the rest of the program reads
 * without an instance, so the last config built decides them for the whole JVM. ConfigBuilder only
 * gathers the raw values.
 */
package com.zoho.dbanalyzer.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.dbanalyzer.exception.InputInvalidException;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.input.InputConf;
import com.zoho.dbanalyzer.progress.ProgressNotifier;
import com.zoho.dbanalyzer.utils.PropertyFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

/**
 * The validated settings of one run: databases, output options and the input conf.
 */
public class DBAnalyzerConfig {
    /**
     * These fields are static and rewritten by every constructor call, so the static getters
     * return the values of the most recently built config.
     */
    private static boolean schemaCompare;
    private static boolean dataCompare;
    private static boolean commonTableInput;
    private static int workerPoolSize;

    private final DBType srcDbType;
    private final DBType destDbType;
    private final Properties sourceDBProperties;
    private final Properties destDBProperties;
    private final String fileExtension;
    private final String fileWriterFormat;
    private final String baseDir;
    private final Set<String> tablesToInclude;
    private final InputConf inputConf;
    private final ProgressNotifier progressNotifier;

    public DBAnalyzerConfig(ConfigBuilder builder) {
        // Example: null gives summary, and " Verbose " is trimmed, matched ignoring case and
        // stored as verbose. "loud" throws an input error.
        String consoleMode = validate("console mode", builder.consoleMode, "summary", "silent", "verbose");
        fileExtension = validate("file extension", builder.fileExtension, "text", "json");
        fileWriterFormat = validate("file mode", builder.fileWriterFormat, "full", "summary", "table", "sql", "serialize");
        // Compare alone has no default: when it is null, both comparisons run.
        String compare = builder.compare == null ? null : validate("compare", builder.compare, "schema", "data");
        srcDbType = DBType.getDBType(builder.sourceDB);
        destDbType = DBType.getDBType(builder.destDB);
        // When the database type is null, no properties are read. Otherwise a params path is
        // required, or an input error is thrown.
        sourceDBProperties = readProperties(srcDbType, builder.sourceDBParamsPath);
        destDBProperties = readProperties(destDbType, builder.destDBParamsPath);
        baseDir = builder.baseDir;
        tablesToInclude = builder.tablesToInclude;
        // The conf is looked for at baseDir/conf/dbanalyzer.json.
        inputConf = loadInputConf(new File(baseDir, "conf" + File.separator + "dbanalyzer.json"));
        progressNotifier = new ProgressNotifier(consoleMode);
        // Example: compare set to schema makes schemaCompare true and dataCompare false, while
        // null makes both true.
        schemaCompare = compare == null || compare.equals("schema");
        dataCompare = compare == null || compare.equals("data");
        // True when the conf's common table list has at least one entry.
        commonTableInput = !inputConf.getCommon().getTables().isEmpty();
        workerPoolSize = inputConf.getCommon().getWorkerPoolSize();
    }

    /**
     * Null gives the first (default) value; any other value must be one of the allowed, ignoring case.
     */
    private static String validate(String option, String value, String... allowed) {
        if (value == null) {
            return allowed[0];
        }
        // The value returned is the allowed constant, not the caller's text, so later checks such
        // as fileWriterFormat against serialize can use exact equals.
        return Arrays.stream(allowed).filter(value.trim()::equalsIgnoreCase).findFirst()
                .orElseThrow(() -> new InputInvalidException("Invalid " + option + " :: " + value + ", expected one of " + String.join(", ", allowed)));
    }

    private static Properties readProperties(DBType dbType, String paramsPath) {
        if (dbType == null) {
            return null;
        }
        if (paramsPath == null) {
            throw new InputInvalidException("Database params file path must be specified for the database " + dbType.value());
        }
        return PropertyFileUtil.validateAndReadDBProperties(dbType, paramsPath);
    }

    /**
     * The conf file of the base directory replaces the default one shipped with the analyzer.
     */
    private static InputConf loadInputConf(File confFile) {
        // Fields are bound directly whatever their visibility, and unknown JSON keys are ignored
        // instead of failing the read.
        ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            if (confFile.isFile()) {
                return mapper.readValue(confFile, InputConf.class);
            }
            // The classpath resource is used only when the conf file is absent or not a regular
            // file.
            try (InputStream in = DBAnalyzerConfig.class.getResourceAsStream("/dbanalyzer.json")) {
                return mapper.readValue(in, InputConf.class);
            }
        } catch (IOException e) {
            // Any read or parse error, from either source, is reported as an input error that
            // names the base directory's conf file path.
            throw new InputInvalidException("Unable to read the input conf " + confFile + " :: " + e.getMessage(), e);
        }
    }

    public static boolean isSchemaCompare() {
        return schemaCompare;
    }

    public static boolean isDataCompare() {
        return dataCompare;
    }

    public static boolean isCommonTableInput() {
        return commonTableInput;
    }

    public static int getWorkerPoolSize() {
        return workerPoolSize;
    }

    public InputConf getInputConf() {
        return inputConf;
    }

    public ProgressNotifier getProgressNotifier() {
        return progressNotifier;
    }

    public DBType getSrcDbType() {
        return srcDbType;
    }

    public DBType getDestDbType() {
        return destDbType;
    }

    public Properties getSourceDBProperties() {
        return sourceDBProperties;
    }

    public Properties getDestDBProperties() {
        return destDBProperties;
    }

    public Set<String> getTablesToInclude() {
        return tablesToInclude;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getFileWriterFormat() {
        return fileWriterFormat;
    }

    /**
     * Diffs go under baseDir/diff.
     */
    public String getDiffDirPath() {
        return new File(baseDir, "diff").getPath();
    }

    /**
     * The setters store values exactly as given and return the builder for chaining; all checking
     * happens in the DBAnalyzerConfig constructor.
     */
    public static class ConfigBuilder {
        private String sourceDB;
        private String sourceDBParamsPath;
        private String destDB;
        private String destDBParamsPath;
        private String consoleMode;
        private String compare;
        private String fileExtension;
        private String fileWriterFormat;
        private String baseDir;
        private Set<String> tablesToInclude;

        public ConfigBuilder setSourceDB(String sourceDB) {
            this.sourceDB = sourceDB;
            return this;
        }

        public ConfigBuilder setSourceDBParamsPath(String sourceDBParamsPath) {
            this.sourceDBParamsPath = sourceDBParamsPath;
            return this;
        }

        public ConfigBuilder setDestDB(String destDB) {
            this.destDB = destDB;
            return this;
        }

        public ConfigBuilder setDestDBParamsPath(String destDBParamsPath) {
            this.destDBParamsPath = destDBParamsPath;
            return this;
        }

        public ConfigBuilder setConsoleMode(String consoleMode) {
            this.consoleMode = consoleMode;
            return this;
        }

        public ConfigBuilder setCompare(String compare) {
            this.compare = compare;
            return this;
        }

        public ConfigBuilder setFileExtension(String fileExtension) {
            this.fileExtension = fileExtension;
            return this;
        }

        public ConfigBuilder setFileWriterFormat(String fileWriterFormat) {
            this.fileWriterFormat = fileWriterFormat;
            return this;
        }

        public ConfigBuilder setBaseDir(String baseDir) {
            this.baseDir = baseDir;
            return this;
        }

        public ConfigBuilder setTablesToInclude(Set<String> tablesToInclude) {
            this.tablesToInclude = tablesToInclude;
            return this;
        }
    }
}
