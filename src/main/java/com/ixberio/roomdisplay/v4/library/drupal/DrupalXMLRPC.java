/*
 * Builds XML-RPC clients for the server with login data, taken either from stored preferences or
 * from explicit credentials.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.v4.library.R;

import de.timroes.axmlrpc.XMLRPCClient;

import java.net.MalformedURLException;
import java.net.URL;

public class DrupalXMLRPC {

    public static XMLRPCClient getDrupalXML(SharedPreferences _prefs, Context context) {
        // Missing preferences fall back to empty credentials.
        String username = _prefs.getString(context.getString(R.string.pref_v4_remote_username), "");
        String password = _prefs.getString(context.getString(R.string.pref_v4_remote_password), "");

        return getDrupalXML(context, username, password);
    }

    public static XMLRPCClient getDrupalXML(Context context, String username, String password) {
        XMLRPCClient client = null;
        try {
            String drupalUrl = context.getString(R.string.rdc_drupal_url);
            // A username starting "rdctest:" switches to the test server URL and logs in without
            // the marker.
            if (username.startsWith("rdctest:")) {
                drupalUrl = context.getString(R.string.rdc_drupal_url_test);
                username = username.replace("rdctest:", "");
            }

            client = new XMLRPCClient(new URL(drupalUrl));
            client.setLoginData(username, password);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return client;
    }
}
