/*
 * Writes a string to a file on a new background thread, so the caller returns at once without
 * waiting for the write or learning whether it succeeded. Each overload ends in the three-argument
 * form, where a null directory means the external storage root. The file is created if missing and
 * then either appended to or overwritten. Exceptions inside the write are only logged.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class ThreadFileWriter {

    public static void writeText(File file, String message, boolean append){
        // Splits the file into the absolute path of its parent directory and its name.
        writeText(file.getParentFile().getAbsolutePath(), file.getName(), message, append);
    }

    public static void writeText( String fileName, String message, boolean append){
        writeText(null, fileName, message, append);
    }

    public static void writeText(final String directory, final String fileName, final String message, final boolean append){
        // Resolved on the calling thread, before the worker starts.
        final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        Thread trd = new Thread(new Runnable() {
            public void run() {
                // Prepares a Looper for the worker thread.
                Looper.prepare();
                try {
                    File file = new File(directory != null ? directory : baseDir, fileName);
                    // Creates the file when it does not exist yet; an existing file is left as it
                    // is.
                    file.createNewFile();

                    FileWriter filewriter = new FileWriter(file, append);
                    BufferedWriter buffWriter = new BufferedWriter(filewriter);

                    try {
                        buffWriter.write(message);
                    } finally {
                        // Closing the buffered writer flushes the message to disk and also closes
                        // the underlying FileWriter.
                        buffWriter.close();
                    }
                } catch (Exception ex) {
                    Log.e("ThreadFileWriter", "writeText:", ex);
                }
            }
        });
        // Logs any throwable that escapes the run method so the worker failing is recorded rather
        // than silent.
        trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("ThreadFileWriter", "Thread crashed: ", e);
            }
        });
        trd.start();
    }


}
