/*
 * Tests the screens behind the settings PIN: restart from Device, device-admin and kiosk mode,
 * rooted kiosk toggles, a local Exchange password override, and reloading settings from an
 * on-premise host. setUp starts the RDC server and seeds ExchangeStore with an account and the
 * MAILBOX mailbox. Tests that need the on-premise host call startHost, a local HTTP server.
 * tearDown stops that host first, if one was started, and then the RDC server. Most tests end by
 * checking that a restart brings up RD4MainV4Activity again.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.EditText;

import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.roomdisplay.v4.security.RD4ScreenDeviceAdminReceiver;
import com.ixberio.v4.library.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import rdcserver.RdcServer;

/**
 * Job 17: the settings behind the settings PIN: Device, Kiosk mode, rooted kiosk mode and RDC
 * (its settings reload, log out and ping are in LicenceTest, the night screen in NightScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SettingsTest
{
	static final String ROOM = "TEST-1012";
	static final String MAILBOX = "service@example.test";
	private RdcServer _rdc;
	/**
	 * Created only by startHost and bound to the fixed port 8080. tearDown must stop it, or the
	 * next test cannot bind the port.
	 */
	private HttpServer _host;
	/**
	 * Written on the HTTP server's thread with the path of the latest request, and read by the
	 * test after the reload finishes.
	 */
	private String _hostPath;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		ExchangeStore.clear();
		ExchangeStore.addAccount(Unit.EXCHANGE_URL, "roomdisplay", "Exchange-Pass1");
		ExchangeStore.addMailbox(Unit.EXCHANGE_URL, MAILBOX);
	}

	@After
	public void tearDown()
	{
		if (_host != null) {
			_host.stop(0);
		}
		_rdc.stop();
	}

	/** Menu -> Settings (before v5 in the amenities slot) -> the room's settings PIN 2468 -> a settings screen. */
	static void openSettings(Activity main, int screen)
	{
		// Enters the PIN through AppHost, then taps the wanted settings entry by its view id.
		AppHost.openSettings(main, "2468");
		AppHost.tap(main, screen);
	}

	/** The on-premise host: answers http://127.0.0.1:8080/node/settings/MAC with the given status and JSON. */
	private void startHost(int status, String json) throws Exception
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		// Backlog 0 lets the system choose its default queue length.
		_host = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		// A context registered at "/node/settings/" matches every path below it. The handler
		// records the path, then sends the status with the exact body length before writing the
		// body. For example, 404 goes out with the 9-byte "Not found".
		_host.createContext("/node/settings/", exchange -> {
			_hostPath = exchange.getRequestURI().getPath();
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		_host.start();
	}

	@Test
	public void restartFromDeviceScreen()
	{
		Unit.register(ROOM);
		Activity main = AppHost.startMain();
		openSettings(main, R.id.v4_menusettings_layout_device);
		AppHost.tap(main, R.id.v4_menusubsettingsdevice_toggle_restart);
		// Restart finishes the current activity, and the next activity started is a fresh main
		// screen.
		assertTrue(main.isFinishing());
		assertTrue(AppHost.next(main) instanceof RD4MainV4Activity);
	}

	@Test
	public void deviceAdminThenKioskModeLocksTheScreen()
	{
		// the room's own screen lock PIN from its settings
		Unit.register(ROOM).edit().putString(Unit.key(R.string.config_v6_screen_lock_pin), "7391").apply();
		Activity main = AppHost.startMain();
		openSettings(main, R.id.v4_menusettings_layout_kioskmode);
		// Kiosk mode stays disabled until the app is a device admin.
		assertFalse(main.findViewById(R.id.v4_menusubsettingskiosk_toggle_kioskmode).isEnabled());
		AppHost.tap(main, R.id.v4_menusubsettingskiosk_toggle_deviceadmin);
		// The admin request is started for a result; its intent names the receiver to activate.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		ComponentName admin = request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		assertEquals(RD4ScreenDeviceAdminReceiver.class.getName(), admin.getClassName());

		// Android's admin screen takes the request, the user accepts: the receiver becomes an admin; SystemUI runs
		shadowOf(main).getNextStartedActivity();
		Context context = AppHost.context();
		DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Marks the receiver as an active admin, as if the user had accepted.
		shadowOf(policy).setActiveAdmin(admin);
		ActivityManager.RunningAppProcessInfo systemUi = new ActivityManager.RunningAppProcessInfo();
		systemUi.processName = "com.android.systemui";
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(systemUi));
		// Sends RESULT_OK back for the admin request; main then restarts, and the new activity is
		// taken as main.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		main = AppHost.next(main);
		assertTrue(main instanceof RD4MainV4Activity);

		openSettings(main, R.id.v4_menusettings_layout_kioskmode);
		AppHost.tap(main, R.id.v4_menusubsettingskiosk_toggle_kioskmode);
		// The device password is set to the room's own screen lock PIN, 7391, from the registered
		// settings. The keyguard locks, the kiosk preference is saved and the screen restarts.
		assertEquals("7391", shadowOf(policy).getLastSetPassword());
		assertTrue(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertTrue(Unit.prefs().getBoolean(Unit.key(R.string.pref_v4_kioskmode_enabled), false));
		assertTrue(AppHost.next(main) instanceof RD4MainV4Activity);
	}

	@Test
	public void rootedKioskModeIsOffOnAnUnrootedDevice()
	{
		Unit.register(ROOM);
		Activity main = AppHost.startMain();
		openSettings(main, R.id.v4_menusettings_layout_kioskmode_root);
		// All four rooted-kiosk toggles are disabled when the device is not rooted.
		assertFalse(main.findViewById(R.id.v4_menusubsettingskioskrooted_toggle_launcher).isEnabled());
		assertFalse(main.findViewById(R.id.v4_menusubsettingskioskrooted_toggle_google).isEnabled());
		assertFalse(main.findViewById(R.id.v4_menusubsettingskioskrooted_toggle_systemui).isEnabled());
		assertFalse(main.findViewById(R.id.v4_menusubsettingskioskrooted_toggle_restart).isEnabled());
	}

	@Test
	public void localExchangePasswordReplacesTheServersOne() throws Exception
	{
		ExchangeStore.clear();
		ExchangeStore.addAccount(Unit.EXCHANGE_URL, "roomdisplay", "Local-Pass2");
		long now = System.currentTimeMillis();
		ExchangeStore.addMeeting(Unit.EXCHANGE_URL, MAILBOX, "Board meeting", new Date(now - 600000), new Date(now + 1800000), "Ann Lee", "ann@example.test");
		Unit.register(ROOM);
		Activity main = AppHost.startMain();
		// The account now holds Local-Pass2, so after 5 s the unit, still on its registered
		// password, shows no meeting.
		AppHost.run(5000);
		assertFalse(AppHost.texts(main).contains("Ann Lee"));

		openSettings(main, R.id.v4_menusettings_layout_rdc);
		// The override toggle is turned on before the password is typed; the restart then applies
		// it.
		AppHost.tap(main, R.id.v4_menusubsettingsrdc_toggle_settings_exchange);
		((EditText) main.findViewById(R.id.v4_menusubsettingsrdc_input_settings_exchange)).setText("Local-Pass2");
		AppHost.tap(main, R.id.v4_menusubsettingsrdc_toggle_settings_restart);
		Activity restarted = AppHost.next(main);
		assertTrue(AppHost.waitFor(() -> AppHost.texts(restarted).contains("Ann Lee"), 15000));
	}

	@Test
	public void onPremiseHostReloadsTheSettings() throws Exception
	{
		// The JSON keys are the settings' own key names, so the reload sets the room name shown
		// after the restart.
		startHost(200, "{\"config_v4_roomname\":\"Garden Lounge\",\"config_v4_settings_version\":5}");
		// a unit in strict offline mode (set up from an on-premise host)
		Unit.register(ROOM).edit().putBoolean(Unit.key(R.string.app_offline), true).apply();
		Activity main = AppHost.startMain();
		openSettings(main, R.id.v4_menusettings_layout_rdc);
		// In offline mode the host field is filled with 127.0.0.1.
		assertEquals("127.0.0.1", ((EditText) main.findViewById(R.id.v4_menusubsettingsrdc_input_host_settings_offline)).getText().toString());
		AppHost.tap(main, R.id.v4_menusubsettingsrdc_toggle_settings_reload_offline);
		assertTrue(AppHost.waitFor(main::isFinishing, 10000));
		// The unit asks for its own settings by its MAC address from NetworkUtils.getMAC.
		assertEquals("/node/settings/" + NetworkUtils.getMAC(main), _hostPath);
		Activity restarted = AppHost.next(main);
		assertTrue(AppHost.waitFor(() -> AppHost.texts(restarted).contains("Garden Lounge"), 10000));
	}

	@Test
	public void onPremiseHostWithoutSettingsForTheUnit() throws Exception
	{
		// A 404 shows a toast, and the main screen does not finish, so no restart follows.
		startHost(404, "Not found");
		Unit.register(ROOM).edit().putBoolean(Unit.key(R.string.app_offline), true).apply();
		Activity main = AppHost.startMain();
		openSettings(main, R.id.v4_menusettings_layout_rdc);
		AppHost.tap(main, R.id.v4_menusubsettingsrdc_toggle_settings_reload_offline);
		assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("The server were unable to locate any settings for this unit."), 10000));
		assertFalse(main.isFinishing());
	}
}
