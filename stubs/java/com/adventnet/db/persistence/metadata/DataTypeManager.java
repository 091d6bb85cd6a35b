// Stand-in for the persistence framework's user-defined data type manager; the stand-in has no such types.
package com.adventnet.db.persistence.metadata;

public class DataTypeManager {
    /** There are no type definitions to read. */
    public static void initialize(String dir) {
    }
}
