/*
 * Static helpers shared across the app: a lazily created SmtpTransport singleton, weak references
 * to a device menu fragment and the main activity, checks for custom status colors, and central
 * exception logging. logException writes each Throwable to logcat and then forwards a message
 * either to the given object, when it is an ILoggingActivity, or, when no object is given, to the
 * activity registered through registerWeakMainActivity. Weak references let the handler reach
 * these screens without keeping them alive, so their getters can return null after the objects are
 * collected.
 */
package com.ixberio.roomdisplay.v4.library.information;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuDeviceFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.SmtpTransport;
import com.ixberio.v4.library.R;

import java.lang.ref.WeakReference;

public class InformationHandler {

    private static final String TAG = "InformationHandler";

    public static final String STATISTICS_ERROR_STRING = "Error";
    public static final String STATISTICS_OK_STRING = "Success";

    public static final String IMAGE_BACKGROUND_CACHE_FILENAME = "rdf_image_bg_cache.png";
    public static final String IMAGE_LOGO_CACHE_FILENAME = "rdf_image_logo_cache.png";

    public static final boolean DEBUG_MODE = false;
    public static final String DEBUG_FILENAME = "roomdisplay-log.txt";
    /**
     * Filled from getSupportMail during class initialization.
     */
    public static final String DEBUG_MAIL_RECIPIENT = getSupportMail();

    private static WeakReference<MenuDeviceFragment> _menuDeviceFragment;

    private static WeakReference<GoGetActivity> _weakMainActivity;

    /**
     * Shared transport created by the two-argument getter and cleared by destorySmtpTransporter.
     */
    private static SmtpTransport _smtpInstance;

    /**
     * Returns null until the two-argument overload has created the transport, or after it was
     * destroyed.
     */
    public static SmtpTransport getSmtpTransporter()
    {
        return _smtpInstance;
    }

    public static SmtpTransport getSmtpTransporter(Context context,SharedPreferences pref)
    {
        // Later calls return the existing instance and ignore their context and preferences.
        if (_smtpInstance == null)
            _smtpInstance = new SmtpTransport(context,pref);

        return _smtpInstance;
    }

    /**
     * Stops the transport's looper and drops it, so the next two-argument getter call builds a
     * fresh one; errors here are only written to logcat.
     */
    public static void destorySmtpTransporter()
    {
        try
        {
            if (_smtpInstance != null)
            {
                _smtpInstance.stopLooper();
                _smtpInstance = null;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "destorySmtpTransporter" , ex);
        }
    }

    public static void setMenuDeviceFragment(MenuDeviceFragment mdf){
        _menuDeviceFragment = new WeakReference<MenuDeviceFragment>(mdf);
    }

    /**
     * Requires setMenuDeviceFragment to have been called first, otherwise the field is still null
     * and this throws; returns null once the fragment has been collected.
     */
    public static MenuDeviceFragment getMenuDeviceFragment(){
        return _menuDeviceFragment.get();
    }

    /**
     * True when the available-color preference holds a non-empty value; the empty fallback for an
     * absent setting gives false. The pending and busy checks below follow the same rule for their
     * own keys.
     */
    public static boolean isAvailableCustomColor(Context context, SharedPreferences prefs) {
        String color = PreferenceWrapper.getString(prefs,context.getString(R.string.config_v5_background_color_available),"");

        if(color.equals(""))
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    public static boolean isPendingCustomColor(Context context, SharedPreferences prefs) {
        String color = PreferenceWrapper.getString(prefs,context.getString(R.string.config_v5_background_color_pending),"");

        if(color.equals(""))
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    public static boolean isBusyCustomColor(Context context, SharedPreferences prefs) {
        String color = PreferenceWrapper.getString(prefs,context.getString(R.string.config_v5_background_color_busy),"");

        if(color.equals(""))
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    public static String getSupportMail() {
        return "support@vendor.example";
    }

    /**
     * Overload without a class name: logcat uses the TAG constant and the forwarded message starts
     * with "Exception:".
     */
    public static void logException(Object main, String callingMethod, Exception e) {
        logException(main,null,callingMethod,e);
    }

    /**
     * Example: callingClass "TimeStatusFragment" and callingMethod "setTime" produce the message
     * "TimeStatusFragment Exception: setTime". An Exception is handed over as an object, while any
     * other Throwable has its stack trace appended to the text instead. Values that are not
     * Throwables are neither written to logcat nor forwarded.
     */
    public static void logException(Object main, String callingClass,  String callingMethod, Object e) {
        // some exceptions cant be logged here because we have no main activity to write them.
        try {
            // save to logcat
            if (e instanceof Throwable) {
                String tag = (callingClass != null) ? callingClass : TAG;
                Log.e(tag, callingMethod, (Throwable) e);
            }

            // pass to the activity log
            if(main!=null) {

                if (main instanceof ILoggingActivity && (e instanceof Exception)) {

                    Exception ex = (Exception) e;

                    String message = null;
                    if (callingClass == null) {
                        message = "Exception: " + callingMethod;
                    } else {
                        message = callingClass + " Exception: " + callingMethod;
                    }
                    ((ILoggingActivity) main).addMessage(message, ex);

                } else if (main instanceof ILoggingActivity && (e instanceof Throwable)) {

                    Throwable ex = (Throwable) e;

                    String message = null;
                    if (callingClass == null) {
                        message = "Exception: " + callingMethod;
                    } else {
                        message = callingClass + " Exception: " + callingMethod;
                    }

                    message += " " + Log.getStackTraceString(ex);

                    ((ILoggingActivity) main).addMessage(message);
                }
            }else{
                // Fallback when the caller had no activity; skipped if none was registered or it
                // has been collected.
                GoGetActivity registeredMain = getWeakMainActivity();
                if(registeredMain!=null){

                    if ((e instanceof Exception)) {

                        Exception ex = (Exception) e;

                        String message = null;
                        if (callingClass == null) {
                            message = "Exception: " + callingMethod;
                        } else {
                            message = callingClass + " Exception: " + callingMethod;
                        }
                        registeredMain.addMessage(message, ex);

                    } else if ((e instanceof Throwable)) {

                        Throwable ex = (Throwable) e;

                        String message = null;
                        if (callingClass == null) {
                            message = "Exception: " + callingMethod;
                        } else {
                            message = callingClass + " Exception: " + callingMethod;
                        }

                        message += " " + Log.getStackTraceString(ex);

                        registeredMain.addMessage(message);
                    }
                }
            }

        } catch (Exception ex) {
            // Failures while logging are caught here and written to logcat instead of reaching the
            // caller.
            Log.e(TAG, "logException", ex);
        }

    }

    /**
     * Held weakly so the handler does not keep the activity from being collected; a later call
     * replaces the earlier registration.
     */
    public static void registerWeakMainActivity(GoGetActivity main){
        _weakMainActivity = new WeakReference<GoGetActivity>(main);
    }

    @Nullable
    public static GoGetActivity getWeakMainActivity(){
        return (_weakMainActivity!=null ? _weakMainActivity.get() : null);
    }

}
