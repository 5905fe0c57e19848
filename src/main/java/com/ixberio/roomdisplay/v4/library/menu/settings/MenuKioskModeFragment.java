package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdmin;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ProcessUtil;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import de.ankri.views.Switch;

/**
 * MenuKioskModeFragment.java
 * ______________________________________
 *
 * Allows the user to see and configure the
 * Kiosk Mode settings.
 */
public class MenuKioskModeFragment extends Fragment
{


    /**
     * Hosting activity, set in onActivityCreated. It must also implement IMainActivity, because
     * showBackButton and getDeviceAdminComponent cast to it without a check.
     */
    protected GoGetActivity _main;
    //shared preferences
    private SharedPreferences _prefs;

    /**
     * Root view from onCreateView. setupKioskModeView finds every widget in it, so the view must
     * be inflated before setup runs.
     */
    private View _view;



    /**
     * Constructor
     */
    public MenuKioskModeFragment()
    {
    }





    /**
     * Fragment Life Cycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //inflate view
        _view = inflater.inflate(R.layout.v4_menu_settings_kioskmode_fragment, container, false);

        return _view;
    }

    /**
     * Order matters here. _prefs and _main are read by setupKioskModeView and
     * getDeviceAdminComponent, so both are assigned before setup runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        //setup fragment settings
        setRetainInstance(false);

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

        //setup kiosk mode view
        setupKioskModeView();
    }



    /**
     * Custom Methods
     */

    private void setupKioskModeView()
    {
        //check OS version
        int version = Build.VERSION.SDK_INT;

        //get components
        final TextView information = (TextView) _view.findViewById(R.id.v4_menusubsettingskiosk_text_information);
        final TextView informationContent = (TextView) _view.findViewById(R.id.v4_menusubsettingskiosk_text_information_content);
        final TextView informationHide = (TextView) _view.findViewById(R.id.v4_menusubsettingskiosk_text_information_hide);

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


        //are we a device admin?
        boolean isDeviceAdmin = ScreenDeviceAdmin.isAdmin(_main, getDeviceAdminComponent());
        //get components
        final Switch deviceAdminSwitch = (Switch) _view.findViewById(R.id.v4_menusubsettingskiosk_toggle_deviceadmin);
        final Switch kioskModeSwitch = (Switch) _view.findViewById(R.id.v4_menusubsettingskiosk_toggle_kioskmode);

        //do the switches
        deviceAdminSwitch.setChecked(isDeviceAdmin);
        // This listener is attached after the initial setChecked, so restoring the saved state
        // does not start an admin request or a removal.
        deviceAdminSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    ScreenDeviceAdmin.startDeviceAdminRequest(_main, getDeviceAdminComponent(), getString(R.string.text_settings_kiosk_deviceadmin_popup));
                }
                else
                {
                    //set kiosk mode pref to false as we are removing device admin
                    _prefs.edit().putBoolean(_main.getString(R.string.pref_v4_kioskmode_enabled), false).apply();

                    //remove device admin
                    ScreenDeviceAdmin.removeDeviceAdmin(_main, getDeviceAdminComponent());

                    //disable the kiosk switch
                    kioskModeSwitch.setEnabled(false);
                    // The kiosk listener is already attached when this runs. If the kiosk switch
                    // was on, this call re-enters it with false, which writes the pref false again
                    // and runs removeScreenLock there as well as below. setEnabled(false) does not
                    // stop that callback.
                    kioskModeSwitch.setChecked(false);

                    //remove keyguard
                    ScreenDeviceAdmin.removeScreenLock(_main);
                }
            }
        });

        //get the key guard manager for locking and unlocking keyguard
        KeyguardManager kgMgr = (KeyguardManager)_main.getSystemService(GoGetActivity.KEYGUARD_SERVICE);
        //get the key guard status
        boolean showing = kgMgr.inKeyguardRestrictedInputMode();
        //get the kiosk mode preference
        boolean isLocked = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false);

        //Check api level before calling methods
        boolean isHoneycombOrLater = false;
        // For a device admin on API 11 (Honeycomb) or later, the
        // kiosk switch is enabled. It shows on only when the keyguard is showing and the pref is
        // true. Otherwise the switch is off and disabled, and the pref is forced false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            isHoneycombOrLater = true;
        }

        //check device version
        if (isDeviceAdmin && isHoneycombOrLater)
        {
            //are we already locked?
            if (showing && isLocked)
            {
                //set the switch to on if the user is locked
                kioskModeSwitch.setChecked(true);
                kioskModeSwitch.setEnabled(true);
            }
            else
            {
                //set the switch to off if no user is locked
                kioskModeSwitch.setChecked(false);
                kioskModeSwitch.setEnabled(true);
            }
        }
        else
        {
            //disable the switch
            kioskModeSwitch.setChecked(false);
            kioskModeSwitch.setEnabled(false);
            //disable the preference
            _prefs.edit().putBoolean(_main.getString(R.string.pref_v4_kioskmode_enabled), false).apply();
        }

        // This listener is attached after the initial state is set, so the setup above does not
        // fire it.
        kioskModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Turning kiosk mode on stores the pref before the screen lock is tried. The first
                // activity restarts only if doScreenLock returns true and _main implements
                // IMainActivity. If the lock fails, the pref stays true.
                if (isChecked)
                {
                    // Kiosk mode needs the system UI process running. Without it, the switch is
                    // turned back off and a toast is shown.
                    boolean systemUIEnabled = ProcessUtil.isSystemUIRunning(_main);

                    if (!systemUIEnabled)
                    {
                        // This call re-enters the listener with false, so the pref is written
                        // false and removeScreenLock runs.
                        kioskModeSwitch.setChecked(false);
                        Toast.makeText(getActivity(), R.string.text_settings_kiosk_warn_systemui_toast, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //enable kiosk mode
                        _prefs.edit().putBoolean(_main.getString(R.string.pref_v4_kioskmode_enabled), true).apply();

                        //set screen lock
                        boolean setScreenLock = ScreenDeviceAdmin.doScreenLock(_main, getDeviceAdminComponent());

                        //restart the Activity if we can
                        if (setScreenLock && _main instanceof IMainActivity)
                        {
                            ((IMainActivity)_main).restartFirstActivity("MenuKioskModeFragment: setupKioskModeView");
                        }
                    }
                }
                else
                {
                    //disable kiosk mode
                    _prefs.edit().putBoolean(_main.getString(R.string.pref_v4_kioskmode_enabled), false).apply();

                    //remove lock in settings menu
                    ScreenDeviceAdmin.removeScreenLock(_main);
                }
            }
        });

        //disable the switch if OS version is less than 11
        if (version < Build.VERSION_CODES.HONEYCOMB)
        {
            // setEnabled does not fire the listener, so this only disables the switch and clears
            // the pref. No screen lock is removed here.
            kioskModeSwitch.setEnabled(false);
            _prefs.edit().putBoolean(_main.getString(R.string.pref_v4_kioskmode_enabled), false).apply();
        }
    }

    private void loadSettings()
    {

    }

    /**
     * Gets the admin component from the host activity. It works only after _main is set in
     * onActivityCreated.
     */
    protected ComponentName getDeviceAdminComponent()
    {
        return ((IMainActivity)_main).getDeviceAdminComponent();
    }


}
