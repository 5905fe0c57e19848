/*
 * Sends usage statistics to the server over XML-RPC, either one row or a batch. Both methods
 * report "Success" for any non-null reply and "Error" when the reply is null or the call throws.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.utils.MCrypt;

import de.timroes.axmlrpc.XMLRPCClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrupalStatistics {

    public static String sendEvents(SharedPreferences _prefs, Context context, Map<String, String> row) {
        String resultString = "Error";
        try {
            // The single-row call is signed with the MD5 of a fixed string, not of the row's
            // contents.
            String hashTest = "hejsan";
            XMLRPCClient client  = DrupalXMLRPC.getDrupalXML(_prefs, context);

            Object result = client.call("goget.statistics_add", row, MCrypt.md5(hashTest));

            if( result != null)
            {
                resultString = "Success";
            }

        } catch (Exception ex) {
            Log.e("DrupalStatistics", "sendEvents", ex);
        }
        return resultString;
    }

    public static String sendEvents(SharedPreferences _prefs, Context context, ArrayList<HashMap<String, String>> items) {
        String resultString = "Error";

        try {
            String hashTest = "";

            XMLRPCClient client = DrupalXMLRPC.getDrupalXML(_prefs, context);

            // The batch signature is the event_id values joined in list order, e.g. ids "5" and
            // "6" give "56". It is sent both plain and as its MD5.
            for( HashMap<String, String> item : items )
            {
                hashTest = hashTest + item.get("event_id");
            }

            Object result = client.call("goget.statistics_add_batch", items, hashTest, MCrypt.md5(hashTest));

            if( result != null)
            {
                resultString = "Success";
            } else
            {
                resultString = "Error";
            }

        } catch (Exception ex) {
            resultString = "Error";
            Log.e("DrupalStatistics", "sendEvents", ex);
        }
        return resultString;
    }
}
