package com.teldedex.batteryguru.utility;

import android.database.Cursor;

import java.io.FileWriter;
import java.util.Date;

public abstract class Logger {
    private static final String APP = "Battery Guru";
    private static final Date date = new Date();
    private static FileWriter fw;

    public static void log(Cursor c) {
    }

    public static void log(String msg) {
    }

    public static void log(Throwable ex) {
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
