package com.ixberio.roomdisplay.v4.library.utils;

import android.annotation.SuppressLint;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final String MEMORY_FORMAT = "%.2f %s";

    /**
     * Loads a file from the file specified by filePath.
     * @param filePath
     * @return
     */
    public static String loadFileAsString(final String filePath) throws IOException{
        final StringBuilder fileData = new StringBuilder();

        // FileReader decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new FileReader(filePath));

        final char[] buf = new char[1024];

        int numRead=0;
        // Reads 1024-char chunks until read() returns -1 at end of stream.
        while((numRead=reader.read(buf)) != -1){
            final String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }

        reader.close();

        return fileData.toString();
    }

    @SuppressLint("DefaultLocale")
    public static String getSuffixForFilesize(String mem) {
        String s;

        if (StringUtils.isEmpty(mem)) {
            s = "Unknown Memory";

        } else {
            try {
                final String[] units = new String[]{"TB", "GB", "MB", "KB"};

                for (int i = 0; i < units.length; i++) {
                    // The value is divided by 1024^3 for TB, down to 1024^0 for KB. The first
                    // quotient of at least 1 wins. For example, "2097152" gives 2097152 / 1024^2 =
                    // 2, so the result is "2.00 GB".
                    if ((Double.parseDouble(mem) / Math.pow(1024, units.length - (i + 1))) >= 1) {
                        return String.format(MEMORY_FORMAT, Double.parseDouble(mem) / Math.pow(1024, units.length - (i + 1)), units[i]);
                    }
                }

            } catch (Throwable ex) {
                InformationHandler.logException(null, TAG, "getSuffixForFilesize", ex);

            }

            // Reached when no quotient reaches 1. For example, "0.5" gives "0.50 Unknown". A
            // non-numeric string makes this parse throw NumberFormatException to the caller.
            s = String.format(MEMORY_FORMAT, Double.parseDouble(mem), "Unknown");
        }

        return s;
    }

}
