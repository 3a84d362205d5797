/*
 * Static logging helper that formats a message and writes it to the Android log under
 * LogConstants.TAG at INFO, DEBUG or WARN. It writes only while the volatile enabled flag is true.
 */
package com.baidu.ops.appunion.sdk.log;

import android.util.Log;

import com.baidu.ops.appunion.sdk.net.base.http.LogConstants;

public final class Logger {
    /**
     * While false, print returns at once; volatile so a change made on one thread is seen on
     * others.
     */
    private static volatile boolean enabled = false;

    public static void info(String pattern, Object... args) {
        print(Log.INFO, null, pattern, args);
    }

    public static void debug(String pattern, Object... args) {
        print(Log.DEBUG, null, pattern, args);
    }

    public static void warn(String pattern, Object... args) {
        print(Log.WARN, null, pattern, args);
    }

    /**
     * String.format runs only when args are given, so a pattern containing a literal % and no args
     * is logged unchanged. With a throwable, the message, or the throwable's own message when
     * pattern is null, is followed by a newline and the stack trace.
     */
    private static void print(int priority, Throwable error, String pattern, Object... args) {
        if (!enabled) {
            return;
        }

        if (args.length > 0) {
            pattern = String.format(pattern, args);
        }
        String log;
        if (error == null) {
            log = pattern;
        } else {
            String message = pattern == null ? error.getMessage() : pattern;
            log = String.format("%1$s\n%2$s", message, Log.getStackTraceString(error));
        }
        Log.println(priority, LogConstants.TAG, log);
    }
}
