/*
 * Copies a ConfigData object to and from the obscured shared preferences by reflection over its
 * public fields. Each String, Boolean, Float, Long or Integer field is stored under its own field
 * name. A HashMap field holds per-room-node ConfigData objects. Each node is written with keys
 * prefixed "wf_<app_licensekey>_", and the nodes' license keys are collected in the static nids
 * string and saved as a ';'-separated list under "wf_room_nodes". generateConfigData reads back
 * only the unprefixed top-level keys. testConfigData, reflectionTest and printVariableinfo only
 * dump field details to the log or to standard output.
 */
package com.ixberio.roomdisplay.v4.library.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.worxforus.android.ObscuredSharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class ConfigDataFactory {
    private static final String TAG = "ConfigDataFactory";
    /**
     * Collects the node license keys while writeFieldToPrefs walks the HashMap field. The public
     * processConfigData stores the list and then resets it to "".
     */
    private static String nids = "";

    /**
     * Every field is put into one editor, and apply runs once in the finally block. If a field
     * write throws partway through, the values already put are still applied, and the exception is
     * then logged by the outer catch.
     */
    public static void processConfigData(Context context, ConfigData configData) {
        try {
            //Start the shared preferences
            SharedPreferences prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));

            // Runs before the fields are read, so any change it makes to configData is part of
            // what gets stored.
            configData.showPassword();

            //Get Reflection fields
            Field[] fields = ConfigData.class.getFields();

            //Get the preference editor
            SharedPreferences.Editor prefEdit = prefs.edit();

            try {
                //Write the fields out
                for (Field field : fields) {
                    ConfigDataFactory.writeFieldToPrefs(configData, prefEdit, field);
                }

                //Write the room node keys
                prefEdit.putString("wf_room_nodes", ConfigDataFactory.nids);
                // The list has already been put into the editor by the line above, so clearing it
                // here only prepares a fresh list for the next call.
                ConfigDataFactory.nids = "";
            } finally {
                //Release prefs
                prefEdit.apply();
            }
        } catch (Throwable ex) {
            InformationHandler.logException(context, TAG, "processConfigData", ex);
        }
    }

    //Writes a node's config fields using the given key prefix
    private static void processConfigData(SharedPreferences.Editor prefEdit, ConfigData configData, String prefix) {
        try {
            configData.showPassword();
            // The prefixed writeFieldToPrefs has no HashMap branch, so a node map nested inside a
            // node is not written.
            Field[] fields = ConfigData.class.getFields();

            try {

                for (Field field : fields) {
                    ConfigDataFactory.writeFieldToPrefs(configData, prefEdit, field, prefix);
                }

            } catch (Throwable ex) {
                // Logged with a null context. Nothing is applied here, because the caller's editor
                // is applied by the caller.
                InformationHandler.logException(null, TAG, "processConfigData", ex);
            }
        } catch (Throwable ex) {
            InformationHandler.logException(null, TAG, "processConfigData", ex);
        }
    }

    /**
     * A null field is skipped, which leaves any earlier stored value under that key in place
     * rather than removing it. Fields of any type other than the five boxed types and HashMap,
     * such as a primitive int, are ignored.
     */
    private static void writeFieldToPrefs(ConfigData configData, SharedPreferences.Editor prefEdit, Field field) throws IllegalAccessException {
        if (field.getType().equals(String.class)) {
            String tempValue = (String) field.get(configData);
            if (tempValue != null) {
                prefEdit.putString(field.getName(), tempValue);
            }
        } else if (field.getType().equals(Boolean.class)) {
            Boolean tempValue = (Boolean) field.get(configData);
            if (tempValue != null) {
                prefEdit.putBoolean(field.getName(), tempValue);
            }
        } else if (field.getType().equals(Float.class)) {
            Float tempValue = (Float) field.get(configData);
            if (tempValue != null) {
                prefEdit.putFloat(field.getName(), tempValue);
            }
        } else if (field.getType().equals(Long.class)) {
            Long tempValue = (Long) field.get(configData);

            if (tempValue != null) {
                prefEdit.putLong(field.getName(), tempValue);
            } else {
                // A missing license expiry is written as the fixed value 9223372036854775 instead
                // of being skipped, so the key always exists after a write.
                if (field.getName().equals("config_v4_license_expire")) {
                    prefEdit.putLong(field.getName(), 9223372036854775L);
                }
            }
        } else if (field.getType().equals(Integer.class)) {
            Integer tempValue = (Integer) field.get(configData);
            if (tempValue != null) {
                prefEdit.putInt(field.getName(), tempValue);
            }
        } else if (field.getType().equals(HashMap.class)) { //Room nodes
            try {
                // The map's keys are ignored; each node's prefix comes from the value's
                // app_licensekey. For example, a node with key abc stores its expiry as
                // "wf_abc_config_v4_license_expire".
                HashMap<String, ConfigData> tempValue = (HashMap<String, ConfigData>) field.get(configData);

                if (tempValue != null) {
                    for (ConfigData temp : tempValue.values()) {
                        //Each node is stored under its own license key prefix
                        ConfigDataFactory.processConfigData(prefEdit, temp, String.format("wf_%s_", temp.app_licensekey));
                        // The first key is added without a separator and later keys get a ';' in
                        // front. For example, nids goes from "" to "A", then to "A;B".
                        ConfigDataFactory.nids += String.format("%s%s", ((ConfigDataFactory.nids.length() > 0) ? ";" : ""), temp.app_licensekey);
                    }
                }
            } catch (Throwable ex) {
                // A failure inside the node map is logged here and does not stop the remaining
                // top-level fields from being written.
                InformationHandler.logException(null, TAG, "writeFieldToPrefs", ex);
            }
        }
    }

    /**
     * Same type dispatch as the unprefixed version, with prefix placed before every key; it is
     * used for room-node entries.
     */
    private static void writeFieldToPrefs(ConfigData configData, SharedPreferences.Editor prefEdit, Field field, String prefix) throws IllegalAccessException {
        if (field.getType().equals(String.class)) {
            String tempValue = (String) field.get(configData);
            if (tempValue != null) {
                prefEdit.putString(prefix + field.getName(), tempValue);
            }
        } else if (field.getType().equals(Boolean.class)) {
            Boolean tempValue = (Boolean) field.get(configData);
            if (tempValue != null) {
                prefEdit.putBoolean(prefix + field.getName(), tempValue);
            }
        } else if (field.getType().equals(Float.class)) {
            Float tempValue = (Float) field.get(configData);
            if (tempValue != null) {
                prefEdit.putFloat(prefix + field.getName(), tempValue);
            }
        } else if (field.getType().equals(Long.class)) {
            Long tempValue = (Long) field.get(configData);

            if (tempValue != null) {
                prefEdit.putLong(prefix + field.getName(), tempValue);
            } else {
                if (field.getName().equals("config_v4_license_expire")) {
                    prefEdit.putLong(prefix + field.getName(), 9223372036854775L);
                }
            }
        } else if (field.getType().equals(Integer.class)) {
            Integer tempValue = (Integer) field.get(configData);
            if (tempValue != null) {
                prefEdit.putInt(prefix + field.getName(), tempValue);
            }
        }
    }


    /**
     * Starts from a new ConfigData, so any field whose key is absent keeps its declared default.
     * Because contains is checked first, the fallback values passed to the getters are never
     * returned. A single try wraps the whole loop, so one failing field stops the rest and a
     * partly filled object is returned.
     */
    public static ConfigData generateConfigData(Context context) {
        ConfigData configData = new ConfigData();

        try {
            SharedPreferences prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
            Field[] fields = ConfigData.class.getFields();

            for (Field field : fields) {
                String tempString;

                if (field.getType().equals(String.class)) {
                    // If a key holds a value of a different stored type, the typed getter throws
                    // ClassCastException, which reaches the outer catch.
                    if (prefs.contains(field.getName())) {
                        tempString = prefs.getString(field.getName(), null);
                        debugPrint(context, field, tempString);
                        field.set(configData, tempString);
                    }
                } else if (field.getType().equals(Boolean.class)) {
                    if (prefs.contains(field.getName())) {
                        Boolean tempBool = prefs.getBoolean(field.getName(), true);
                        tempString = Boolean.toString(tempBool);
                        debugPrint(context, field, tempString);
                        field.set(configData, tempBool);
                    }
                } else if (field.getType().equals(Float.class)) {
                    if (prefs.contains(field.getName())) {
                        Float tempFloat = prefs.getFloat(field.getName(), 0);
                        tempString = Float.toString(tempFloat);
                        debugPrint(context, field, tempString);
                        field.set(configData, tempFloat);
                    }
                } else if (field.getType().equals(Long.class)) {
                    if (prefs.contains(field.getName())) {
                        Long tempLong = prefs.getLong(field.getName(), 0);
                        tempString = Long.toString(tempLong);
                        debugPrint(context, field, tempString);
                        field.set(configData, tempLong);
                    }
                } else if (field.getType().equals(Integer.class)) {
                    if (prefs.contains(field.getName())) {
                        Integer tempInt = prefs.getInt(field.getName(), 0);
                        tempString = Integer.toString(tempInt);
                        debugPrint(context, field, tempString);
                        field.set(configData, tempInt);
                    }
                }
            }
        } catch (Throwable ex) {
            InformationHandler.logException(context, TAG, "generateConfigData", ex);
        }

        return configData;
    }

    /**
     * Logs each loaded value at error level only when the context is a GoGetActivity in developer
     * mode. An application context never logs.
     */
    private static void debugPrint(Context context, Field field, String tempString) {
        if (context instanceof GoGetActivity && ((GoGetActivity) context).isDeveloperMode()) {
            Log.e("ConfigDataFactory", String.format("%s: %s", field.getName(), tempString));
        }
    }

    /**
     * Unlike the readers above, getDeclaredFields also lists private fields and skips inherited
     * ones, and every field whose value is not null is logged at debug level.
     */
    public static void testConfigData(ConfigData configData) {
        try {
            Field[] fields = ConfigData.class.getDeclaredFields();

            for (Field field : fields) {
                if (field.get(configData) != null) {
                    Log.d("ConfigDataFactory", String.format("%s: %s", field.getName(), field.get(configData)));
                }
            }
        } catch (Throwable ex) {
            Log.e("ConfigDataFactory", "testConfigData", ex);
        }
    }

    /**
     * Prints field details to standard output. Only the field named "test" is made accessible, set
     * to 1, and then made inaccessible again.
     */
    public static void reflectionTest(ConfigData configData) {
        try {   //print out all the declared fields in the class
            Field[] fields = ConfigData.class.getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().equals("test")) {
                    field.setAccessible(true);  //needed to access a private field
                    printVariableinfo(configData, field);
                    System.out.print(String.format("private field [%s]: ", field.getName()));
                    System.out.println(field.get(configData));
                    // Passing the Integer 1 requires "test" to be an int or Integer field;
                    // otherwise the IllegalArgumentException is printed at the outer catch.
                    field.set(configData, 1);
                    System.out.print(String.format("private field [%s]: ", field.getName()));
                    System.out.println(field.get(configData));
                    System.out.println("");
                    field.setAccessible(false);
                } else if (field.getName().equals("basic_rockstar") || field.getName().equals("app_licensekey")) {

                    //public field in a class
                    printVariableinfo(configData, field);
                } else {
                    System.out.format("Variable name: %s%n", field.getName());
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the field's value at the end, so it relies on the caller having made a private field
     * accessible first.
     */
    private static void printVariableinfo(ConfigData configData, Field field) throws IllegalAccessException {
        System.out.format("Variable name: %s%n", field.getName());
        System.out.format("isAccessible: %s%n", field.isAccessible());
        System.out.format("isPrivate: %s%n", Modifier.isPrivate(field.getModifiers()));
        System.out.format("isProtected: %s%n", Modifier.isProtected(field.getModifiers()));
        System.out.format("Type: %s%n", field.getType());

        System.out.format("instance of byte[]: %s%n", field.getType().equals(byte[].class));

        System.out.format("instance of Integer: %s%n", field.getType().equals(Integer.class));

        System.out.format("instance of int: %s%n", field.getType().equals(Integer.TYPE));

        System.out.format("instance of String: %s%n", field.getType().equals(String.class));

        //you can check if the object is of type Integer
        System.out.format("Instance of test: %s%n", field.get(configData) instanceof Integer);
    }
}
