// Stand-in for the persistence framework's utilities: the DB password provider.
package com.adventnet.persistence;

import java.util.Properties;

public class PersistenceUtil {

    public interface DBPasswordProvider {
        String getPassword(Properties dbProps);
    }

    /** Reads the password as it is from the "password" property. */
    public static DBPasswordProvider getDBPasswordProvider() {
        return props -> props.getProperty("password");
    }
}
