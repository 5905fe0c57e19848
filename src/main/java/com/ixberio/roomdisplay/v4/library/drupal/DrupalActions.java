/*
 * Makes XML-RPC calls to the server for push registration, ping updates and license key retrieval.
 * Each call sends the device MAC and an MD5 of its concatenated arguments. The two String methods
 * accept a success reply only when the server's "auth" field echoes that hash. In code mode they
 * return the server's "code" field, otherwise "result" or "message", and they fall back to a
 * default string when the call fails.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.v4.library.R;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import java.util.HashMap;
import java.util.Map;

public class DrupalActions {

    public static String doPushyRegister(SharedPreferences _prefs, Context context, String code, String pushyid, boolean errorCode) {
        // Default returned when the call throws or a success reply fails the auth check: "Error",
        // or "2" in code mode.
        String resultString = "Error";
        if (errorCode) {
            resultString = "2";
        }
        try {
            String MAC = NetworkUtils.getMAC(context);
            String hashTest = code + MAC + pushyid;
            XMLRPCClient client  = DrupalXMLRPC.getDrupalXML(_prefs, context);
            Map<String, String> result = (Map<String, String>) client.call("goget.push_register", code, MAC, pushyid, MCrypt.md5(hashTest));

            // A reply without a "result" key throws here and ends in the catch, leaving the
            // default.
            if (result.get("result").equals("success")) {
                // A success counts only if "auth" equals the MD5 of code + MAC + pushyid computed
                // locally; otherwise the default is kept.
                if (MCrypt.md5(hashTest).equals(result.get("auth")))
                {
                    if (errorCode) {
                        resultString = result.get("code");
                    } else {
                        resultString = result.get("result");
                    }
                }
            } else {
                if (errorCode) {
                    resultString = result.get("code");
                } else {
                    resultString = result.get("message");
                }
            }
        } catch (Exception ex) {
            InformationHandler.logException(null, "DrupalActions", "doPushyRegister", ex);
        }
        return resultString;
    }

    public static String doPingUpdate(SharedPreferences _prefs, Context context, String code, String settingsVersion, boolean errorCode) {
        String resultString = "Error";
        if (errorCode) {
            resultString = "2";
        }

        // When the stored remote username is "demomode" in any case, no call is made and the
        // default comes straight back.
        if (!_prefs.getString(context.getString(R.string.pref_v4_remote_username), "").equalsIgnoreCase("demomode")) {
            try {
                String MAC = NetworkUtils.getMAC(context);
                String version = context.getString(R.string.app_version_number);
                // The hash is code, MAC, app version and settingsVersion joined in that order, and
                // the reply's auth is compared with the same value.
                String hashTest = code + MAC + version + settingsVersion;
                XMLRPCClient client = DrupalXMLRPC.getDrupalXML(_prefs, context);
                Map<String, String> result = (Map<String, String>) client.call("goget.ping", code, MAC, version, settingsVersion, MCrypt.md5(hashTest));

                if (result.get("result").equals("success")) {
                    if (MCrypt.md5(hashTest).equals(result.get("auth"))) {
                        if (errorCode) {
                            resultString = result.get("code");
                        } else {
                            resultString = result.get("result");
                        }
                    }
                } else {
                    if (errorCode) {
                        resultString = result.get("code");
                    } else {
                        resultString = result.get("message");
                    }
                }
            } catch (Exception ex) {
                InformationHandler.logException(null, "DrupalActions", "doPingUpdate", ex);
            }
        }

        return resultString;
    }

    /**
     * Unlike the other methods, this one lets XMLRPCException reach the caller. A non-numeric
     * app_major_number resource throws NumberFormatException.
     */
    public static Map<String, String> retriveKeys(SharedPreferences _prefs, Context context, boolean errorCode) throws XMLRPCException {
        Map<String, String> items = new HashMap<String, String>();

        String username = _prefs.getString(context.getString(R.string.pref_v4_remote_username), "");
        // Removes the test marker the same way DrupalXMLRPC does when logging in, so the username
        // that is sent and hashed matches the login name.
        if (username.startsWith("rdctest:")) {
            username = username.replace("rdctest:", "");
        }
        int majorVersion = Integer.parseInt(context.getString(R.string.app_major_number));
        String MAC = NetworkUtils.getMAC(context);
        String hashTest = username + MAC;
        XMLRPCClient client = DrupalXMLRPC.getDrupalXML(_prefs, context);

        Object[] result = (Object[]) client.call("goget.retrieve_keys", username, MAC, MCrypt.md5(hashTest), majorVersion);

        // Builds a licensekey to roomname map. A later entry with the same license key replaces an
        // earlier one, and an entry that fails the cast is logged and skipped.
        for (int i = 0; i < result.length; i++) {
            try {
                Map<String, String> setting = (Map<String, String>) result[i];

                String licensekey = setting.get("licensekey");
                String roomname = setting.get("roomname");

                items.put(licensekey, roomname);
            } catch (Exception ex) {
                InformationHandler.logException(null, "DrupalActions", "retriveKeys", ex);
            }
        }

        return items;
    }
}
