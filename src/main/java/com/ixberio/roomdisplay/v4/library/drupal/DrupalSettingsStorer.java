/*
 * Pulls this device's settings from the server into SharedPreferences, and can wipe stored app
 * data. loadSettings fetches setting nodes for a license key and hands them to doSettingsLoad,
 * which stores each config_ or field_ut_text entry under its own name, decrypting flagged values.
 * The config_v4_rooms_near_by node instead holds per-room setting lists. doSingleSettingLoad
 * stores those under a "wf_<nodeid>_" prefix, and the node ids are collected into "wf_room_nodes".
 * clearApplicationData clears preferences and deletes the app's data directory apart from "lib".
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;

import de.timroes.axmlrpc.XMLRPCClient;

import java.io.File;
import java.util.Map;

public class DrupalSettingsStorer {

    /**
     * Returns false when the remote call or the cast fails, otherwise doSettingsLoad's result. The
     * request hash is the MD5 of key + MAC.
     */
    public static boolean loadSettings(Context context, SharedPreferences _prefs, String key)
    {
        boolean result = false;
        try {
            String MAC = NetworkUtils.getMAC(context);
            String hashTest = key + MAC;
            XMLRPCClient client = DrupalXMLRPC.getDrupalXML(_prefs, context);

            Object[] nodes = (Object[]) client.call("goget.retrieve", key, MAC, MCrypt.md5(hashTest));
            result = doSettingsLoad(_prefs, nodes);

        } catch (Exception ex) {
            InformationHandler.logException(null, "DrupalSettingsStorer", "loadSettings", ex);
        }
        return result;
    }

    /**
     * Returns true once the loop finishes, even if single nodes failed, since each node has its
     * own catch. Only a failure outside the loop body, such as a null array, gives false.
     */
    private static boolean doSettingsLoad(SharedPreferences _prefs, Object[] nodes)
    {
        boolean result = false;
        try {
            for(Object temp_node : nodes){
                Map<String, Object> setting = (Map<String, Object>) temp_node;
                try {
                    //Extract values
                    String androidName = (String)setting.get("android");
                    if (androidName.contains("config_v4_rooms_near_by")) {

                        Object[] units = (Object[])setting.get("value");
                        String nids = "";

                        for (Object temp_room : units) {
                            Map<String, Object> room = (Map<String, Object>)temp_room;
                            String nodeid = doSingleSettingLoad(_prefs, room);
                            nids = nids + nodeid + ";";
                        }

                        // Drops the trailing separator: rooms 12 and 34 build "12;34;", which is
                        // stored as "12;34". No rooms store an empty string.
                        if (nids.length() > 0) {
                            nids = nids.substring(0, nids.length() - 1);
                        }

                        _prefs.edit().putString("wf_room_nodes", nids).apply();

                    } else if (androidName.contains("config_") || androidName.contains("field_ut_text")) {

                        String type = (String)setting.get("datatype");
                        String value = (String)setting.get("value");
                        // Only the string "true", in any case, marks a value as encrypted; a
                        // missing flag parses as false.
                        boolean encrypted = Boolean.parseBoolean((String) setting.get("encrypted"));

                        if (encrypted) {
                            value = getPassword(value);
                        }

                        saveSettingField(_prefs, androidName, type, value);
                    }
                } catch (Exception ex) {
                    InformationHandler.logException(null, "DrupalSettingsStorer", "doSettingsLoad", ex);
                }
            }
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Returns the room's node id for the caller's list. The first two writes map the node id to
     * the license key and the license key back to the node id. They stay written even if the
     * settings loop fails.
     */
    private static String doSingleSettingLoad(SharedPreferences _prefs, Map<String, Object> room) {
        String nodeid = (String)room.get("nodeid");
        String licensekey = (String)room.get("licensekey");
        String fetchId = "wf_" + nodeid + "_";

        _prefs.edit().putString(fetchId + "app_licensekey", licensekey).apply();
        _prefs.edit().putString("wf_" + licensekey, nodeid).apply();

        Object[] settings = (Object[])room.get("settings");

        // A room with no settings array throws here, outside the inner try. That aborts the whole
        // rooms node in doSettingsLoad, so wf_room_nodes is not written.
        for (int i = 0; i < settings.length; i++) {
            try {
                Map<String, String> setting = (Map<String, String>) settings[i];

                //Extract values
                String androidName = setting.get("android");

                if (!androidName.contains("config_v4_rooms_near_by")) {

                    String type = setting.get("datatype");
                    String value = setting.get("value");
                    boolean encrypted = Boolean.parseBoolean(setting.get("encrypted"));

                    // The name filter below is tested on the prefixed name, e.g. "config_x" for
                    // node 7 becomes "wf_7_config_x".
                    androidName = fetchId + androidName;

                    if (androidName.contains("config_") || androidName.contains("field_ut_text")) {

                        if (encrypted) {
                            value = getPassword(value);
                        }

                        saveSettingField(_prefs, androidName, type, value);

                    }
                }

            } catch (Exception ex) {
                InformationHandler.logException(null, "DrupalSettingsStorer", "doSingleSettingLoad", ex);
            }
        }

        return nodeid;

    }

    private static void saveSettingField(SharedPreferences _prefs, String androidName, String type, String value) {
        try {
            // Empty values are stored only for "string", which can clear a text setting; an empty
            // bool, int, float or long leaves the old value. Unknown types store nothing, and a
            // value that fails to parse is logged and skipped.
            if (!value.equals("") || type.equals("string")) {
                switch (type) {
                    case "string":
                        _prefs.edit().putString(androidName, value).apply();
                        break;

                    case "bool":
                        _prefs.edit().putBoolean(androidName, Boolean.parseBoolean(value)).apply();
                        break;

                    case "int":
                        _prefs.edit().putInt(androidName, Integer.parseInt(value)).apply();
                        break;

                    case "float":
                        _prefs.edit().putFloat(androidName, Float.parseFloat(value)).apply();
                        break;

                    case "long":
                        _prefs.edit().putLong(androidName, Long.parseLong(value)).apply();
                        break;
                }
            }
        } catch (Exception ex) {
            InformationHandler.logException(null, "DrupalSettingsStorer", "saveSettingField", ex);
        }
    }

    /**
     * Returns the decrypted and trimmed text, or the input unchanged if decryption throws.
     */
    private static String getPassword(String enc) {
        String result = enc;

        try {
            MCrypt mcrypt = new MCrypt();
            result = new String(mcrypt.decrypt(enc)).trim();

        } catch (Exception ex) {
            InformationHandler.logException(null, "DrupalSettingsStorer", "getPassword", ex);
        }

        return result;
    }

    @SuppressLint("CommitPrefEdits")
    public static void clearApplicationData(Context context, SharedPreferences _prefs) {
        try {
            SharedPreferences.Editor editor = _prefs.edit();
            editor.clear();
            editor.apply();

            File cache = context.getCacheDir();
            // The parent of the cache directory is the app's own data directory; every entry in it
            // except "lib" is deleted recursively.
            File appDir = new File(cache.getParent());
            if(appDir.exists()){
                String[] children = appDir.list();
                for(String s : children){
                    if(!s.equals("lib")){
                        deleteDir(new File(appDir, s));
                    }
                }
            }
        } catch (Exception ex) {
            InformationHandler.logException(null, "DrupalSettingsStorer", "clearApplicationData", ex);
        }
    }

    /**
     * Deletes children before the directory itself, because File.delete removes only empty
     * directories. Stops and returns false at the first entry that cannot be deleted.
     */
    private static boolean deleteDir(File dir) {
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir!= null && dir.delete();
    }
}
