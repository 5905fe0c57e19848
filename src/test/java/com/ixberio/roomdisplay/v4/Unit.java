package com.ixberio.roomdisplay.v4;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalSettingsStorer;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import static org.junit.Assert.assertTrue;

/**
 * A unit's preferences as the app keeps them, and a registered unit: the settings that the
 * config server's download (DrupalSettingsStorer, from the stand-in RdcServer) writes, plus what
 * the setup loader writes once the server has registered the unit.
 */
public class Unit
{
	public static final String USER = "rdctest:anna";
	public static final String PASSWORD = "anna-pass";
	public static final String EXCHANGE_ROOM = "TEST-1001";
	public static final String DEMO_ROOM = "TEST-1002";
	public static final String O365_ROOM = "TEST-1003";
	public static final String GOOGLE_ROOM = "TEST-1004";
	/** The Exchange rooms' service URL in the config server's data, as tests seed ExchangeStore with it. */
	public static final String EXCHANGE_URL = "https://mail.example.test/EWS/Exchange.asmx";

	public static SharedPreferences prefs()
	{
		Context context = AppHost.context();
		return new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
	}

	public static String key(int id)
	{
		return AppHost.context().getString(id);
	}

	/** The mail server that the SMTP settings of the Service Room (TEST-1012) name, on loopback. */
	public static GreenMail mailServer()
	{
		GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.setUser("roomdisplay@example.test", "roomdisplay@example.test", "Smtp-Pass1");
		mail.start();
		return mail;
	}

	/** Downloads a room's settings from the running config server stand-in and registers the unit. */
	public static SharedPreferences register(String licenceKey)
	{
		Context context = AppHost.context();
		SharedPreferences prefs = prefs();
		prefs.edit().putString(key(R.string.pref_v4_remote_username), USER)
				.putString(key(R.string.pref_v4_remote_password), PASSWORD).apply();
		assertTrue("settings download", DrupalSettingsStorer.loadSettings(context, prefs, licenceKey));
		prefs.edit().putBoolean(key(R.string.app_registered), true)
				.putString(key(R.string.app_licensekey), licenceKey)
				.putBoolean(key(R.string.settings_updated), true).apply();
		return prefs;
	}
}
