package com.ixberio.roomdisplay.v4.library.settings;

import android.content.SharedPreferences;

public class PreferenceWrapper {
    public static String getString(SharedPreferences pref, String name, String fallback) {
        String result = fallback;

        try {
            result = pref.getString(name, fallback);
        } catch (Exception e) { //Stored value has another type; replace it with the fallback
            pref.edit().putString(name, fallback).apply();
        }

        if ("".equals(result)) {
            result = fallback;
        }

        return result;
    }

    public static boolean getBoolean(SharedPreferences pref, String name, boolean fallback) {
        boolean result = fallback;

        try {
            result = pref.getBoolean(name, fallback);
        } catch (Exception e) { //Stored value has another type; replace it with the fallback
            pref.edit().putBoolean(name, fallback).apply();
        }

        return result;
    }

    public static int getInt(SharedPreferences pref, String name, int fallback) {
        int result = fallback;

        try {
            result = pref.getInt(name, fallback);
        } catch (Exception e) { //Stored value has another type; replace it with the fallback
            pref.edit().putInt(name, fallback).apply();
        }

        return result;
    }

    public static float getFloat(SharedPreferences pref, String name, float fallback) {
        float result = fallback;

        try {
            result = pref.getFloat(name, fallback);
        } catch (Exception e) { //Stored value has another type; replace it with the fallback
            pref.edit().putFloat(name, fallback).apply();
        }

        return result;
    }

    public static long getLong(SharedPreferences pref, String name, long fallback) {
        long result = fallback;

        try {
            result = pref.getLong(name, fallback);
        } catch (Exception e) { //Stored value has another type; replace it with the fallback
            pref.edit().putLong(name, fallback).apply();
        }

        return result;
    }
}
