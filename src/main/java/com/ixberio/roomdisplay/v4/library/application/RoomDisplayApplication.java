/*
 * Installs a process-wide handler for uncaught throwables. The handler logs the crash, keeps a
 * crash counter in preferences, runs a recovery step chosen by that counter, then schedules a
 * relaunch and kills the process. Preferences are read through an ObscuredSharedPreferences
 * wrapper around the default preferences. The debug flags stored there configure a Logging
 * instance. The recovery step is one of three: increment the counter, reset application data while
 * keeping the credentials, or clear data and, with root, re-enable launcher and system UI and
 * reboot. Subclasses choose the relaunched activity through getIntent.
 */
package com.ixberio.roomdisplay.v4.library.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalSettingsStorer;
import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.goget.LauncherTools;
import com.stericson.RootTools.goget.SystemUITols;
import com.worxforus.android.ObscuredSharedPreferences;

public class RoomDisplayApplication extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set in onCreate so that any thread without its own handler, the main thread included,
        // sends uncaught throwables to onRuntimeError.
        Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);


    }

    /**
     * Gives the activity to relaunch after a crash. The handler adds task flags to whatever intent
     * this returns, so overrides only need to name the class.
     */
    protected Intent getIntent(Context context)
    {
        return new Intent(context, MainV4Activity.class);
    }

    private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            // The outer try keeps failures inside the handler from escaping. Those failures reach
            // logcat only, and the remaining recovery steps are skipped.
            try
            {
                Log.e("Room Display", "Application: Exception: ", ex);
                SharedPreferences prefs = new ObscuredSharedPreferences(getApplicationContext(),
                                                                        PreferenceManager
                                                                                .getDefaultSharedPreferences(
                                                                                        getApplicationContext()));
                // The three flags are read here to configure Logging, and also so they can be
                // written back after the data reset that happens at a count of ten.
                boolean doDebug = PreferenceWrapper
                        .getBoolean(prefs, getString(R.string.pref_v4_debug_enabled), false);
                boolean doDebugVerbose = PreferenceWrapper
                        .getBoolean(prefs, getString(R.string.pref_v4_debug_verbose), false);
                boolean doDebugToMemory = PreferenceWrapper
                        .getBoolean(prefs, getString(R.string.pref_v4_debug_log_to_memory), false);
                Logging log = new Logging(doDebug,
                                          doDebugToMemory,
                                          prefs,
                                          getString(R.string.app_version_number),
                                          doDebugVerbose);
                try
                {
                    // Exception subclasses are logged with the throwable itself. OutOfMemoryError
                    // and StackOverflowError get a fixed message. Any other Error is not added to
                    // this log, though it already went to logcat above.
                    if (ex instanceof Exception)
                    {
                        log.add((Exception) ex);
                    } else if (ex instanceof OutOfMemoryError)
                    {
                        log.add("Room Display Foundation: Crashed because device ran out of memory.");
                    } else if (ex instanceof StackOverflowError)
                    {
                        log.add("Room Display Foundation: Crashed because the stack overflowed.");
                    }
                } catch (Exception logError)
                {
                    // A failure while logging is logged once through the same instance. If that
                    // call also throws, the outer catch handles it.
                    log.add(logError);
                }
                try
                {
                    // Below 10 the counter is incremented and the app restarted. At exactly 10 app
                    // data is reset, the counter goes on to 11 and the app restarted. Above 10 data
                    // is cleared and, with root, the device is rebooted; else the app restarts.
                    int crashes = PreferenceWrapper
                            .getInt(prefs, getString(R.string.rd4_application_crashes), 0);
                    Log.e("Room Display", "Application Crash: Number: " + crashes);
                    // Example: a stored count of 9 takes the last branch and becomes 10. The next
                    // crash lands here, resets data and stores 11. A crash after that takes the
                    // clear-and-reboot branch.
                    if (crashes == 10)
                    {
                        //Too Many crashes In a row. Lets set to defaults
                        String username = PreferenceWrapper
                                .getString(prefs, getString(R.string.pref_v4_remote_username), "");
                        String password = PreferenceWrapper
                                .getString(prefs, getString(R.string.pref_v4_remote_password), "");

                        DrupalSettingsStorer.clearApplicationData(getApplicationContext(), prefs);
                        prefs
                                .edit()
                                .putString(getString(R.string.pref_v4_remote_username), username)
                                .apply();
                        prefs
                                .edit()
                                .putString(getString(R.string.pref_v4_remote_password), password)
                                .apply();
                        // Debug flags and the counter (incremented) are restored after the clear,
                        // so logging settings and the crash count carry over. commit writes them
                        // to disk before the exit below.
                        prefs.edit().putBoolean(getString(R.string.pref_v4_debug_enabled), doDebug)
                                .apply();
                        prefs.edit().putBoolean(getString(R.string.pref_v4_debug_verbose),
                                                doDebugVerbose).apply();
                        prefs.edit().putBoolean(getString(R.string.pref_v4_debug_log_to_memory),
                                                doDebugToMemory).apply();
                        prefs.edit().putInt(getString(R.string.rd4_application_crashes), crashes + 1)
                                .commit();
                    } else if (crashes > 10)
                    {
                        DrupalSettingsStorer.clearApplicationData(getApplicationContext(), prefs);
                        // Without root only preferred activities are cleared. With root, launcher
                        // and system UI commands also run before the device restarts. Without root,
                        // or when a root command fails, the app restarts as below.
                        if (RootTools.isRootAvailable())
                        {
                            PackageManager pm = getPackageManager();

                            // Removes any default-handler choices recorded for this package name.
                            pm.clearPackagePreferredActivities("com.ixberio.roomdisplay.v4");

                            try
                            {
                                // Each launcher command goes to a root shell and is waited on
                                // before the next, so they run in list order before the system UI
                                // command.
                                for(Command c : LauncherTools.enableList())
                                {
                                    Command cr = RootTools.getShell(true).add(c);

                                    // wait for the root command to finish
                                    while (!cr.isFinished())
                                    {
                                    }
                                }

                                Command c = SystemUITols.enable();
                                Command cr = RootTools.getShell(true).add(c);

                                while (!cr.isFinished())
                                {
                                }

                                RootTools.restartAndroid();
                            } catch (Exception e)
                            {
                                // A failure here means no reboot; the error goes to logcat and the
                                // app restarts below.
                                Log.e("RoomDisplayApplication", "onRuntimeError:", e);
                            }
                        } else
                        {
                            PackageManager pm = getPackageManager();
                            pm.clearPackagePreferredActivities("com.ixberio.roomdisplay.v4");
                        }
                    } else
                    {
                        // The increment is stored (commit, on disk) before exiting so the next
                        // crash sees the higher count.
                        crashes++;
                        prefs.edit().putInt(getString(R.string.rd4_application_crashes), crashes)
                                .commit();
                    }
                    // NEW_TASK is required because the start comes from a non-activity context.
                    // CLEAR_TASK drops any existing task, and EXCLUDE_FROM_RECENTS keeps the
                    // relaunch out of the recents list.
                    Intent intent = getIntent(getApplicationContext());
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    PendingIntent pending = PendingIntent
                            .getActivity(getApplicationContext(), 0, intent,
                                         PendingIntent.FLAG_ONE_SHOT);

                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // RTC uses wall-clock time and does not wake the device. The alarm fires 500
                    // ms from now, after System.exit has ended this process, and the system starts
                    // the activity fresh.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
                    System.exit(2);
                } catch (Exception internalExcep)
                {
                    // When a recovery step throws, the error is logged and the handler returns
                    // without calling System.exit.
                    log.add(internalExcep);
                }
            } catch (Exception handlerError)
            {
                Log.e("RoomDisplayApplication", "uncaughtException", handlerError);
            }
        }
    };
}
