/*
 * Stored in each DataDiff as the kind of difference found.
 */
package com.zoho.dbanalyzer.model;

/**
 * Row results of a data comparison, and the two table-level outcomes.
 */
public enum DataDiffType {
    MISSING_ROW, EXTRA_ROW, VALUE_DIFFERENT, PRIMARY_KEYS_DIFFERENT, TABLE_COMPARISON_SKIPPED
}
