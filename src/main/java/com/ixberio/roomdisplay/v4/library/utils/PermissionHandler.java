package com.ixberio.roomdisplay.v4.library.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.views.WarningPopup;
import com.ixberio.v4.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions the app needs and warns when some are refused. The activity's
 * onRequestPermissionsResult gets request code 147 for the first request and 148 for the retry
 * from the warning popup.
 */
public class PermissionHandler {
    private static final String TAG = "PermissionHandler";
    private static final int REQUEST_FIRST = 147;
    private static final int REQUEST_SECOND = 148;

    public static void requestPermissions(Activity activity) {
        request(activity, REQUEST_FIRST);
    }

    public static void requestPermissionsSecond(Activity activity) {
        request(activity, REQUEST_SECOND);
    }

    private static void request(Activity activity, int requestCode) {
        try {
            String[] missing = getMissingPermissionList(activity);
            if (missing.length > 0) {
                ActivityCompat.requestPermissions(activity, missing, requestCode);
            }
        } catch (Throwable ex) {
            InformationHandler.logException(activity, TAG, "request", ex);
        }
    }

    /**
     * The runtime permissions the app asks for: external storage for the log file, the update
     * download and the image cache. Before API 23 they are granted at install. Writing grants
     * nothing more from API 30 and reading from API 33, so they are not asked for there.
     */
    public static String[] getPermissionList(Activity activity) {
        List<String> list = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public static String[] getMissingPermissionList(Activity activity) {
        List<String> missing = new ArrayList<String>();
        for (String permission : getPermissionList(activity)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    public static void logMissingPermissions(Activity activity, String[] missing) {
        if (activity instanceof ILoggingActivity) {
            for (String permission : missing) {
                ((ILoggingActivity) activity).addMessage(TAG + ": permission missing: " + permission);
            }
        }
    }

    public static void logPermissionSuccess(Activity activity) {
        if (activity instanceof ILoggingActivity) {
            ((ILoggingActivity) activity).addMessage(TAG + ": all permissions granted");
        }
    }

    /**
     * Shows the warning with ignore and redo buttons over the given view. Must run on the UI
     * thread. While shown, the popup is held by its window, so the menu's weak hide callback
     * stays valid.
     */
    public static void showWarningPopup(Activity activity, int parentViewId) {
        View view = activity.getLayoutInflater().inflate(R.layout.v4_permissions_popup, null);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        WarningPopup popup = new WarningPopup(view, view.getMeasuredWidth(), view.getMeasuredHeight(), false);
        popup.registerActivity(activity);
        if (activity instanceof MainV4Activity) {
            ((MainV4Activity) activity).registerHideCallbacks(popup);
        }
        popup.showAtLocation((View) activity.findViewById(parentViewId), Gravity.CENTER, 0, 0);
    }
}
