// Stand-in for the application's configuration lookup: values are system properties.
package com.zoho.conf;

public class Configuration {

    public static String getString(String key) {
        return System.getProperty(key);
    }
}
