package com.ixberio.roomdisplay.v4.library.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.util.List;

/**
 * Tells whether the system parts that rooted kiosk mode switches off are alive. A part counts as
 * running when its process is listed or its package is installed and enabled, since later
 * Android versions list only the app's own processes.
 */
public class ProcessUtil {
    private static final String TAG = "ProcessUtil";

    public static boolean isSystemUIRunning(Context context) {
        return isPackageRunning(context, "com.android.systemui");
    }

    public static boolean isGoogleNowRunning(Context context) {
        return isPackageRunning(context, "com.google.android.googlequicksearchbox");
    }

    /**
     * True when another app than this one can act as home screen.
     */
    public static boolean isLauncherRunning(Context context) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            // Disabled packages are not returned.
            List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(home, 0);
            for (ResolveInfo info : launchers) {
                if (!info.activityInfo.packageName.equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Throwable ex) {
            InformationHandler.logException(context, TAG, "isLauncherRunning", ex);
        }
        return false;
    }

    private static boolean isPackageRunning(Context context, String packageName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
            // Throws IllegalArgumentException when the package is not installed.
            int state = context.getPackageManager().getApplicationEnabledSetting(packageName);
            return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (IllegalArgumentException ex) {
            return false;
        } catch (Throwable ex) {
            InformationHandler.logException(context, TAG, "isPackageRunning", ex);
            return false;
        }
    }
}
