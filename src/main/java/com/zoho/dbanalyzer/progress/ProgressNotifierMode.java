/*
 * Tags a message as summary or verbose so that ProgressNotifier.printMessage can filter it.
 */
package com.zoho.dbanalyzer.progress;

public enum ProgressNotifierMode {
    SUMMARY, VERBOSE
}
