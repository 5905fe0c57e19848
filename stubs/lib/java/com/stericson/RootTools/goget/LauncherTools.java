package com.stericson.RootTools.goget;

import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.util.ArrayList;
import java.util.List;

/**
 * The app maker's own root tools (not part of RootTools): the commands that give back or take away
 * the stock home launchers, so that this app is left as the only launcher in rooted kiosk mode.
 */
public class LauncherTools {
    private static final String[] LAUNCHERS = {
            "com.android.launcher",
            "com.android.launcher2",
            "com.android.launcher3",
            "com.google.android.launcher",
            "com.google.android.apps.nexuslauncher"
    };

    public static List<Command> enableList() {
        return packageCommands("pm enable ");
    }

    public static List<Command> disableList() {
        return packageCommands("pm disable ");
    }

    private static List<Command> packageCommands(String action) {
        List<Command> commands = new ArrayList<>();
        for (String launcher : LAUNCHERS) {
            commands.add(new CommandCapture(0, action + launcher));
        }
        return commands;
    }
}
