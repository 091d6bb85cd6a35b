// Stand-in for the persistence framework's PII value masker.
package com.adventnet.db.persistence.metadata.extended;

public class PiiValueHandler {

    /** Null stays null; anything else becomes as many '*' as its string form has characters. */
    public Object getMaskedValue(Object data, String piiValue) {
        return data == null ? null : "*".repeat(String.valueOf(data).length());
    }
}
