/*
 * Runs the offline setup screen, where the unit fetches its settings from a local server instead
 * of the usual source. The guide text shows the device MAC. The connect button builds a settings
 * URL from the typed hostname and that MAC, downloads it on a new thread, and reports the outcome
 * as one of four message codes to a main-looper Handler. For failures and the back button, the
 * Handler hides this fragment's view, calls backFromOffline on the setup activity and restores the
 * input layout. After a successful download it calls restartFirstActivity instead.
 * onActivityCreated must run before any click, since it sets _prefs and _weakMain, which the
 * worker thread reads.
 */
package com.ixberio.roomdisplay.v4.library.setup;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.ConfigData;
import com.ixberio.roomdisplay.v4.library.settings.ConfigDataFactory;
import com.ixberio.roomdisplay.v4.library.settings.OfflineSettingsFetcher;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.lang.ref.WeakReference;

public class SetupOfflineFragment extends Fragment {

    private static final String TAG = "SetupOfflineFragment";

    /**
     * Root view inflated in onCreateView; its post() queues the UI changes on the main thread, and
     * its visibility shows or hides the whole offline screen.
     */
    private View _view;
    /**
     * Created in onActivityCreated; the worker thread writes the entered hostname here only after
     * the downloaded settings have been processed.
     */
    private SharedPreferences _prefs;

    /**
     * Held weakly so the download thread and queued messages do not keep the activity alive; it is
     * assigned only when the host activity is a GoGetActivity.
     */
    private WeakReference<GoGetActivity> _weakMain;

    /**
     * Message codes for _handler; they are only compared for equality in handleMessage.
     */
    private final static int NO_HOST_TEXT = 0x0004;
    private final static int GO_BACK = 0x0008;
    private final static int NO_SETTINGS_TEXT = 0x0010;
    private final static int DOWNLOADED_SETTINGS = 0x0040;

