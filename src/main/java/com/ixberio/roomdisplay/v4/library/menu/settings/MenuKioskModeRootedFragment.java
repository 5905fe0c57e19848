package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.utils.ProcessUtil;
import com.ixberio.v4.library.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.goget.GoogleNowTools;
import com.stericson.RootTools.goget.LauncherTools;
import com.stericson.RootTools.goget.PowerTools;
import com.stericson.RootTools.goget.SystemUITols;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.concurrent.TimeoutException;

import de.ankri.views.Switch;

/**
 * MenuKioskModeRootedFragment.java
 * ______________________________________
 *
 * Allows the user to see and configure the
 * Root Kiosk Mode settings.
 */
public class MenuKioskModeRootedFragment extends Fragment
{
    /**
     * How long a root command is awaited on the UI thread, in ms: less than the 5 s after which
     * Android reports the app as not responding.
     */
    private static final long COMMAND_TIMEOUT = 4000;
    private static final long COMMAND_POLL = 50;

    /**
     * Hosting activity, set in onActivityCreated. showBackButton casts it to IMainActivity without
     * a check.
     */
    protected GoGetActivity _main;
    //shared preferences
    private SharedPreferences _prefs;

    private View _view;



    /**
     * Constructor
     */
    public MenuKioskModeRootedFragment()
    {
    }





    /**
     * Fragment Life Cycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //inflate view
        _view = inflater.inflate(R.layout.v4_menu_settings_kioskmode_rooted_fragment, container, false);

        return _view;
    }

    /**
     * The processing toast is queued before setupKioskModeRootedView and the done toast after it.
     * Setup runs on this thread, including the root check and the process queries. _main must be
     * assigned before setup, because the process checks use it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        //setup fragment settings
        setRetainInstance(false);

        //notify the user that we are processing
        Toast.makeText(this.getActivity(), R.string.text_settings_kiosk_rooted_toast, Toast.LENGTH_SHORT).show();

        //get the shared preferences
        _prefs = new ObscuredSharedPreferences(
                this.getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(
                this.getActivity().getApplicationContext())
        );

        //setup activity
        _main = (GoGetActivity) this.getActivity();

        //load the settings
        loadSettings();

        //show back button
        ((IMainActivity) _main).showBackButton(2, this, getString(R.string.text_menu_back_settings));

        //setup rooted kiosk mode view
        setupKioskModeRootedView();

        //notify the user that we are done
        Toast.makeText(this.getActivity(), R.string.text_settings_kiosk_rooted_toast_done, Toast.LENGTH_SHORT).show();
    }



    /**
     * Custom Methods
     */

