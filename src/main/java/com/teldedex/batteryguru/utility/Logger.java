/*
 * Writes debug and error messages to logcat under one fixed tag. The Throwable overload includes
 * the stack trace, and String.valueOf turns a null message into "null".
 */
package com.teldedex.batteryguru.utility;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.io.FileWriter;
import java.util.Date;

public abstract class Logger {
    private static final String APP = "Battery Guru";
    private static final Date date = new Date();
    private static FileWriter fw;

    public static void log(Cursor c) {
        Log.d(APP, DatabaseUtils.dumpCursorToString(c));
    }

    public static void log(String msg) {
        Log.d(APP, msg);
    }

    public static void log(Throwable ex) {
        Log.e(APP, String.valueOf(ex.getMessage()), ex);
    }

    protected void finalize() throws Throwable {
        try {
            if (fw != null) {
                fw.close();
            }
        } finally {
            super.finalize();
        }
    }
}
