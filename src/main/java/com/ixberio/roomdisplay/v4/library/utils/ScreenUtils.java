/*
 * Static helpers for the display. They set window flags that keep the screen on, force full screen
 * or wake the screen, apply the orientation chosen in shared preferences, and measure the screen.
 * Each method that changes the window catches any Throwable and hands it to
 * InformationHandler.logException, so a failure never reaches the caller. The size queries catch
 * nothing. Orientation and system UI flags are compared with their current values first, so
 * repeated calls do no work.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

public class ScreenUtils {
    private static final String TAG = "ScreenUtils";

    /**
     * Only touches the window, so it may run before onCreate.
     */
    public static void keepScreenOn(Activity activity) {
        try {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ex) {
            InformationHandler.logException(activity, TAG, "keepScreenOn", ex);
        }
    }

    /**
     * Hides the status bar. From API 19 the navigation bar is hidden too (immersive sticky); on
     * API 11 to 18 only when hideNavigation is set. Safe to call again and from any thread.
     */
    @SuppressLint("InlinedApi")
    public static void setFullScreen(final Activity activity, final boolean hideNavigation) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The window flag is added only when it is missing.
                    if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    // Stays 0 below API 11, and on API 11 to 18 without hideNavigation. Writing 0
                    // clears any system UI flags an earlier call set.
                    int flags = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && hideNavigation) {
                        flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    }
                    View decor = activity.getWindow().getDecorView();
                    // Set only when it differs, so a repeated call with the same state changes
                    // nothing.
                    if (decor.getSystemUiVisibility() != flags) {
                        decor.setSystemUiVisibility(flags);
                    }
                } catch (Throwable ex) {
                    InformationHandler.logException(activity, TAG, "setFullScreen", ex);
                }
            }
        });
    }

    /**
     * Forces the screen back on after it went off.
     */
    @SuppressWarnings("deprecation")
    public static void screenOnHack(Activity activity) {
        try {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, so the lock can be
            // released right away.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GoGetScreenOn");
            // Acquiring wakes the screen; the window flags keep it on.
            wakeLock.acquire();
            wakeLock.release();
        } catch (Throwable ex) {
            InformationHandler.logException(activity, TAG, "screenOnHack", ex);
        }
    }

    /**
     * Applies the rotation settings of the device menu: when forced, "land"/"port" with "up"/"down"
     * for the reversed variants; otherwise the device decides.
     */
    public static void rotateScreen(SharedPreferences prefs, Activity activity) {
        try {
            // Stays unspecified unless forcing is on. Any mode other than "port", empty included,
            // means landscape, and only "down" selects the reversed variant.
            int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            if (PreferenceWrapper.getBoolean(prefs, activity.getString(R.string.rd4_settings_rotation_force), false)) {
                boolean portrait = PreferenceWrapper.getString(prefs, activity.getString(R.string.rd4_settings_rotation_mode), "").equals("port");
                boolean reversed = PreferenceWrapper.getString(prefs, activity.getString(R.string.rd4_settings_rotation_mode_reversed), "").equals("down");
                if (portrait) {
                    orientation = reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    orientation = reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            }
            // Changing the requested orientation can trigger a configuration change, so it is
            // written only when it differs.
            if (activity.getRequestedOrientation() != orientation) {
                activity.setRequestedOrientation(orientation);
            }
        } catch (Throwable ex) {
            InformationHandler.logException(activity, TAG, "rotateScreen", ex);
        }
    }

    public static boolean isTablet(Context context) {
        // LARGE and XLARGE count as tablet, since the size constants rise from SMALL to XLARGE;
        // NORMAL and SMALL do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2); landscape without a
     * context.
     */
    public static int getDeviceOrientation(Context context) {
        if (context == null) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * The usable display size in px, in the current orientation.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        // getSize leaves out system decorations such as a navigation bar.
        getDisplay(context).getSize(size);
        return size;
    }

    /**
     * The physical display size in px, system bars included.
     */
    @SuppressLint("NewApi")
    public static Point getRealScreenSize(Context context) {
        Point size = new Point();
        // getRealSize exists only from API 17; older devices fall back to the usable size, which
        // leaves out the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getDisplay(context).getRealSize(size);
        } else {
            getDisplay(context).getSize(size);
        }
        return size;
    }

    /**
     * The screen diagonal in inches.
     */
    public static double getScreenInch(Context context) {
        Point size = getRealScreenSize(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // xdpi and ydpi are physical pixels per inch. Example: 1920 x 1080 at 440 dpi gives 4.36
        // and 2.45 inches, a diagonal of about 5.0.
        double x = size.x / (double) metrics.xdpi;
        double y = size.y / (double) metrics.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    private static Display getDisplay(Context context) {
        // The default display of the context's window manager backs all the size queries.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }
}
