package com.stericson.RootTools.goget;

import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

/**
 * The app maker's own root tools (not part of RootTools): the commands that bring back or take away
 * the system UI (status and navigation bars).
 */
public class SystemUITols {
    private static final String SYSTEM_UI = "com.android.systemui";

    public static Command enable() {
        return new CommandCapture(0,
                "pm enable " + SYSTEM_UI,
                "am startservice -n " + SYSTEM_UI + "/.SystemUIService");
    }

    public static Command disable() {
        return new CommandCapture(0, "pm disable " + SYSTEM_UI);
    }
}
