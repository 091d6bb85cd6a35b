/*
 * Loads a database params file as Java properties and checks it before use. Any read failure or
 * missing required key becomes an InputInvalidException that names the database type and the path.
 */
package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.exception.InputInvalidException;
import com.zoho.dbanalyzer.model.DBType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyFileUtil {

    private PropertyFileUtil() {
    }

    /**
     * Reads a database params file (Java properties: url, username, password).
     */
    public static Properties validateAndReadDBProperties(DBType dbType, String path) {
        Properties properties = new Properties();
        // try-with-resources closes the stream whether or not loading succeeds; a missing file
        // throws FileNotFoundException, an IOException, so it is reported the same way as a failed
        // read.
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            throw new InputInvalidException("Unable to read the " + dbType.value() + " database params file :: " + path, e);
        }
        for (String key : new String[] { "url", "username" }) {
            // The empty default and the trim make an absent key and a blank value fail alike, as
            // in username=   ; password is not checked and may be missing.
            if (properties.getProperty(key, "").trim().isEmpty()) {
                throw new InputInvalidException("The " + dbType.value() + " database params file " + path + " has no " + key);
            }
        }
        return properties;
    }
}
