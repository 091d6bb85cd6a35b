/*
 * Holds the diff directory and base file names fixed at construction, plus PII masking settings
 * that may be set later.
 */
package com.zoho.dbanalyzer.io;

/**
 * Where and how the diff files are written.
 */
public class FileOutputProperties {
    private final String diffDir;
    /**
     * Base names without extension; DiffWriter adds .txt or .json, and .sql to the script name.
     */
    private final String schemaDiffFileName;
    private final String dataDiffFileName;
    private final String scriptFileName;
    /**
     * DiffWriter masks data values only when maskPIIData is true and this handler is non-null.
     */
    private PIIHandler piiHandler;
    private boolean maskPIIData;

    public FileOutputProperties(String diffDir, String schemaDiffFileName, String dataDiffFileName, String scriptFileName) {
        this.diffDir = diffDir;
        this.schemaDiffFileName = schemaDiffFileName;
        this.dataDiffFileName = dataDiffFileName;
        this.scriptFileName = scriptFileName;
    }

    public String getDiffDir() {
        return diffDir;
    }

    public String getSchemaDiffFileName() {
        return schemaDiffFileName;
    }

    public String getDataDiffFileName() {
        return dataDiffFileName;
    }

    public String getScriptFileName() {
        return scriptFileName;
    }

    public PIIHandler getPiiHandler() {
        return piiHandler;
    }

    public void setPiiHandler(PIIHandler piiHandler) {
        this.piiHandler = piiHandler;
    }

    public boolean isMaskPIIData() {
        return maskPIIData;
    }

    public void setMaskPIIData(boolean maskPIIData) {
        this.maskPIIData = maskPIIData;
    }
}
