/*
 * Downloads a settings document over plain HTTP and returns the body decoded as UTF-8. It returns
 * "404" for a not-found answer and an empty string for any other failure, so callers must check
 * for both before parsing. getBaseUrl builds the root URL on port 8080 for a given host.
 */
package com.ixberio.roomdisplay.v4.library.settings;

import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OfflineSettingsFetcher {
    private static final String TAG = "OfflineSettingsFetcher";

    public static String downloadSettings(String url) {
        HttpURLConnection con = null;
        InputStream is;

        try {
            URL newurl = new URL(url);
            con = (HttpURLConnection) newurl.openConnection();
            // Only connecting is limited to 10 seconds; reading uses the connection's default
            // timeout.
            con.setConnectTimeout(10000);

            // Checked before reading: getInputStream throws on a 404 answer
            if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return "404";
            }

            is = con.getInputStream();
            BufferedInputStream buf = new BufferedInputStream(is);
            ByteArrayOutputStream sw = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            // Copies the body in 1024-byte chunks until read returns -1, so the whole response is
            // held in memory.
            for (int n; (n = buf.read(buffer)) != -1; ) {
                sw.write(buffer, 0, n);
            }

            buf.close();

            return sw.toString("UTF-8");
        } catch (FileNotFoundException ex) {
            // Reached when getInputStream reports a missing resource despite the status check
            // above.
            Log.e(TAG, "Unable to download json.");
            return "";
        } catch (Throwable ex) {
            InformationHandler.logException(null, TAG, "downloadSettings", ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // Reached after the general catch has logged the error.
        return "";
    }

    public static String getBaseUrl(String url) {
        return String.format("http://%s:8080/", url);
    }
}
