package com.garsavex.helpers;

import android.util.Log;

import com.garsavex.BuildConfig;

/**
 * The app's logger. The tag is the simple name of the class that logs (or a given tag). Verbose,
 * debug and info lines are written only while logging is enabled (debug builds, or developer
 * options switched on); warnings and errors are always written.
 */
public final class TwLog {

    private static volatile boolean sLoggingEnabled = BuildConfig.DEBUG;

    private TwLog() {
    }

    public static boolean isLoggingEnabled() {
        return sLoggingEnabled;
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = BuildConfig.DEBUG || enabled;
    }

    private static String tag(Class<?> clazz) {
        if (clazz == null) {
            return "Garsavex";
        }
        String name = clazz.getSimpleName();
        return name.isEmpty() ? clazz.getName() : name;
    }

    private static String msg(String message) {
        return message != null ? message : "null";
    }

    public static void v(Class<?> clazz, String message) {
        v(tag(clazz), message);
    }

    public static void v(String tag, String message) {
        if (sLoggingEnabled) {
            Log.v(tag, msg(message));
        }
    }

    public static void d(Class<?> clazz, String message) {
        d(tag(clazz), message);
    }

    public static void d(String tag, String message) {
        if (sLoggingEnabled) {
            Log.d(tag, msg(message));
        }
    }

    public static void d(Class<?> clazz, String message, Throwable throwable) {
        if (sLoggingEnabled) {
            Log.d(tag(clazz), msg(message), throwable);
        }
    }

    public static void i(Class<?> clazz, String message) {
        i(tag(clazz), message);
    }

    public static void i(String tag, String message) {
        if (sLoggingEnabled) {
            Log.i(tag, msg(message));
        }
    }

    public static void i(Class<?> clazz, String message, Throwable throwable) {
        if (sLoggingEnabled) {
            Log.i(tag(clazz), msg(message), throwable);
        }
    }

    public static void w(Class<?> clazz, String message) {
        w(tag(clazz), message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, msg(message));
    }

    public static void w(Class<?> clazz, String message, Throwable throwable) {
        w(tag(clazz), message, throwable);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, msg(message), throwable);
    }

    public static void e(Class<?> clazz, String message) {
        e(tag(clazz), message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, msg(message));
    }

    public static void e(Class<?> clazz, String message, Throwable throwable) {
        e(tag(clazz), message, throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, msg(message), throwable);
    }
}
