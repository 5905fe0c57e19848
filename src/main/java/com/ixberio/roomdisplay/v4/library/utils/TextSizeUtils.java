/*
 * Rescales the text of a TextView or of every TextView under a view tree by a factor taken either
 * from the config_v4_textscale preference (default 1.0) or from the caller. The public
 * setCustomSize overloads store the factor in the static _textScale before walking the tree, and
 * the private helpers read it. They descend through nested ViewGroups, and each TextView's current
 * size is turned back into sp and multiplied by the factor. Because the current size is the
 * starting point, running the scaling twice multiplies the factor twice.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

public class TextSizeUtils {
    /**
     * Scale factor for the traversal in progress; valid only after one of the public setCustomSize
     * overloads has set it.
     */
    private static float _textScale;

    /**
     * Nested ViewGroups recurse through setCustomSize(ViewGroup); children that are neither text
     * nor groups are left as they are.
     */
    private static void processsViewGroup(ViewGroup v, int len){
        for (int i = 0; i < len; i++) {
            View c = v.getChildAt(i);
            if (c instanceof TextView) {
                setCustomSize((TextView) c);
            }else if (c instanceof ViewGroup) {
                setCustomSize((ViewGroup) c);
            }
        }
    }

    private static void setCustomSize(TextView c) {
        Object obj = c.getTag();
        // A String tag containing "sizeignore" excludes that TextView; any other tag, or no tag,
        // gets scaled.
        if (obj instanceof String){
            if (!((String)obj).contains("sizeignore")){
                float size = getCorrectSize(c);
                // For example 32px at density 2.0 gives 16, and a scale of 1.5 sets 24sp.
                c.setTextSize(TypedValue.COMPLEX_UNIT_SP, _textScale * size);
            }
        }else {
            float size = getCorrectSize(c);
            c.setTextSize(TypedValue.COMPLEX_UNIT_SP, _textScale * size);
        }
    }

    public static void setCustomSize(View topView, SharedPreferences pref, Context context){
        _textScale= PreferenceWrapper.getFloat(pref, context.getString(R.string.config_v4_textscale), 1.0F);
        if (topView instanceof ViewGroup) {
            setCustomSize((ViewGroup) topView);
        } else if (topView instanceof TextView) {
            setCustomSize((TextView) topView);
        }
    }

    public static void setCustomSize(View topView, float size, Context context){
        _textScale= size;
        if (topView instanceof ViewGroup) {
            setCustomSize((ViewGroup) topView);
        } else if (topView instanceof TextView) {
            setCustomSize((TextView) topView);
        }
    }

    private static void setCustomSize(ViewGroup v) {
        int len = v.getChildCount();
        processsViewGroup(v, len);
    }

    private static float getCorrectSize(TextView c){
        float pixelSize = c.getTextSize();
        // Converts the current pixel size to a density-independent value by dividing by display
        // density.
        return pixelSize / c.getContext().getResources().getDisplayMetrics().density;
    }

}
