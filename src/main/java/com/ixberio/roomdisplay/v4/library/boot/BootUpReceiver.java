/*
 * Launches the main activity in a fresh task when a broadcast arrives, but only if the stored
 * startup setting is enabled. The broadcast action is not checked. Subclasses pick the activity
 * through getIntent.
 */
package com.ixberio.roomdisplay.v4.library.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

public class BootUpReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("Room Display Foundation", "Recieved Boot Completed");
        SharedPreferences prefs = new ObscuredSharedPreferences(context,
                                                                        PreferenceManager
                                                                                .getDefaultSharedPreferences(
                                                                                        context));
        // Read with the plain getBoolean of the wrapped preferences. A missing key gives false, so
        // nothing starts until the setting has been turned on.
        Boolean loadAtStart = prefs
                .getBoolean(context.getString(R.string.config_v4_bootup_enabled), false);
        if (loadAtStart)
        {
            Intent bootIntent = getIntent(context);
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TASK replaces
            // any existing task.
            bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(bootIntent);
        }
    }

    protected Intent getIntent(Context context)
    {
        return new Intent(context, MainV4Activity.class);
    }
}