    /**
     * Bound to the main looper so messages sent from the download thread are handled on the UI
     * thread; the failure cases still post to _view, so their view changes run after the current
     * message finishes.
     */
    final Handler _handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent when the hostname is empty, when the response does not parse into a
                // ConfigData, or when the download or processing throws; it undoes the loading
                // state that the connect click set.
                case NO_HOST_TEXT:
                    _view.post(new Runnable() {
                        @Override
                        public void run() {
                            _view.setVisibility(View.GONE);

                            final FragmentActivity activity = getActivity();
                            // Only a Setup2Activity host gets the return to setup and the toast;
                            // any other host just sees the view hidden.
                            if (activity instanceof Setup2Activity) {
                                ((Setup2Activity) activity).backFromOffline();

                                // This already runs on the UI thread inside a posted Runnable, so
                                // runOnUiThread runs the block at once rather than queueing it.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GoGetActivity _main = _weakMain.get();
                                        // If the activity has been collected, the layouts are left
                                        // alone, but the toast still shows through the activity
                                        // captured above.
                                        if (_main != null) {
                                            try {
                                                // Looked up on the activity, not on _view; a missing
                                                // id gives a null and an exception, which is logged
                                                // below rather than stopping the toast.
                                                _main.findViewById(R.id.v4_setup_offline_loading_layout).setVisibility(View.GONE);
                                                _main.findViewById(R.id.v4_setup_offline_input_layout).setVisibility(View.VISIBLE);
                                            } catch (Throwable ex) {
                                                InformationHandler.logException(_main, TAG, "run", ex);
                                            }
                                        }

                                        Toast.makeText(activity,
                                                "Error occured while fetching settings. Please make sure that hostname and/or connection is correct.",
                                                Toast.LENGTH_LONG
                                        )
                                        .show();

                                    }
                                });

                            }
                        }
                    });
                    break;
                // Sent by the back button; unlike the failure cases, the layouts are reset first
                // and whatever the host type is, and no toast is shown.
                case GO_BACK:
                    _view.post(new Runnable() {
                        @Override
                        public void run() {
                            GoGetActivity _main = _weakMain.get();
                            if (_main != null) {
                                try {
                                    _main.findViewById(R.id.v4_setup_offline_loading_layout).setVisibility(View.GONE);
                                    _main.findViewById(R.id.v4_setup_offline_input_layout).setVisibility(View.VISIBLE);
                                } catch (Throwable ex) {
                                    InformationHandler.logException(_main, TAG, "run", ex);
                                }
                            }

                            _view.setVisibility(View.GONE);

                            final FragmentActivity activity = getActivity();
                            if (activity instanceof Setup2Activity) {
                                ((Setup2Activity) activity).backFromOffline();

                            }
                        }
                    });
                    break;

                // Sent when the server answers with the body "404"; this follows the same path as
                // NO_HOST_TEXT with a different message.
                case NO_SETTINGS_TEXT:
                    _view.post(new Runnable() {
                        @Override
                        public void run() {
                            _view.setVisibility(View.GONE);

                            final FragmentActivity activity = getActivity();
                            if (activity instanceof Setup2Activity) {
                                ((Setup2Activity)activity).backFromOffline();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GoGetActivity _main = _weakMain.get();
                                        if (_main != null) {
                                            try {
                                                _main.findViewById(R.id.v4_setup_offline_loading_layout).setVisibility(View.GONE);
                                                _main.findViewById(R.id.v4_setup_offline_input_layout).setVisibility(View.VISIBLE);
                                            } catch (Throwable ex) {
                                                InformationHandler.logException(_main, TAG, "run", ex);
                                            }
                                        }

                                        Toast.makeText(activity,
                                                "The server were unable to locate any settings for this unit.",
                                                Toast.LENGTH_LONG
                                                )
                                                .show();

                                    }
                                });

                            }
                        }
                    });

                    break;

                // Sent only after the config has been applied and the hostname saved; it runs
                // directly, without posting or resetting layouts, because the setup flow restarts.
                case DOWNLOADED_SETTINGS:

                    final FragmentActivity activity = getActivity();
                    if (activity instanceof Setup2Activity) {
                        ((Setup2Activity)activity).restartFirstActivity();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        _view = inflater.inflate(R.layout.v4_setup_offline, container, false);
        _view.setVisibility(View.GONE); // Invisible by default
        return _view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment is recreated with its activity, so the weak reference and click listeners
        // are rebuilt here each time.
        setRetainInstance(false);

        try {

            // Default preferences are wrapped in ObscuredSharedPreferences; the hostname later
            // goes in under config_offline_hostname, the key that GoGetUpdater.getBaseUrl reads in
            // strict offline mode.
            _prefs = new ObscuredSharedPreferences(
                    getActivity().getApplicationContext(),
                    PreferenceManager.getDefaultSharedPreferences(
                            getActivity().getApplicationContext()
                    )
            );

            // All view lookups below go through this activity, not through _view.
            if (getActivity() instanceof GoGetActivity) {
                _weakMain = new WeakReference<>((GoGetActivity)getActivity());
            }

            final GoGetActivity main = _weakMain.get();
            if (main != null) {
                main.addLog("CalendarEventFragment: onActivityCreated: has event");

                applyMacAddressToText(main);
                // The buttons are looked up on the activity; if the layout lacks one, its listener
                // is skipped without error.
                View offline_button_back = main.findViewById(R.id.v4_setup_offline_button_back);
                if (offline_button_back != null) {
                    offline_button_back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Routed through the handler so back takes the same GO_BACK path as
                            // the other outcomes.
                            _handler.sendEmptyMessage(GO_BACK);
                        }
                    });
                }


                View offline_button_connect = main.findViewById(R.id.v4_setup_offline_button_connect);
                if (offline_button_connect != null) {
                    offline_button_connect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {

                                // Switches to the loading layout before the network call; posting
                                // lets the change run after this click handler returns.
                                _view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_view != null) {
                                            try {
                                                _view.findViewById(R.id.v4_setup_offline_loading_layout).setVisibility(View.VISIBLE);
                                                _view.findViewById(R.id.v4_setup_offline_input_layout).setVisibility(View.GONE);
                                            } catch (Throwable ex) {
                                                InformationHandler.logException(_view.getContext(), TAG, "run", ex);
                                            }
                                        }
                                    }});


                                // url stays empty when the hostname box is empty, which leads
                                // straight to NO_HOST_TEXT without starting a thread.
                                String url = "";
                                EditText textBox = (EditText)main.findViewById(R.id.v4_setup_offline_edit_input_hostname);
                                if (textBox != null) {
                                    final String hostname = textBox.getText().toString();

                                    if (!StringUtils.isEmpty(hostname)) {
                                        url = String.format("http://%s:8080/node/settings/%s", hostname, NetworkUtils.getMAC(getContext()));
                                    }

                                    if (!StringUtils.isEmpty(url)) {
                                        final String finalUrl = url;
                                        // The download runs on its own thread because network
                                        // calls cannot run on the main thread; results come back
                                        // only through _handler.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // The activity is read again because it may be gone
                                                // by now; in that case the thread ends without
                                                // sending any message.
                                                final GoGetActivity main = _weakMain.get();
                                                if (main != null) {

                                                    try {

                                                        String jsonResult = OfflineSettingsFetcher.downloadSettings(finalUrl);

                                                        // A response of exactly "404" counts as the server's
                                                        // answer that no settings exist for this unit; any
                                                        // other response goes on to parsing.
                                                        if (!StringUtils.isEmpty(jsonResult) && jsonResult.equals("404")) {
                                                            _handler.sendEmptyMessage(NO_SETTINGS_TEXT);
                                                        } else {

                                                            // A null result from fromJson is reported the same
                                                            // way as an unreachable host.
                                                            ConfigData configResult = ConfigData.fromJson(jsonResult);
                                                            if (configResult != null) {
                                                                // The config is applied and the hostname stored
                                                                // before DOWNLOADED_SETTINGS is sent, so both are in
                                                                // place when the first activity restarts.
                                                                ConfigDataFactory.processConfigData(main, configResult);

                                                                // getString needs the fragment to be attached; if it
                                                                // has been detached, the exception is caught below
                                                                // and reported as NO_HOST_TEXT.
                                                                _prefs.edit().putString(
                                                                        getString(R.string.config_offline_hostname),
                                                                        hostname).apply();

                                                                _handler.sendEmptyMessage(DOWNLOADED_SETTINGS);

                                                            } else {
                                                                _handler.sendEmptyMessage(NO_HOST_TEXT);
                                                            }
                                                        }

                                                    } catch (Throwable ex) {
                                                        // Any failure here, whether network, parsing or
                                                        // processing, is reported to the user as a host or
                                                        // connection error.
                                                        Log.e(TAG, "showMenu", ex);
                                                        _handler.sendEmptyMessage(NO_HOST_TEXT);
                                                    }

                                                }

                                            }
                                        }).start();
                                    } else {
                                        // Not set hostname
                                        _handler.sendEmptyMessage(NO_HOST_TEXT);
                                    }
                                }

                            } catch (Throwable ex) {
                                // Failures while setting up the request are only logged; no
                                // message is sent to the handler.
                                Log.e(TAG, "showMenu", ex);
                            }

                        }
                    });
                }
            }
        } catch (Throwable ex) {
            // Any failure during setup is logged, and the listeners already attached stay in
            // place.
            InformationHandler.logException(getActivity(), TAG, "onActivityCreate", ex);
        }
    }

    /**
     * Used when the caller has no activity at hand; it does nothing once the activity has been
     * collected.
     */
    public void applyMacAddressToText() {
        GoGetActivity activity = _weakMain.get();
        if (activity != null) {
            applyMacAddressToText(activity);
        }
    }
    /**
     * Fills the guide string's format placeholder with the MAC; getResources needs the fragment to
     * be attached.
     */
    public void applyMacAddressToText(GoGetActivity main) {
        Resources res = getResources();
        String text = String.format(res.getString(R.string.text_setup_guide_setup_offline_1_info),
                NetworkUtils.getMAC(getContext())
        );

        TextView field = (TextView)main.findViewById(R.id.v4_text_setup_guide_setup_offline_1_textfield);
        field.setText(text);
    }
}
