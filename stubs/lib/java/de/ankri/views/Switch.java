package de.ankri.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the ankri Switch backport: the framework's switch, as the layouts create it.
 */
public class Switch extends android.widget.Switch {
    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
