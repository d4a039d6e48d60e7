package com.lanlera.shareapps.utils;

import android.util.Log;

/**
 * Logger wrapper class to hide log management from other calling classes in
 * this project. This wrapper also provides some useful utilities.
 */
public class Logger
{

    public static final String LOG_TAG = "Super Share";
    /**
     * This defaults to false, so every method is a no-op until enabled is set from this package or
     * a subclass.
     */
    protected static boolean enabled;

    /**
     * Logs a verbose message to logcat. The calling class and method are
     * prepended to the message for ease of reference.
     */
    public static void logVerbose(String text)
    {
        if (enabled)
        {
            Log.v(LOG_TAG, buildLogMessage(text));
        }
    }

    /**
     * Logs an error message to logcat with the given log tag.
     */
    public static void logErrorWithTag(String tag, String text)
    {
        if (enabled)
        {
            // Unlike the other methods, the caller's class and method are not prepended here.
            Log.e(tag, text);
        }
    }

    /**
     * Logs an exception to logcat. The calling class and method are prepended
     * to the message for ease of reference.
     */
    public static void logThrowable(String text, Throwable throwable)
    {
        if (enabled)
        {
            Log.e(LOG_TAG, buildLogMessage(text), throwable);
        }
    }

    /**
     * Logs a debug message to logcat. The calling class and method are
     * prepended to the message for ease of reference.
     */
    public static void logDebug(String text)
    {
        if (enabled)
        {
            // This function is used to log long messages,so break it in
            // smaller parts to avoid truncation.

            String message = buildLogMessage(text);
            final int LONG_LOG_LIMIT = 1000;
            int subLength;
            // Messages are logged in 1000-character chunks. 2500 characters log 0-1000, 1000-2000
            // and 2000-2500. A length that is an exact multiple of 1000 ends with an empty chunk.
            for (int i = 0; i <= message.length() / LONG_LOG_LIMIT; i++)
            {
                subLength = (i + 1) * LONG_LOG_LIMIT;
                if (subLength > message.length())
                {
                    subLength = message.length();
                }
                Log.d(LOG_TAG, message.substring(i * LONG_LOG_LIMIT, subLength));
            }
        }
    }

    /**
     * Logs an info message to logcat. The calling class and method are
     * prepended to the message for ease of reference.
     */
    public static void logInfo(String text){ 
        if (enabled) Log.i(LOG_TAG, buildLogMessage(text));
    }

    /**
     * Logs an error message to logcat. The calling class and method are
     * prepended to the message for ease of reference.
     */
    public static void logError(String text){
        if (enabled) Log.e(LOG_TAG, buildLogMessage(text));
    }

    /**
     * Logs a warn message to logcat. The calling class and method are
     * prepended to the message for ease of reference.
     */
    public static void logWarning(String text){
        if (enabled) Log.w(LOG_TAG, buildLogMessage(text));
    }

    /**
     * Builds log message from text passed and stack trace being executed at the
     * moment.
     * 
     * @param text
     *            is the text message to be displayed with log entry.
     * @return formatted string for output.
     **/
    protected static String buildLogMessage(String text)
    {
        // Frame [0] is this method, [1] is the Logger method and [2] is its caller. This holds
        // only when buildLogMessage is called directly from a Logger method that application code
        // called.
        StackTraceElement stackTrace = new Throwable().fillInStackTrace().getStackTrace()[2];
        return stackTrace.getClassName() + "." + stackTrace.getMethodName() + "(): " + text;
    }
}
