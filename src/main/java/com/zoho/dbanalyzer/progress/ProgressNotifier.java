/*
 * Counts the tables to compare and the tables done in atomic counters, which worker threads can
 * update concurrently. Every message is routed by its mode and by the console mode fixed at
 * construction.
 */
package com.zoho.dbanalyzer.progress;

import com.zoho.dbanalyzer.io.ConsoleOut;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Prints progress to the console by console mode: silent prints nothing, summary prints SUMMARY
 * messages, verbose prints both kinds and the progress of each table.
 */
public class ProgressNotifier {
    private final String consoleMode;
    private final AtomicInteger total = new AtomicInteger();
    private final AtomicInteger done = new AtomicInteger();

    public ProgressNotifier(String consoleMode) {
        this.consoleMode = consoleMode;
    }

    public void addTotal(int tables) {
        total.addAndGet(tables);
    }

    public void printMessage(ProgressNotifierMode mode, String message) {
        // Any other console mode, such as silent, prints nothing; a null console mode throws
        // NullPointerException here.
        if (consoleMode.equals("verbose") || (consoleMode.equals("summary") && mode == ProgressNotifierMode.SUMMARY)) {
            ConsoleOut.println(message);
        }
    }

    public void updateProgress(String table) {
        // Increments done before reading total, so the third table out of ten prints Progress ::
        // 3/10 (name), in verbose mode only.
        printMessage(ProgressNotifierMode.VERBOSE, "Progress :: " + done.incrementAndGet() + "/" + total.get() + " (" + table + ")");
    }
}