    private void setupKioskModeRootedView()
    {
        //get components
        final TextView information = (TextView) _view.findViewById(R.id.v4_menusubsettingskioskrooted_text_information);
        final TextView informationContent = (TextView) _view.findViewById(R.id.v4_menusubsettingskioskrooted_text_information_content);
        final TextView informationHide = (TextView) _view.findViewById(R.id.v4_menusubsettingskioskrooted_text_information_hide);

        // The toggle checks whether the content is GONE. A content view that is INVISIBLE counts
        // as shown, so a tap hides it. The content and the hide link always change together.
        information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (informationContent.getVisibility() == View.GONE) {
                    informationContent.setVisibility(View.VISIBLE);
                    informationHide.setVisibility(View.VISIBLE);
                } else {
                    informationContent.setVisibility(View.GONE);
                    informationHide.setVisibility(View.GONE);
                }
            }
        });

        informationHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                informationContent.setVisibility(View.GONE);
                informationHide.setVisibility(View.GONE);
            }
        });


        /**
         * Check if the device is rooted
         */
        boolean isRooted = RootTools.isRootAvailable();
        //get components
        final Switch launcherSwitch = (Switch) _view.findViewById(R.id.v4_menusubsettingskioskrooted_toggle_launcher);
        final Switch googleSwitch = (Switch) _view.findViewById(R.id.v4_menusubsettingskioskrooted_toggle_google);
        final Switch systemUISwitch = (Switch) _view.findViewById(R.id.v4_menusubsettingskioskrooted_toggle_systemui);
        // This ToggleButton is used as a one-shot reboot action. Its checked state only shows that
        // a reboot was started.
        final ToggleButton restartButton = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingskioskrooted_toggle_restart);

        //disable the ones that rely on a rooted device
        if (!isRooted)
        {
            //disable the switches
            launcherSwitch.setEnabled(false);
            // Without root, the controls are disabled. They still get their running state and
            // listeners below.
            googleSwitch.setEnabled(false);
            systemUISwitch.setEnabled(false);
            //disable the button
            restartButton.setEnabled(false);
        }




        //are we disabled the launcher?
        boolean isLauncherEnabled = ProcessUtil.isLauncherRunning(_main);

        // This reflects whether the launcher process is running, read once at setup. It is set
        // before the listener is attached, so it does not run any commands.
        launcherSwitch.setChecked(isLauncherEnabled);

        launcherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                if (isChecked)
                {
                    try
                    {
                        PackageManager pm  = getActivity().getPackageManager();
                        // Clears the default-handler choices held by this app's own package before
                        // the launcher enable commands run.
                        pm.clearPackagePreferredActivities(getActivity().getApplicationContext().getPackageName());

                        // Each command goes to a root shell and is awaited until it has finished
                        // before the next one is added, so the list runs one command at a time in
                        // order on this thread.
                        for(Command cm: LauncherTools.enableList())
                        {
                            Command cmd = RootTools.getShell(true).add(cm);

                            waitForCommand(cmd);
                        }

                    }
                    catch (Exception ex)
                    {
                        // Any exception reverts the switch. The listener is detached meanwhile,
                        // so the revert runs no command.
                        InformationHandler.logException(_main, "MenuKioskModeRootedFragment", "launcher", ex);
                        buttonView.setOnCheckedChangeListener(null);
                        launcherSwitch.setChecked(false);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
                else
                {
                    try
                    {


                        // This list runs the same way as the enable list: one root command at a
                        // time, each awaited in order.
                        for(Command cm: LauncherTools.disableList())
                        {
                            Command cmd = RootTools.getShell(true).add(cm);

                            waitForCommand(cmd);
                        }
                    }
                    catch (Exception ex)
                    {
                        // This revert, too, runs with the listener detached.
                        InformationHandler.logException(_main, "MenuKioskModeRootedFragment", "launcher", ex);
                        buttonView.setOnCheckedChangeListener(null);
                        launcherSwitch.setChecked(true);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
            }
        });




        //are we disabled Google Now?
        boolean isGoogleEnabled = ProcessUtil.isGoogleNowRunning(_main);

        googleSwitch.setChecked(isGoogleEnabled);

        // This listener is attached after the initial setChecked, so restoring the state runs no
        // command.
        googleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                if (isChecked)
                {
                    try
                    {
                        Command command = GoogleNowTools.enable();

                        //do not return until this particular command is finished
                        Command cmd = RootTools.getShell(true).add(command);

                        // Like the launcher commands, this one is awaited until it reports
                        // finished, or until the timeout, which counts as a failure.
                        waitForCommand(cmd);

                    }
                    catch (Exception ex)
                    {
                        // The listener is detached for the revert, so it issues no command.
                        InformationHandler.logException(_main, "MenuKioskModeRootedFragment", "google", ex);
                        buttonView.setOnCheckedChangeListener(null);
                        googleSwitch.setChecked(false);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
                else
                {
                    try
                    {
                        Command command = GoogleNowTools.disable();

                        //do not return until this particular command is finished
                        Command cmd = RootTools.getShell(true).add(command);

                        waitForCommand(cmd);
                    }
                    catch (Exception ex)
                    {
                        // The listener is detached for the revert, so it issues no command.
                        InformationHandler.logException(_main, "MenuKioskModeRootedFragment", "google", ex);
                        buttonView.setOnCheckedChangeListener(null);
                        googleSwitch.setChecked(true);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
            }
        });

        //are we disabled System UI?
        boolean isSystemUIEnabled = ProcessUtil.isSystemUIRunning(_main);

        systemUISwitch.setChecked(isSystemUIEnabled);

        // This listener is attached after the initial setChecked. The state comes from whether the
        // system UI process is running when the view is set up.
        systemUISwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                if (isChecked)
                {
                    try
                    {
                        Command command = SystemUITols.enable();

                        //do not return until this particular command is finished
                        Command cmd = RootTools.getShell(true).add(command);

                        waitForCommand(cmd);
                    }
                    catch (Exception ex)
                    {
                        // The listener is detached for the revert, so it issues no command.
                        InformationHandler.logException(_main, "MenuKioskModeRootedFragment", "systemui", ex);
                        buttonView.setOnCheckedChangeListener(null);
                        systemUISwitch.setChecked(false);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
                else
                {
                    try
                    {
                        Command command = SystemUITols.disable();

                        //do not return until this particular command is finished
                        Command cmd = RootTools.getShell(true).add(command);

                        waitForCommand(cmd);
                    }
                    catch (Exception ex)
                    {
                        // The listener is detached for the revert, so it issues no command.
                        InformationHandler.logException(_main, "MenuKioskModeRootedFragment", "systemui", ex);
                        buttonView.setOnCheckedChangeListener(null);
                        systemUISwitch.setChecked(true);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
            }
        });


        //set the restart switch to false as you might have just come back
        //from a previous restart
        restartButton.setChecked(false);

        // A ToggleButton flips its checked state before onClick runs. Every click issues the
        // reboot, whatever the resulting state.
        restartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Command command = PowerTools.reboot();

                    //do not return until this particular command is finished
                    Command cmd = RootTools.getShell(true).add(command);

                    // This thread is held until the reboot command reports finished, or until
                    // the timeout, which counts as a failure.
                    waitForCommand(cmd);

                    //we will never get here if all goes to plan as the user has kicked off reboot
                    //set the switch to on
                    restartButton.setChecked(true);
                    // This line is reached only if the reboot command finishes and this code is
                    // still running. The button is then left checked and disabled, so no second
                    // reboot can be started.
                    restartButton.setEnabled(false);

                }
                catch (Exception ex)
                {
                    // On failure or timeout, the button is unchecked and re-enabled so the
                    // reboot can be tried again.
                    restartButton.setChecked(false);
                    restartButton.setEnabled(true);
                }
            }
        });
    }

    private void loadSettings()
    {

    }

    /**
     * Waits on this thread until the root command has finished, polling every COMMAND_POLL ms.
     * Throws when it has not finished within COMMAND_TIMEOUT ms.
     */
    private static void waitForCommand(Command cmd) throws Exception
    {
        long deadline = System.currentTimeMillis() + COMMAND_TIMEOUT;
        while (!cmd.isFinished())
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new TimeoutException("Root command did not finish");
            }
            Thread.sleep(COMMAND_POLL);
        }
    }



}
