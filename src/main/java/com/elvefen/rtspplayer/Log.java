/*
 * Filters log calls against one process-wide minimum level before passing them to
 * android.util.Log. Each method compares the stored level's ordinal with its own, so NONE, the
 * last constant, silences all five, and the default DEBUG drops only verbose output.
 */
package com.elvefen.rtspplayer;

public class Log {

    public enum LogLevel {

        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        NONE
    }
    
    private static LogLevel mLogLevel = LogLevel.DEBUG;

    
    /**
     * Takes effect for every later call from any class, since the level is a single static field.
     */
    public static void setLogLevel(LogLevel level) {
        mLogLevel = level;
    }
    
    public static void v(String tag, String log) {
        if(mLogLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
            android.util.Log.v(tag, log);
    }
    
    public static void d(String tag, String log) {
        if(mLogLevel.ordinal() <= LogLevel.DEBUG.ordinal())
            android.util.Log.d(tag, log);
    }
    
    public static void i(String tag, String log) {
        if(mLogLevel.ordinal() <= LogLevel.INFO.ordinal())
            android.util.Log.i(tag, log);
    }
    
    public static void w(String tag, String log) {
        if(mLogLevel.ordinal() <= LogLevel.WARN.ordinal())
            android.util.Log.w(tag, log);
    }
    
    public static void e(String tag, String log) {
        if(mLogLevel.ordinal() <= LogLevel.ERROR.ordinal())
            android.util.Log.e(tag, log);
    }
}
