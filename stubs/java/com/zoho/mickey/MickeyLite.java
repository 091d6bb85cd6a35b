// Stand-in for the persistence framework's version information.
package com.zoho.mickey;

public class MickeyLite {

    /** The stand-in's own version. */
    public String version() {
        return "4310";
    }

    /** Compares two versions numerically: -1, 0 or 1. */
    public int compare(String v1, String v2) {
        return Long.compare(Long.parseLong(v1.trim()), Long.parseLong(v2.trim()));
    }
}
