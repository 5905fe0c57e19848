/*
 * Wraps Android's DevicePolicyManager so the app can ask the user to grant device-admin rights to
 * a receiver component, check or revoke that grant, and lock or unlock the screen with a PIN. The
 * platform refuses resetPassword and lockNow unless the receiver is an active admin, so isAdmin
 * and startDeviceAdminRequest have to succeed before doScreenLock can work. Every method catches
 * any Throwable and reports it through InformationHandler instead of passing it to the caller.
 */
package com.ixberio.roomdisplay.v4.library.security;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

public class ScreenDeviceAdmin {
    private static final String TAG = "ScreenDeviceAdmin";

    /**
     * Opens the system screen that asks the user to approve the receiver as a device admin. The
     * answer comes back to main's activity-result callback under request code 102, so that handler
     * must test for the same number.
     */
    public static void startDeviceAdminRequest(GoGetActivity main, ComponentName receiver, String desc) {
        try {
            Intent activateDeviceAdminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

            //Admin receiver component
            activateDeviceAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, receiver);

            //Additional explanation on why you need admin rights
            activateDeviceAdminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, desc);

            //Start the activity
            main.startActivityForResult(activateDeviceAdminIntent, 102);
        } catch (Throwable ex) {
            InformationHandler.logException(main, TAG, "startDeviceAdminRequest", ex);
        }
    }

    /**
     * Revokes the receiver's admin grant. Once the grant is gone, the platform refuses the
     * DevicePolicyManager calls in doScreenLock and removeScreenLock, and they end in their catch
     * blocks.
     */
    public static void removeDeviceAdmin(GoGetActivity main, ComponentName reciever) {
        try {
            DevicePolicyManager mDPM = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDPM.removeActiveAdmin(reciever);
        } catch (Throwable ex) {
            InformationHandler.logException(main, TAG, "removeDeviceAdmin", ex);
        }
    }

    /**
     * Sets the device password to the configured PIN and then locks the screen. It returns true
     * whenever nothing throws, so a resetPassword that returns false still yields true even though
     * no lock happened.
     */
    @SuppressLint("NewApi")
    public static boolean doScreenLock(GoGetActivity main, ComponentName reciever) {
        boolean restart = true;

        try {
            DevicePolicyManager mDPM = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The unit's screen lock PIN from its settings; "0000" where none is set
            SharedPreferences prefs = new ObscuredSharedPreferences(main.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext()));
            // The PIN can be read only if it was stored through the same ObscuredSharedPreferences
            // wrapper. PreferenceWrapper.getString also turns a stored empty string into "0000".
            String password = PreferenceWrapper.getString(prefs, main.getString(R.string.config_v6_screen_lock_pin), "0000");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean result = mDPM.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);

                // lockNow runs only after the new PIN was accepted, so the screen is never locked
                // under a password that failed to change.
                if (result) {
                    mDPM.lockNow();
                }
            } else {
                boolean result = mDPM.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);

                if (result) {
                    mDPM.lockNow();
                }
            }
        } catch (Throwable ex) {
            // False reaches the caller only when an exception was caught.
            restart = false;
            InformationHandler.logException(main, TAG, "doScreenLock", ex);
        }

        return restart;
    }

    /**
     * Clears the device password by resetting it to an empty string. Nothing is returned, so a
     * failure shows up only in the log.
     */
    @SuppressLint("NewApi")
    public static void removeScreenLock(GoGetActivity main) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DevicePolicyManager mDPM = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
                mDPM.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
            } else {
                DevicePolicyManager mDPM = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
                mDPM.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
            }
        } catch (Throwable ex) {
            InformationHandler.logException(main, TAG, "removeScreenLock", ex);
        }
    }

    /**
     * The result is also false when the lookup throws, so false means either "not granted" or
     * "service error".
     */
    public static boolean isAdmin(GoGetActivity main, ComponentName reciever) {
        boolean adminActive = false;

        try {
            DevicePolicyManager mDPM = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);

            adminActive = mDPM.isAdminActive(reciever);
        } catch (Throwable ex) {
            InformationHandler.logException(main, TAG, "isAdmin", ex);
        }

        return adminActive;
    }
}
