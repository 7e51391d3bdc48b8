/*
 * Each call starts a new su process, writes the command and then exit to its standard input, and
 * blocks until the shell ends; clearDirectory builds an rm command on top of execute.
 */
package com.solravo.ad.utils;

import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;

/**
 * Runs commands in a root shell (su), as the kiosk device allows.
 */
public class RootShell {

    private static final String TAG = RootShell.class.getSimpleName();

    /**
     * Empties a folder of external storage, given as "/Download/BuhoReserve".
     */
    public static void clearDirectory(String dir) {
        execute("rm -rf \"" + Environment.getExternalStorageDirectory().getPath() + dir + "\"/*");
    }

    /**
     * Runs the command as root and waits for it; the outcome goes to the log.
     */
    public static void execute(String command) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            Log.i(TAG, command + " -> " + process.waitFor());
        } catch (Exception e) {
            Log.e(TAG, command + " -> " + e.getMessage());
        }
    }
}
