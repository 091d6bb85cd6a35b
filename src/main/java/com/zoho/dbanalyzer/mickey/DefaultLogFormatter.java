/*
 * A java.util.logging Formatter that turns each LogRecord into one timestamped line and appends
 * the full stack trace of the thrown exception below it.
 */
package com.zoho.dbanalyzer.mickey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, logger and message; then the stack trace, if any.
 */
public class DefaultLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder();
        // A new SimpleDateFormat is built on every call, so this class, which is not thread-safe,
        // is never shared between logging threads; formatMessage fills in the record's parameters.
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()))).append(" [").append(record.getLevel()).append("] ")
                .append(record.getLoggerName()).append(" - ").append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            // printStackTrace already ends every line with a separator, so the trace is appended
            // as it is.
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }
}
