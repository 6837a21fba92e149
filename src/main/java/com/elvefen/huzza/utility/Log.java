package com.elvefen.huzza.utility;

/**
 * Wrapper of Android Log.
 */
public class Log {
    
    /**
     * Order matters: a message is printed when its level's ordinal is at or above the configured
     * level, so new levels must be inserted by severity and NONE must stay last to silence
     * everything.
     */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        NONE,
    }
    
    /** log level of application */
    private static LogLevel sLogLevel = LogLevel.DEBUG;

    /**
     * Set application log level.
     * 
     * @param logLevel log level of application
     */
    public static void setLogLevel(LogLevel logLevel) {
        // Takes effect for all later calls in the process; passing NONE suppresses every method
        // below, passing null makes them throw.
        sLogLevel = logLevel;
    }
    
    /***
     * Send a verbose log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param log The message you would like logged.
     */
    public static void v(String tag, String log) {
        // Only passes when the level is VERBOSE, the lowest ordinal.
        if (sLogLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) {
            android.util.Log.v(tag, log);
        }
    }
    
    /***
     * Send a debug log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param log The message you would like logged.
     */
    public static void d(String tag, String log) {
        if (sLogLevel.ordinal() <= LogLevel.DEBUG.ordinal()) {
            android.util.Log.d(tag, log);
        }
    }
    
    /***
     * Send an info log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param log The message you would like logged.
     */
    public static void i(String tag, String log) {
        if (sLogLevel.ordinal() <= LogLevel.INFO.ordinal()) {
            android.util.Log.i(tag, log);
        }
    }
 
    /***
     * Send a warn log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param log The message you would like logged.
     */
    public static void w(String tag, String log) {
        if (sLogLevel.ordinal() <= LogLevel.WARN.ordinal()) {
            android.util.Log.w(tag, log);
        }
    }
    
    /***
     * Send an error log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param log The message you would like logged.
     */
    public static void e(String tag, String log) {
        // Still suppressed when the level is NONE, since NONE's ordinal is above ERROR's.
        if (sLogLevel.ordinal() <= LogLevel.ERROR.ordinal()) {
            android.util.Log.e(tag, log);
        }
    }

}
