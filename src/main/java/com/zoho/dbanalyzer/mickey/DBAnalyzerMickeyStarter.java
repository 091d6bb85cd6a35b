/*
 * One method takes the parsed analyzer model and runs the comparison, throwing any failure to the
 * caller.
 */
package com.zoho.dbanalyzer.mickey;

/**
 * Starts a comparison for the parsed command line.
 */
public interface DBAnalyzerMickeyStarter {
    void start(DBAnalyzerModel dbAnalyzer) throws Exception;
}
