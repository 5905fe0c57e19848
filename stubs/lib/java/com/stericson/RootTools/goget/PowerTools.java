package com.stericson.RootTools.goget;

import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

/**
 * The app maker's own root tools (not part of RootTools): the command that reboots the device.
 */
public class PowerTools {
    public static Command reboot() {
        return new CommandCapture(0, "reboot");
    }
}
