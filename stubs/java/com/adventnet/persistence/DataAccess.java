// Stand-in for the persistence framework's data access; it creates no tables.
package com.adventnet.persistence;

public class DataAccess {

    public static void createTables(String moduleName) {
        throw new UnsupportedOperationException("The persistence stand-in creates no tables (module " + moduleName + ")");
    }
}
