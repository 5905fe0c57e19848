/*
 * Gathers device, OS, screen and memory details as readable strings for display or logging, and
 * bundles small system actions: StrictMode setup, muting audio streams, showing or hiding the soft
 * keyboard and creating a wake lock. Only the total-memory text is kept in shared static state, so
 * /proc/meminfo is read at most once per process while a value is cached. Failures in the memory,
 * mute and wake lock helpers are passed to InformationHandler.logException instead of being
 * thrown. The methods are independent and need no particular call order.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils {
    private static final String TAG = "SystemUtils";

    /**
     * Cached result of getDeviceTotalMemory, set on both the success and the fallback path, so any
     * later call returns it without reading the file again.
     */
    private static String memory;

    /***
     * Fetches the device information, including: brand, device, manufacturer and model.
     * @return A string which has all the device's information.
     */
    public static String getDeviceInformation() {
        return String.format("Brand: %s\nManufacturer: %s\nDevice: %s\nModel: %s",
                Build.BRAND, Build.MANUFACTURER, Build.DEVICE, Build.MODEL);
    }

    /***
     * Gets the total amount of memory
     * @return a string value of memory + scale value.
     */
    public static String getDeviceTotalMemory() {
        // An empty string counts as not cached, so the file is read again.
        if (memory != null && !memory.isEmpty()){
            return memory;
        }
        RandomAccessFile reader = null;
        String load = "";
        String scale = "";
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // Captures the number and the unit from a line such as "MemTotal:  3891240 kB", giving
            // load "3891240" and scale "kB".
            Pattern p = Pattern.compile("MemTotal:\\s*(\\d+)\\s?(\\w+)");
            // Stops at the first matching line; if none matches, readLine ends the loop with load
            // null and scale still empty.
            while ((load = reader.readLine()) != null) {
                Matcher m = p.matcher(load);
                if (m.find()) {
                    load = m.group(1);
                    scale = m.group(2);
                    break;
                }
            }
            // With no unit found, the raw value is passed to FileUtils.getSuffixForFilesize
            // instead of being paired with a scale.
            if (StringUtils.isEmpty(scale)){
                memory = "Total Memory: " + FileUtils.getSuffixForFilesize(load);
            } else {
                memory = formatMemorySize(load, scale);
            }
            // Returning here still runs the finally block, so the reader is closed before the
            // caller gets the value.
            return memory;
        } catch (final Throwable ex) {
            InformationHandler.logException(null, TAG, "getDeviceTotalMemory", ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception; whatever load held at that moment is formatted with the
        // unit "B" and cached.
        memory = formatMemorySize(load, "B");
        return memory;
    }

    /**
     * Produces text such as "Total Memory: 3891240 kB".
     */
    private static String formatMemorySize(String load, String scale){
        return String.format("Total Memory: %s %s", load, scale);
    }

    /***
     * Get information about the Android os.
     * @return A string which has all required information.
     */
    public static String getOSInformation() {
        String version = "Android Version: " + Build.VERSION.RELEASE;
        String apiLevel = "Android Api Level: " + Build.VERSION.SDK_INT;
        // Joins the JVM "os.version" property with the build's incremental id in parentheses.
        String kernelVersion = "Android Kernel Version: " + System.getProperty("os.version")
                + "(" + Build.VERSION.INCREMENTAL + ")";

        return version + "\n" + apiLevel + "\n" + kernelVersion;
    }

    /***
     * Gets the displays information, counting how many inches, screen size and orientation.
     * @param context The context used to read the screen.
     * @return A string with the screen information.
     */
    @SuppressLint("DefaultLocale")
    public static String getScreenInformation(Context context) {
        int orientation = ScreenUtils.getDeviceOrientation(context);
        String screenOrientation;
        Point size = ScreenUtils.getRealScreenSize(context);

        // Any orientation other than portrait, including an undefined one, is reported as
        // "Landscape".
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            screenOrientation = "Portrait";
        else
            screenOrientation = "Landscape";

        // For example a 10.1 inch 1920x1200 landscape screen gives "Screen inch: 10.10", "Screen
        // size: 1920x1200" and "Screen orientation: Landscape", one per line.
        return String.format("Screen inch: %.2f\nScreen size: %dx%d\nScreen orientation: %s\n",
                ScreenUtils.getScreenInch(context), size.x, size.y, screenOrientation);
    }

    /**
     * Fetches info about memory, and the memory usage.
     *
     * @return the memory info as a string.
     */
    public static String getMemoryInformation() {
        // Fills a fresh Debug.MemoryInfo for the current process and returns its toString text.
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return info.toString();
    }


    /**
     * Allows every thread operation; the VM policy sets logging as its penalty but turns on no
     * detections.
     */
    public static void disableStrictMode() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().penaltyLog().build();
        StrictMode.setVmPolicy(vmPolicy);
    }

    /**
     * Flags network use on the calling thread and logs leaked SQLite cursors, closables,
     * activities and, where supported, registrations.
     */
    public static void enableStrictModeDevelopment() {
        // Strict Policy
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectNetwork()
                .penaltyLog()
                .build());
        // detectLeakedRegistrationObjects exists only from API 16 (JELLY_BEAN), so older devices
        // get the same policy without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .detectActivityLeaks()
                    .detectLeakedRegistrationObjects()
                    .penaltyLog()
                    .build());
        }else{
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .detectActivityLeaks()
                    .penaltyLog()
                    .build());
        }
    }

    /**
     * Mutes music, notification, alarm, ring and system streams only when the rd4_mute_device
     * preference is true (default false).
     */
    public static void muteDevice(SharedPreferences pref, Context context){
        try {
            boolean mute = PreferenceWrapper.getBoolean(pref, context.getString(R.string.rd4_mute_device), false);

            if (mute){
                if(context instanceof ILoggingActivity){
                    ((ILoggingActivity) context).addMessage("DeviceUtils: muteDevice: muted");
                } else {
                    Log.i("DeviceUtils", "muteDevice: muted");
                }
                AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // From API 23 (M) streams are muted with ADJUST_MUTE; older versions use
                // setStreamMute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                    amanager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                    amanager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                    amanager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                    amanager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                } else {
                    amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    amanager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                    amanager.setStreamMute(AudioManager.STREAM_ALARM, true);
                    amanager.setStreamMute(AudioManager.STREAM_RING, true);
                    amanager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                }
            }
        } catch (final Throwable ex) {
            InformationHandler.logException(context, TAG, "muteDevice", ex);
        }
    }

    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the activity's content view to dismiss the keyboard.
        imm.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling it while the keyboard is already
        // shown may hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    /**
     * Returns an unacquired wake lock, or null if creating it threw; the caller is responsible for
     * acquiring and releasing it.
     */
    public static PowerManager.WakeLock getWakeLock(Context context){
        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // From API 17 a partial wake lock keeping only the CPU awake is used; older versions
            // get a full wake lock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GoGetWakeLock");
            } else {
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "GoGetWakeLock");
            }
        }catch (Exception ex){
            InformationHandler.logException(context, TAG, "getWakeLock", ex);
        }
        return wakeLock;
    }

}
