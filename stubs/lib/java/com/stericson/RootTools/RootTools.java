package com.stericson.RootTools;

import android.util.Log;

import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;

import java.io.IOException;

/**
 * Stand-in for RootTools: the root shell of an Android device. That device is not here, and this
 * machine's own shell is never used, so it acts as an unrooted device: no su, and every shell is
 * denied, so no command handed to it ever runs.
 */
public class RootTools {
    private static final String TAG = "RootTools";

    /** True when an su binary is present; an unrooted device has none. */
    public static boolean isRootAvailable() {
        return false;
    }

    public static Shell getShell(boolean root) throws IOException {
        throw new IOException("Shell denied (root: " + root + "): su not found on this device");
    }

    public static void restartAndroid() {
        try {
            getShell(true).add(new CommandCapture(0, "reboot"));
        } catch (Exception ex) {
            Log.e(TAG, "restartAndroid", ex);
        }
    }
}
