/*
 * Shows a settings menu, optionally guarded by a PIN pad, and opens one of four sub-screens
 * (kiosk, rooted kiosk, RDC, device) in the host activity's main content area. onCreateView
 * inflates the layout and caches its views. onActivityCreated then builds the preference store,
 * reads the stored PIN, creates the sub-fragments and wires the menu rows. It either shows the
 * menu at once or hands off to setupPin. Both the no-PIN path and a correct PIN end in checkGoTo,
 * which consumes a one-shot "go to" preference and may jump straight into a kiosk screen.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

/**
 * The host activity must be a GoGetActivity that also implements IMainActivity, because
 * onActivityCreated casts it to both types and a ClassCastException would follow otherwise.
 */
public class MenuSettingsFragment extends Fragment {

    private View _view;

    private LinearLayout _enterPinView;
    private LinearLayout _settingsStartView;
    private TextView _pinErrorView;
    private EditText _pinView;

    private LinearLayout _kioskView;
    private LinearLayout _kioskRootedView;
    private LinearLayout _rdcView;

    private GoGetActivity _main;

    /**
     * Kept as fields because checkGoTo reuses these same instances that the menu listeners check
     * with isAdded.
     */
    private MenuKioskModeFragment _kioskFragment;
    private MenuKioskModeRootedFragment _kioskRootedFragment;

    private LinearLayout _deviceView;

    /**
     * Every read and the write-back in checkGoTo go through this wrapper around the default shared
     * preferences.
     */
    private SharedPreferences _prefs;

    /**
     * Filled by loadSettings; an empty string means no PIN is asked.
     */
    private String _pinCode;

    private ImageView _headerImageView;
    private TextView _headerTextView;
    private LinearLayout _headerLayoutView;

    /**
     * Inflates without attaching, since the fragment manager attaches the returned view. The
     * header views found here are the ones checkGoTo restyles.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.v4_menu_settings_fragment, container, false);

        _enterPinView = (LinearLayout)_view.findViewById(R.id.v4_menusettings_layout_pin);
        _pinView = (EditText)_view.findViewById(R.id.v4_menusettings_edit_pin);
        _settingsStartView = (LinearLayout)_view.findViewById(R.id.v4_menusettings_layout_start);
        _pinErrorView = (TextView)_view.findViewById(R.id.v4_menusettings_text_pin_error);

        _kioskView = (LinearLayout)_view.findViewById(R.id.v4_menusettings_layout_kioskmode);
        _kioskRootedView = (LinearLayout)_view.findViewById(R.id.v4_menusettings_layout_kioskmode_root);
        _rdcView = (LinearLayout)_view.findViewById(R.id.v4_menusettings_layout_rdc);
        _deviceView = (LinearLayout)_view.findViewById(R.id.v4_menusettings_layout_device);

        _headerImageView = (ImageView)_view.findViewById(R.id.v4_menusubsettings_image_header);
        _headerTextView = (TextView)_view.findViewById(R.id.v4_menusubsettings_text_header);
        _headerLayoutView = (LinearLayout)_view.findViewById(R.id.v4_menusubsettings_layout_header);

        return _view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With retention off, the fragment is rebuilt together with its activity, so this whole
        // method runs again, including the PIN check.
        setRetainInstance(false);

        // Built on the application context, wrapping the default preferences in
        // ObscuredSharedPreferences.
        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(),
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));

        _main = (GoGetActivity)getActivity();

        // Must come after _prefs and _main are set, because loadSettings reads from the first and
        // logs failures to the second.
        loadSettings();

        // These are created before any listener or checkGoTo can use them. Kiosk, RDC and device
        // come from protected factories that subclasses may override; the rooted kiosk fragment is
        // always this exact class.
        _kioskFragment = getMenuKioskModeFragment();
        _kioskRootedFragment = new MenuKioskModeRootedFragment();
        final MenuRDCFragment rdcFragment = getMenuRDCFragment();
        final MenuDeviceFragment deviceFragment = getMenuDeviceFragment();

        ((IMainActivity)_main).showBackButton(1, this);

        // Each of the four rows adds its fragment only while none of the four is added. A double
        // tap, or a tap on another row while a sub-screen is open, therefore stacks nothing.
        _kioskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!_kioskFragment.isAdded() && !_kioskRootedFragment.isAdded() && !rdcFragment.isAdded() && !deviceFragment.isAdded()) {
                    FragmentUtil.addFragment(getActivity(), _kioskFragment, "MenuSettingsKioskMode", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
                }
            }
        });

        _kioskRootedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!_kioskFragment.isAdded() && !_kioskRootedFragment.isAdded() && !rdcFragment.isAdded() && !deviceFragment.isAdded()) {
                    FragmentUtil.addFragment(getActivity(), _kioskRootedFragment, "MenuSettingsKioskModeRooted", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
                }
            }
        });

        _rdcView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!_kioskFragment.isAdded() && !_kioskRootedFragment.isAdded() && !rdcFragment.isAdded() && !deviceFragment.isAdded()) {
                    FragmentUtil.addFragment(getActivity(), rdcFragment, "MenuSettingsRDC", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
                }
            }
        });

        _deviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!_kioskFragment.isAdded() && !_kioskRootedFragment.isAdded() && !rdcFragment.isAdded() && !deviceFragment.isAdded()) {
                    FragmentUtil.addFragment(getActivity(), deviceFragment, "MenuSettingsDevice", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
                }
            }
        });

        // Defaults to an empty string, so the equals check below cannot be called on null.
        String username = _prefs.getString(getString(R.string.pref_v4_remote_username), "");

        // No PIN is asked when none is set or when the admin account is logged in
        if(_pinCode.equals("") || username.equals("admin@vendor.example")) {
            // Runs the pending redirect before the menu is revealed, the same step as after a
            // correct PIN.
            checkGoTo();

            _enterPinView.setVisibility(View.GONE);
            _settingsStartView.setVisibility(View.VISIBLE);
        } else {
            setupPin();
        }
    }

    /**
     * Override point for a subclass to supply its own kiosk screen; the base version returns a
     * fresh instance on each call.
     */
    protected MenuKioskModeFragment getMenuKioskModeFragment() {
        return new MenuKioskModeFragment();
    }

