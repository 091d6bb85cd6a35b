// Stand-in for the persistence framework's metadata: a metadata lookup or load failure.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String message) {
        super(message);
    }
}
