package com.honeywell.misc;

import com.fullstory.FS;

/**
 * This class handles all of the logging for HSM
 */
public class HSMLog {

    /**
     * When false, d and trace emit nothing; errors from e are always logged.
     */
    private static boolean debugEnabled = false; //disable debug logs

    //log a debug
    public static void d(String tag, String msg)
    {
        if(debugEnabled)
            FS.log_d(tag,msg);
    }


    //log an error
    public static void e(String msg)
    {
        FS.log_e("HSMLog", msg);
    }

    //log an exception
    public static void e(Exception ex)
    {
        // Frame 0 is where the exception was thrown. An exception with an empty stack trace throws
        // ArrayIndexOutOfBoundsException here.
        StackTraceElement stackTraceElement = ex.getStackTrace()[0];
        String className = stackTraceElement.getClassName();
        String methodName = stackTraceElement.getMethodName();
        String message = ex.getMessage();
        e("Caught Exception in Class: " + className + "\r\nMethod: " + methodName
                + "()\r\nMessage: " + message);
    }


    //log a debug message
    public static void d(String msg)
    {
        if(debugEnabled)
            FS.log_d("HSMLog", msg);
    }


    //log the current method where it was called
    public static void trace()
    {
        if (debugEnabled)
        {
            StackTraceElement[] lines = Thread.currentThread().getStackTrace();
            // Index 3 is taken as trace's caller, after the frames of getStackTrace and trace
            // itself; this depends on the runtime's frame layout.
            String className = lines[3].getClassName();
            String functionName = lines[3].getMethodName();
            d("Class: " + className + " Method: " + functionName);
        }
    }
}
