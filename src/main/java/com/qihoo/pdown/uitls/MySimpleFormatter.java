/*
 * Formats java.util.logging records as single lines of month-day, time with milliseconds, level
 * and message.
 */
package com.qihoo.pdown.uitls;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** One line per record: time, level, message. */
public class MySimpleFormatter extends Formatter {
    private final SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Synchronized because the one shared SimpleDateFormat keeps mutable state.
     */
    @Override
    public synchronized String format(LogRecord record) {
        // getMessage gives the raw text, so {0}-style parameters stay unfilled.
        return mFormat.format(new Date(record.getMillis())) + " " + record.getLevel() + " " + record.getMessage() + "\n";
    }
}
