package com.stericson.RootTools.goget;

import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

/**
 * The app maker's own root tools (not part of RootTools): the commands that enable or disable
 * Google Now (the Google search app), which otherwise opens over the kiosk.
 */
public class GoogleNowTools {
    private static final String GOOGLE_NOW = "com.google.android.googlequicksearchbox";

    public static Command enable() {
        return new CommandCapture(0, "pm enable " + GOOGLE_NOW);
    }

    public static Command disable() {
        return new CommandCapture(0, "pm disable " + GOOGLE_NOW);
    }
}
