// Stand-in for the persistence framework's data access failure.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message) {
        super(message);
    }
}
