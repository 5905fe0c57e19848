package com.ixberio.roomdisplay.v4.library.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

public class FontUtils {

    /**
     * Sets the registered fonts on every TextView below topView. A String tag containing "bold"
     * picks the "bold" font, else one containing "light" the "light" font, otherwise "normal".
     * Views whose font is not registered keep theirs.
     */
    public static void setCustomFont(View topView, Map<String, Typeface> fonts) {
        if (topView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) topView;
            for (int i = 0; i < group.getChildCount(); i++) {
                setCustomFont(group.getChildAt(i), fonts);
            }
        } else if (topView instanceof TextView) {
            setCustomFont((TextView) topView, fonts);
        }
    }

    private static void setCustomFont(TextView c, Map<String, Typeface> fonts) {
        String key = "normal";
        Object tag = c.getTag();
        if (tag instanceof String) {
            if (((String) tag).contains("bold")) {
                key = "bold";
            } else if (((String) tag).contains("light")) {
                key = "light";
            }
        }
        Typeface font = fonts.get(key);
        if (font != null) {
            c.setTypeface(font);
        }
    }
}
