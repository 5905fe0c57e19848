/*
 * Builds the device settings page of the menu. After the view is inflated, onActivityCreated opens
 * the obscured preference store, resolves the host activity and calls setupView. setupView
 * restores the stateful controls from those preferences, then attaches listeners that write back
 * to the same store. Rotation, mute and debug changes are applied through ScreenUtils, SystemUtils
 * or the host's resetDebug; other buttons open system settings, the home screen, an update check
 * or a restart. Sending the debug log hands a DebugMail to the SMTP transport's handler from a
 * worker thread, and results return as message 0 or 1 on sendHandler, which releases the send
 * controls.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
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
import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdmin;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.DebugMail;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SmtpTransport;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import de.ankri.views.Switch;

import java.io.File;

public class MenuDeviceFragment extends Fragment 
{
	/**
	 * Host activity, set in onActivityCreated only when the host is a GoGetActivity; the listeners
	 * resolve preference keys and call back into the host through it.
	 */
	protected GoGetActivity _main;
	/**
	 * Obscured wrapper around the default shared preferences; reads here go through
	 * PreferenceWrapper with an explicit default, and writes use apply().
	 */
	private SharedPreferences _prefs;
	/**
	 * The debug-related controls are kept as fields because sendHandler, which runs outside
	 * setupView, must reset and re-enable them.
	 */
	private Switch _debugToggle;
	private ToggleButton _sendToggle;
	private ToggleButton _sendClientToggle;
	private ToggleButton _resetToggle;
	private View _view;

	// Result of sending the debug mail: 0 = sent, 1 = failed
	public Handler sendHandler = new Handler()
	{
		// Handler() without a looper argument binds to the looper of the thread that constructs
		// the fragment, so a message posted from the worker thread runs these control updates on
		// that thread.
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what) 
			{
				case 0:
				{
					// Success clears the in-memory log first, then deletes the log file at the
					// external storage root; File.delete returns false rather than throwing when
					// the file is absent.
					_prefs.edit().putString(_main.getString(R.string.pref_v4_debug_log),"").apply();
					
					try
					{
						String baseDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
						File file = new File(baseDir + File.separator + InformationHandler.DEBUG_FILENAME);
						file.delete();
						// Both send buttons become clickable again; if the debug switch was on,
						// unchecking it fires its change listener, which stores debug as disabled
						// and calls resetDebug.
						_sendToggle.setChecked(false);
						_sendToggle.setEnabled(true);
						_sendClientToggle.setChecked(false);
						_sendClientToggle.setEnabled(true);
						_debugToggle.setEnabled(true);
						_debugToggle.setChecked(false);
						_main.resetDebug();
					}
					catch(Exception err)
					{
						InformationHandler.logException(_main,"MenuDeviceFragment","sendHandler",err);
					}
					
					// The toast sits outside the try, so it still appears when resetting the
					// controls threw and the error was only logged.
					Toast.makeText(MenuDeviceFragment.this.getActivity(), getString(R.string.text_settings_device_debug_send_success), Toast.LENGTH_LONG).show();
					break;
				}
				case 1:
				{
					// Failure keeps both logs and the debug switch position, and only makes the
					// controls usable again.
					try
					{
						_sendToggle.setChecked(false);
						_sendToggle.setEnabled(true);
						_sendClientToggle.setChecked(false);
						_sendClientToggle.setEnabled(true);
						_debugToggle.setEnabled(true);
					}
					catch(Exception ex)
					{						
						InformationHandler.logException(_main,"MenuDeviceFragment","sendHandler",ex);
					}
					
					Toast.makeText(MenuDeviceFragment.this.getActivity(), getString(R.string.text_settings_device_debug_send_error_error_toast), Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		_view = inflater.inflate(R.layout.v4_menu_settings_device_fragment, container, false);
		return _view;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // Without a retained instance, a configuration change recreates the fragment, so the view
        // and the control fields are rebuilt.
        setRetainInstance(false);

        // The store must exist before setupView runs, because setupView reads it to restore the
        // control states.
        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
		
		if(getActivity() instanceof GoGetActivity)
			_main = (GoGetActivity) getActivity();
		
		InformationHandler.setMenuDeviceFragment(this);
		
		loadSettings();
		
		// Asks the host to show its back button, passing this fragment and the label for returning
		// to settings.
		if(_main instanceof IMainActivity)
			((IMainActivity) _main).showBackButton(2, this, getString(R.string.text_menu_back_settings));
		
		setupView();
    }

	private void loadSettings()
	{

	}

	private void setupView()
	{		
		final TextView info = (TextView) _view.findViewById(R.id.v4_menusubsettingsdevice_text_information);
		final TextView infoContent = (TextView) _view.findViewById(R.id.v4_menusubsettingsdevice_text_information_content);
		final TextView hideContent = (TextView) _view.findViewById(R.id.v4_menusubsettingsdevice_text_information_hide);
		
		// Tapping the information title toggles the detail text and its hide link together;
		// tapping hide only collapses them.
		info.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				if(infoContent.getVisibility() == View.GONE)
				{
					infoContent.setVisibility(View.VISIBLE);
					hideContent.setVisibility(View.VISIBLE);
				}
				else
				{
					infoContent.setVisibility(View.GONE);
					hideContent.setVisibility(View.GONE);
				}
			}
		});
		
		hideContent.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				infoContent.setVisibility(View.GONE);
				hideContent.setVisibility(View.GONE);
			}
		});

		// Missing keys default to not forced and empty modes, which the branches below treat the
		// same as "land" and "up".
		boolean forceRotation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_settings_rotation_force), false);
        String rotationMode = PreferenceWrapper.getString(_prefs, getString(R.string.rd4_settings_rotation_mode), "");
        String rotationReversed = PreferenceWrapper.getString(_prefs, getString(R.string.rd4_settings_rotation_mode_reversed), "");

		final Switch rotationModeReversedToggle = (Switch) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_rotation_mode_reversed);
		final Switch rotationModeToggle = (Switch) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_rotation_mode);
		final ToggleButton rotationForce = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_rotation_force);

		// States are restored before any listener is attached, so restoring them neither writes
		// preferences nor rotates the screen.
		rotationForce.setChecked(forceRotation);
        // The orientation and reverse switches are usable only while rotation is forced.
        rotationModeToggle.setEnabled(forceRotation);
        rotationModeReversedToggle.setEnabled(forceRotation);

        // Only "port" checks the orientation switch; "land", an empty value or any other value
        // leaves it unchecked.
        if(rotationMode.equals("land"))
        {
            rotationModeToggle.setChecked(false);
        }
        else if(rotationMode.equals("port"))
        {
            rotationModeToggle.setChecked(true);
        }
        else
        {
            rotationModeToggle.setChecked(false);
        }

        // Likewise, only "down" checks the reverse switch.
        if(rotationReversed.equals("up"))
        {
            rotationModeReversedToggle.setChecked(false);
        }
        else if(rotationReversed.equals("down"))
        {
            rotationModeReversedToggle.setChecked(true);
        }
        else
        {
            rotationModeReversedToggle.setChecked(false);
        }

        rotationForce.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // The stored flag decides the branch, not the state the button toggled itself to,
                // and the button is then set explicitly to match.
                boolean forceRotation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_settings_rotation_force), false);

                if (forceRotation)
				{
                    // Unchecking a switch that was on fires its listener, which writes "land" or
                    // "up" and rotates. For example, with mode "port", the listener writes "land"
                    // and rotates, then the explicit writes below store "" and rotate again, so
                    // the cleared values win.
                    rotationForce.setChecked(false);

                    rotationModeToggle.setEnabled(false);
                    rotationModeToggle.setChecked(false);

                    rotationModeReversedToggle.setEnabled(false);
                    rotationModeReversedToggle.setChecked(false);

                    _prefs.edit().putBoolean(_main.getString(R.string.rd4_settings_rotation_force), false).apply();
                    _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode),"").apply();
                    _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode_reversed),"").apply();

                    ScreenUtils.rotateScreen(_prefs, _main);
                }
                else
				{
                    // Forcing starts from landscape, upright: both switches are unchecked and the
                    // stored modes are set to "land" and "up", which match those unchecked
                    // positions.
                    rotationForce.setChecked(true);

                    rotationModeToggle.setChecked(false);
                    rotationModeToggle.setEnabled(true);

                    rotationModeReversedToggle.setEnabled(true);
                    rotationModeReversedToggle.setChecked(false);

                    _prefs.edit().putBoolean(_main.getString(R.string.rd4_settings_rotation_force), true).apply();
                    _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode), "land").apply();
                    _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode_reversed), "up").apply();

                    ScreenUtils.rotateScreen(_prefs, _main);
                }
			}
		});

        rotationModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
                // Checked means "port" and unchecked means "land"; the value is stored before
                // rotateScreen is called with the updated store.
                _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode), (isChecked ? "port" : "land")).apply();
				ScreenUtils.rotateScreen(_prefs, _main);
			}
		});

		rotationModeReversedToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
                // Checked stores "down" and unchecked stores "up", then the screen is rotated
                // again.
                _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode_reversed), (isChecked ? "down" : "up")).apply();
				ScreenUtils.rotateScreen(_prefs, _main);
			}
		});

		final ToggleButton clearToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_clear);
		clearToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// The button shows as checked only while this package's preferred-activity
				// defaults are being cleared.
				clearToggle.setChecked(true);
				PackageManager pm = getActivity().getPackageManager();
				pm.clearPackagePreferredActivities(getActivity().getApplicationContext().getPackageName());
				clearToggle.setChecked(false);
				Toast.makeText(MenuDeviceFragment.this.getActivity(), R.string.text_settings_device_clear_toast, Toast.LENGTH_LONG).show();
			}
		});
		
		final ToggleButton homeToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_home);
		homeToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// This package's preferred-activity defaults are cleared before the home intent is
				// sent, so if this app had been chosen as the default home, the system no longer
				// resolves home to it automatically. NEW_TASK is set on the intent.
				homeToggle.setChecked(false);
				
				PackageManager pm = getActivity().getPackageManager();
				pm.clearPackagePreferredActivities(getActivity().getApplicationContext().getPackageName());
				
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
			}
		});
		
		final ToggleButton restartToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_restart);
		restartToggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button stays checked while the host restarts its first activity, given a
				// reason string that names this listener.
				restartToggle.setChecked(true);
				
				if(_main instanceof IMainActivity)
					((IMainActivity) _main).restartFirstActivity("MenuDeviceFragment: setupView: restartToggle");
			}
		});
		
		final ToggleButton nightscreenToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_nightscreen);
		nightscreenToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// The button stays checked while the host starts the night screen.
				nightscreenToggle.setChecked(true);
				
				if(_main instanceof IMainActivity)
					((IMainActivity) _main).quickStartNightScreen();
			}
		});
		
		final TextView currentAppView = (TextView) _view.findViewById(R.id.v4_menusubsettingsdevice_text_app_version);
		
		String currentAppVersion = getString(R.string.app_version_name);
		String titleText = getString(R.string.text_settings_rdc_settings_version);
		// The title resource is a format string whose placeholder receives the version name.
		String currentAppVersionText = String.format(titleText, currentAppVersion);
		
		currentAppView.setText(currentAppVersionText);
		
		final boolean forceUpdate = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_force), false);
		final boolean forceUpdateRunning = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_force_running), false);

		final ToggleButton updateToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_update);
		// The button is checked when an update is either requested or already running.
		updateToggle.setChecked((forceUpdateRunning || forceUpdate));
		updateToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// The button is disabled after one tap, so the check is requested once until
				// setupView runs again on a recreated fragment.
				updateToggle.setEnabled(false);
				updateToggle.setChecked(true);
				
				if(_main instanceof IMainActivity)
					((IMainActivity) _main).forceUpdateCheck();
				
				Toast.makeText(MenuDeviceFragment.this.getActivity(), R.string.text_settings_device_update_toast, Toast.LENGTH_LONG).show();
				
				if(_main instanceof IMainActivity)
					((IMainActivity) _main).hideBackButton(0);
			}
		});

		final Switch betaUpdateSwitch = (Switch) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_update_beta);
        // The beta update flag is restored before the listener is attached; each later change is
        // only stored.
        final boolean betaUpdate = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_beta), false);
        betaUpdateSwitch.setChecked(betaUpdate);
        betaUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                _prefs.edit().putBoolean(_main.getString(R.string.rd4_update_beta),isChecked).apply();
            }
        });

		boolean debugEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_enabled), false);
	
		_debugToggle = (Switch) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_debug);
		_debugToggle.setChecked(debugEnabled);
		
		_sendToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_debug_send);
		_sendClientToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_debug_send_client);
		
		if(debugEnabled)
			_debugToggle.setChecked(true);
		else
		{
			_debugToggle.setChecked(false);
		}
		
		_debugToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Each change also stores verbose logging as off and calls resetDebug on the host.
				_prefs.edit().putBoolean(_main.getString(R.string.pref_v4_debug_enabled),isChecked).apply();
				_prefs.edit().putBoolean(_main.getString(R.string.pref_v4_debug_verbose),false).apply();
				_main.resetDebug();
			}
		});
		
		_sendToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// Memory logging has its own flag; file logging is taken from the general debug
				// enabled flag.
				final boolean enabledLogToMemory = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_log_to_memory), false);
				final boolean enabledLogToFile = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_enabled), false);
				
				// Nothing is sent when memory logging is off and there is no file log. For
				// example, memory off with debug on but the file missing shows the empty toast.
				// With memory on, the send always proceeds.
				if(!enabledLogToMemory && (!enabledLogToFile || !debugFilesExists()))
				{
					Toast.makeText(MenuDeviceFragment.this.getActivity(), getString(R.string.text_settings_device_debug_send_error_empty_toast), Toast.LENGTH_LONG).show();
					_sendToggle.setChecked(false);
					_sendToggle.setEnabled(true);
					_sendClientToggle.setChecked(false);
					_sendClientToggle.setEnabled(true);
					_debugToggle.setEnabled(true);
				}
				else
				{
					// The controls stay locked while the mail is handed off; the two cases of
					// sendHandler release them.
					_sendToggle.setChecked(true);
					_sendToggle.setEnabled(false);
					_sendClientToggle.setEnabled(false);
					_debugToggle.setEnabled(false);
					
					Thread thread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// Gives the worker thread a Looper, which creating a Handler on this
							// thread requires.
							Looper.prepare();
							
							// The mail is set up with whether to read the log from memory and with
							// the log file name.
							DebugMail mail = new DebugMail();
							mail.setFromMemory(enabledLogToMemory);
							mail.setFilename(InformationHandler.DEBUG_FILENAME);
							SmtpTransport smtp = InformationHandler.getSmtpTransporter();
					
							if(smtp != null)
							{
								// The mail travels as msg.obj to the transport's handler, so the
								// send runs on that handler's thread and not on this worker.
								Message msg = new Message();
								msg.obj = mail;
								smtp.getHandler().sendMessage(msg);
							}
							else
							{
								// No mail transport: the failure branch enables the controls again.
								sendHandler.sendEmptyMessage(1);
							}
						}
					});
					
					thread.start();
				}
			}
		});
		
		_sendClientToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// Sending through a mail client first ends debugging: verbose and enabled are
				// stored as false, the switch is unchecked and the host resets debugging.
				_main.addLog("End debug and email through client");
				_prefs.edit().putBoolean(_main.getString(R.string.pref_v4_debug_verbose),false).apply();
				_prefs.edit().putBoolean(_main.getString(R.string.pref_v4_debug_enabled),false).apply();
				_debugToggle.setChecked(false);
				_sendToggle.setChecked(false);
				_sendClientToggle.setChecked(true);
				_debugToggle.setEnabled(true);
				_main.resetDebug();
			
				try
				{
		    		Intent i = new Intent(Intent.ACTION_SEND);
		    		// The recipient is a fixed support address. The subject carries the license
		    		// key, or marks the device as unlicensed when the stored key is empty.
		    		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

		    		String key = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
		    		
		    		if(key.equals(""))
		    			i.putExtra(Intent.EXTRA_SUBJECT, "Room Display Foundation (Client Mail): Log File: Unlicensed device");
		    		else
		    			i.putExtra(Intent.EXTRA_SUBJECT, "Room Display Foundation (Client Mail): Log File: " + key);	
		    		
		    		// A memory log goes into the body as plain text, with a fallback text when the
		    		// key is missing; otherwise the file at the external storage root is attached
		    		// by file URI as message/rfc822.
		    		if(PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_log_to_memory), false))
		    		{
		    			i.putExtra(Intent.EXTRA_TEXT, PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_debug_log), "Error reading debug log! Please try again!"));
		    			i.setType("text/plain");
		    		}
		    		else
		    		{
		    			String baseDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		    		    File file = new File(baseDir + File.separator + InformationHandler.DEBUG_FILENAME);
		    		    Uri uri = Uri.fromFile(file);
		    		    
		    			i.putExtra(Intent.EXTRA_STREAM, uri);
		    			i.setType("message/rfc822");
		    		}
		    		
		    		// This is checked after the intent is built: with memory logging on and an
		    		// empty stored log, nothing is launched and the controls are released.
		    		if(PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_debug_log), "").equals("") && PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_log_to_memory), false))
		    		{
		    			Toast.makeText(MenuDeviceFragment.this.getActivity(), getString(R.string.text_settings_device_debug_send_client_error_empty_toast), Toast.LENGTH_LONG).show();
		    			_sendToggle.setChecked(false);
						_sendToggle.setEnabled(true);
						_sendClientToggle.setChecked(false);
						_sendClientToggle.setEnabled(true);
						_debugToggle.setEnabled(true);
		    		}
		        	else
		        	{
		        		 // The chooser starts from the host activity with request code 105, so any
		        		 // result reaches the activity rather than this fragment. The in-memory
		        		 // log is cleared right after launch, not after a confirmed send.
		        		 _main.startActivityForResult(Intent.createChooser(i,"Send Debug Log with"), 105);
		        		 _sendToggle.setChecked(false);
		        		 _sendToggle.setEnabled(true);
		        		 _sendClientToggle.setChecked(false);
		        		 _sendClientToggle.setEnabled(true);
		        		 _debugToggle.setEnabled(true);
		        		 
		        		_prefs.edit().putString(_main.getString(R.string.pref_v4_debug_log),"").apply();
		        	}
		    	}
		    	catch(Exception e)
	    		{
		    		// Any exception while building or launching the intent is logged through the
		    		// host, and the controls are released.
		    		_main.addLog(e);
		    		
		    		Toast.makeText(MenuDeviceFragment.this.getActivity(), getString(R.string.text_settings_device_debug_send_client_error_toast), Toast.LENGTH_LONG).show();
		    		_sendToggle.setChecked(false);
		    		_sendToggle.setEnabled(true);
		    		_sendClientToggle.setChecked(false);
		    		_sendClientToggle.setEnabled(true);
		    		_debugToggle.setEnabled(true);
	    		}
			}
		});
		
		_resetToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_debug_reset);
		_resetToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// Reset clears both log stores, the in-memory log and the file; a failure to
				// delete the file is only logged.
				_resetToggle.setChecked(true);
				_prefs.edit().putString(_main.getString(R.string.pref_v4_debug_log),"").apply();
				
				try
				{
					String baseDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
					File file = new File(baseDir + File.separator + InformationHandler.DEBUG_FILENAME);
					file.delete();
				}
				catch(Exception ex)
				{
					InformationHandler.logException(_main, "MenuDeviceFragment", "update", ex);
				}
				
				Toast.makeText(MenuDeviceFragment.this.getActivity(), getString(R.string.text_settings_device_debug_reset_toat), Toast.LENGTH_LONG).show();
				_resetToggle.setChecked(false);
			}
		});
		
		final ToggleButton wifiToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_wifi);
		final ToggleButton dateTimeToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_datetime);
		final ToggleButton languageToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_language);
		final ToggleButton batteryToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_battery);
		
		wifiToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// When kiosk mode is on, the button stores the temporary-disable flag and removes
				// the screen lock before leaving for the system screen.
				boolean isLocked = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false);
				
				if(isLocked)
				{
					_prefs.edit().putBoolean(_main.getString(R.string.pref_v4_kioskmode_enabled_temp_disabled),true).apply();
					ScreenDeviceAdmin.removeScreenLock(_main);
				}
				
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				
				// The extra keys are passed as plain strings to the Wi-Fi settings screen; every
				// settings launch here uses request code 1.
				intent.putExtra("only_access_points", true);
				intent.putExtra("extra_prefs_show_button_bar", true);
				intent.putExtra("wifi_enable_next_on_connect", true);
				
				startActivityForResult(intent, 1);
				// The button is unchecked right after the launch, so it behaves as a push button.
				wifiToggle.setChecked(false);
			}
		});
		
		dateTimeToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// This uses the same kiosk handling as the Wi-Fi button before opening the date
				// and time settings.
				boolean isLocked = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false);
				
				if(isLocked)
				{
					_prefs.edit().putBoolean(_main.getString(R.string.pref_v4_kioskmode_enabled_temp_disabled),true).apply();
					ScreenDeviceAdmin.removeScreenLock(_main);
				}
				
				Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
				intent.putExtra("extra_prefs_show_button_bar", true);
				startActivityForResult(intent, 1);
				dateTimeToggle.setChecked(false);
			}
		});
		
		languageToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// This uses the same kiosk handling before opening the language settings.
				boolean isLocked = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false);
				
				if(isLocked)
				{
					_prefs.edit().putBoolean(_main.getString(R.string.pref_v4_kioskmode_enabled_temp_disabled),true).apply();
					ScreenDeviceAdmin.removeScreenLock(_main);
				}
				
				Intent intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
				intent.putExtra("extra_prefs_show_button_bar", true);
				startActivityForResult(intent, 1);
				languageToggle.setChecked(false);
			}
		});
		
		batteryToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
			{
				// This uses the same kiosk handling before opening the battery usage summary.
				boolean isLocked = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false);
				
				if(isLocked)
				{
					_prefs.edit().putBoolean(_main.getString(R.string.pref_v4_kioskmode_enabled_temp_disabled),true).apply();
					ScreenDeviceAdmin.removeScreenLock(_main);
				}
				
				final Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
				intent.putExtra("extra_prefs_show_button_bar", true);
				startActivityForResult(intent, 1);
				batteryToggle.setChecked(false);
			}
		});

        final Switch muteSwitch = (Switch) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_mute);
        // The mute state is restored before the listener is attached; each change is stored and
        // then applied through SystemUtils with the updated store.
        final boolean mute = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_mute_device), false);
        muteSwitch.setChecked(mute);
        muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(_main.getString(R.string.rd4_mute_device), isChecked).apply();

                if(_main instanceof Context)
                {
                    SystemUtils.muteDevice(_prefs, _main);
                }
            }
        });
	}

	/**
	 * Reports whether the log file exists at the external storage root; the success handler, the
	 * client send and the reset use the same path.
	 */
	private boolean debugFilesExists()
	{
		String baseDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
	    File file = new File(baseDir + File.separator + InformationHandler.DEBUG_FILENAME);
	    
	    return file.exists();
	}
}
