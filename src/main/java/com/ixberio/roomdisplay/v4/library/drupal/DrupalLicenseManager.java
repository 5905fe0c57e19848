/*
 * Registers and unregisters this device's license code with the server over XML-RPC. Both methods
 * send the code, the device MAC and an MD5 of the concatenated values. They accept a success reply
 * only when its "auth" field echoes that hash, and return the server's "code" in code mode,
 * otherwise its "result" or "message".
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.v4.library.R;

import de.timroes.axmlrpc.XMLRPCClient;

import java.util.Map;

public class DrupalLicenseManager {

	public static String doRegistration(SharedPreferences _prefs, Context context, String code, boolean errorCode) {
		// Unlike DrupalActions, the default stays "Error" even in code mode. Any exception,
		// including a reply without a "result" key, returns it.
		String resultString = "Error";
		try {
            String MAC = NetworkUtils.getMAC(context);
            String version = context.getString(R.string.app_version_number);
            // Hash order is code, MAC, app version; e.g. code "K", MAC "M" and version "V" hash
            // the string "KMV".
            String hashTest = code + MAC + version;
            XMLRPCClient client  = DrupalXMLRPC.getDrupalXML(_prefs, context);

            Map<String, String> result = (Map<String, String>) client.call("goget.create", code, MAC, version, MCrypt.md5(hashTest));

            if (result.get("result").equals("success")) {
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
		} catch (Exception err) {
			err.toString();
		}
		return resultString;
	}

	public static String doRemoveRegistration(SharedPreferences _prefs, Context context, String code, String username, String password, boolean errorCode) {
        String resultString = "Error";
        try {
            String MAC = NetworkUtils.getMAC(context);
            // The removal hash leaves out the app version: it is code + MAC only.
            String hashTest = code + MAC;
            // Logs in with the credentials passed in rather than the stored ones, so removal can
            // run under a different account.
            XMLRPCClient client = DrupalXMLRPC.getDrupalXML(context, username, password);

            Map<String, String> result = (Map<String, String>) client.call("goget.remove", code, MAC, MCrypt.md5(hashTest));

            if (result.get("result").equals("success")) {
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
        } catch (Exception err) {

        }
        return resultString;
    }
}