    protected MenuDeviceFragment getMenuDeviceFragment() {
        return new MenuDeviceFragment();
    }

    protected MenuRDCFragment getMenuRDCFragment() {
        return new MenuRDCFragment();
    }

    /**
     * If reading fails, the exception is logged through the host activity and _pinCode keeps its
     * previous value.
     */
    private void loadSettings() {
        try {
            _pinCode = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_settings_pin), "");
        } catch (Exception err) {
            _main.addLog(err);
        }
    }

    /**
     * Swaps the menu for the PIN pad and wires the ten digit keys plus the clear and done keys,
     * looked up in the already inflated view.
     */
    private void setupPin() {
        _enterPinView.setVisibility(View.VISIBLE);
        _settingsStartView.setVisibility(View.GONE);

        LinearLayout key0 = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_0);
        LinearLayout key1 = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_1);
        LinearLayout key2 = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_2);
        LinearLayout key3 = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_3);
        LinearLayout key4 = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_4);
        LinearLayout key5 = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_5);
        LinearLayout key6 = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_6);
        LinearLayout key7 = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_7);
        LinearLayout key8 = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_8);
        LinearLayout key9 = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_9);

        // Each digit key appends its own character through addPinKey, so the field holds the
        // digits in the order they were tapped.
        key0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPinKey("0");
            }
        });

        key1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPinKey("1");
            }
        });

        key2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPinKey("2");
            }
        });

        key3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPinKey("3");
            }
        });

        key4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPinKey("4");
            }
        });

        key5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPinKey("5");
            }
        });

        key6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPinKey("6");
            }
        });

        key7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPinKey("7");
            }
        });

        key8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPinKey("8");
            }
        });

        key9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPinKey("9");
            }
        });

        LinearLayout keyClear = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_clear);

        keyClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear empties the field and also hides any earlier error message.
                _pinView.setText("");
                _pinErrorView.setVisibility(View.GONE);
            }
        });

        LinearLayout keyDone = (LinearLayout)_view.findViewById(R.id.v4_menusettings_text_key_done);

        keyDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is trimmed and then compared exactly with the stored PIN. With a
                // stored "1234", tapping 1, 2, 3, 4 and then done succeeds. An entry of "12345"
                // fails, which clears the field and shows the error.
                String pin = _pinView.getText().toString().trim();

                if(pin.equals(_pinCode)) {
                    _pinErrorView.setVisibility(View.GONE);
                    _pinView.setText("");

                    _enterPinView.setVisibility(View.GONE);
                    _settingsStartView.setVisibility(View.VISIBLE);

                    // Only after a correct PIN is the pending redirect applied.
                    checkGoTo();
                } else {
                    _pinView.setText("");
                    _pinErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Concatenates the current text with the key, so "12" plus "3" gives "123".
     */
    private void addPinKey(String key) {
        _pinView.setText(_pinView.getText()+key);
    }

    /**
     * Reads the go-to preference and, if it ends in a kiosk marker, strips the marker, saves the
     * result and opens the matching kiosk screen with its header. Because the stripped value is
     * written back, the jump happens only once. A value with neither marker does nothing.
     */
    private void checkGoTo() {
        String goTo = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_go_to), "");

        // "-kioskmoderoot" itself contains "-kioskmode", so this branch must exclude it. For
        // example, "x-kioskmoderoot" skips this branch and the next one turns it into "x".
        if(goTo.contains("-kioskmode") && !goTo.contains("-kioskmoderoot")) {
            goTo = goTo.replace("-kioskmode", "");

            // apply writes asynchronously, and the stripped value stops a later call from opening
            // the screen again.
            _prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();

            // Adds the kiosk screen directly with its own tag, without the isAdded guard used by
            // the menu rows.
            FragmentUtil.addFragment(getActivity(), _kioskFragment, "MenuSettingsSubKiosk", _main.getMainContentView(), R.anim.v4_slide_in_left, true);

            // Restyles the header for the normal kiosk screen: kiosk icon, kiosk title and a pink
            // background.
            _headerImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_kiosk));
            _headerTextView.setText(R.string.text_menusettings_kioskmode);
            _headerLayoutView.setBackgroundColor(getResources().getColor(R.color.v4_color_pink));
        } else if(goTo.contains("-kioskmoderoot")) {
            // For example, "x-kioskmoderoot" becomes "x", which is saved before the rooted kiosk
            // screen opens.
            goTo = goTo.replace("-kioskmoderoot", "");

            _prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();

            FragmentUtil.addFragment(getActivity(), _kioskRootedFragment, "MenuSettingsSubKioskRooted", _main.getMainContentView(), R.anim.v4_slide_in_left, true);

            // Same kiosk icon as the other branch, but with the rooted title and a purple
            // background.
            _headerImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_kiosk));
            _headerTextView.setText(R.string.text_menusettings_kioskmode_rooted);
            _headerLayoutView.setBackgroundColor(getResources().getColor(R.color.v4_color_purple));
        }
    }
}
