/*
 * Static helpers that print one line to standard output or standard error.
 */
package com.zoho.dbanalyzer.io;

/**
 * Console output of the analyzer.
 */
public class ConsoleOut {
    public static final int OUT = 1;
    public static final int ERR = 2;

    private ConsoleOut() {
    }

    public static void println(String message) {
        println(OUT, message);
    }

    /**
     * Any stream value other than ERR prints to standard output.
     */
    public static void println(int stream, String message) {
        (stream == ERR ? System.err : System.out).println(message);
    }
}
