/*
 * Returns a stored preference string unless international mode is requested, in which case the
 * caller's default is returned unchanged.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;

public class TranslationUtils {

    public static String getString(SharedPreferences pref, String name, String defaultValue, boolean runAsInternational){
        String value;

        // In international mode the preference is not read, so stored values never override the
        // default.
        if (runAsInternational == false){
            value = PreferenceWrapper.getString(pref, name, defaultValue);
        } else {
            value = defaultValue;
        }
        return value;
    }
}
