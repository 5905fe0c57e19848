/*
 * Robolectric tests of the ways a registered unit leaves its registration, each against the config
 * server started in setUp. calls() counts the server's recorded calls by method name, and
 * registered() reads the registered flag. assertBackToSetup waits for that flag to clear, then
 * expects a restart into the main activity followed by a hand-over to the setup screen. Leaving is
 * provoked by refused pings counted in a preference, an expired room, a missing calendar source,
 * or the log-out button. Two further tests check that an unreachable server leaves the refusal
 * count at zero and that a reload stores the server's room name.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.roomdisplay.v4.setup.RD4Setup2Activity;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import rdcserver.RdcServer;

/**
 * Jobs 18 and 24: the ping on every resume (the config server refuses: the 7th refusal
 * unregisters the unit), the settings reload from Settings -> RDC, the licence expiry and the
 * log out. An unregistered unit restarts into the setup screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LicenceTest
{
	static final String ROOM = "TEST-1018";
	static final String EXPIRED_ROOM = "TEST-1024";
	/**
	 * Expected as the last toast once the seventh refused ping has unregistered the unit.
	 */
	static final String REFUSAL = "This unit has no licence.";
	private RdcServer _rdc;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
	}

	@After
	public void tearDown()
	{
		// Null when a test stopped the server itself to make it unreachable.
		if (_rdc != null) {
			_rdc.stop();
		}
	}

	private long calls(String method)
	{
		return _rdc.getCalls().stream().filter(call -> call.method.equals(method)).count();
	}

	private static boolean registered()
	{
		return Unit.prefs().getBoolean(Unit.key(R.string.app_registered), false);
	}

	/** Menu -> Settings -> the settings PIN (1357, from the config server) -> RDC. */
	private static void openRdcScreen(Activity main)
	{
		AppHost.openSettings(main, "1357");
		AppHost.tap(main, R.id.v4_menusettings_layout_rdc);
	}

	/** The unit left: cleared, and the restart shows the setup screen. */
	private static void assertBackToSetup(Activity main)
	{
		// Waits at most 5 seconds for the flag to clear before following the two activity starts.
		assertTrue("unregistered", AppHost.waitFor(() -> !registered(), 5000));
		Activity restarted = AppHost.next(main);
		assertTrue(restarted instanceof RD4MainV4Activity);
		assertTrue(AppHost.next(restarted) instanceof RD4Setup2Activity);
	}

	@Test
	public void seventhRefusedPingOnResumeUnregisters()
	{
		SharedPreferences prefs = Unit.register(ROOM);
		Activity main = AppHost.startMain();
		// Each round waits for the counter to reach n while the unit is still registered, then
		// pauses and resumes to send the next ping; six rounds lead to the seventh ping.
		for (int ping = 1; ping <= 6; ping++) {
			final int n = ping;
			assertTrue("ping " + n, AppHost.waitFor(() -> prefs.getInt(Unit.key(R.string.rd4_unregister_count), 0) == n, 10000));
			assertTrue(registered());
			AppHost.pauseAndResume(main);
		}
		assertBackToSetup(main);
		// Seven pings in all: one on start and one on each of the six resumes.
		assertEquals(7, calls("goget.ping"));
		assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerDoesNotCountAsRefusal()
	{
		SharedPreferences prefs = Unit.register(ROOM);
		// With the server stopped before start, every ping fails to connect; the null field tells
		// tearDown not to stop it again.
		_rdc.stop();
		_rdc = null;
		Activity main = AppHost.startMain();
		AppHost.run(1000);
		AppHost.pauseAndResume(main);
		AppHost.run(1000);
		// After a start and a resume the counter is still 0, so failed connections are not counted
		// as refusals.
		assertEquals(0, prefs.getInt(Unit.key(R.string.rd4_unregister_count), 0));
		assertTrue(registered());
		assertFalse(main.isFinishing());
	}

	@Test
	public void reloadFromRdcScreenStoresServerSettings()
	{
		SharedPreferences prefs = Unit.register(ROOM);
		// The stale name proves the screen first shows the stored value and that only the reload
		// replaces it.
		prefs.edit().putString(Unit.key(R.string.config_v4_roomname), "Stale Name").apply();
		Activity main = AppHost.startMain();
		AppHost.run(1000);
		assertTrue(AppHost.texts(main).contains("Stale Name"));

		openRdcScreen(main);
		AppHost.tap(main, R.id.v4_menusubsettingsrdc_toggle_settings_reload);
		// The reload ends by finishing the activity, so the wait is on the finish request.
		assertTrue("reloaded", AppHost.waitFor(main::isFinishing, 10000));
		assertEquals(2, calls("goget.retrieve"));
		assertEquals("Focus Room", prefs.getString(Unit.key(R.string.config_v4_roomname), ""));
		Activity restarted = AppHost.next(main);
		AppHost.run(1000);
		assertTrue(AppHost.texts(restarted).contains("Focus Room"));
	}

	@Test
	public void expiredLicenceUnregistersOnTick()
	{
		Unit.register(EXPIRED_ROOM);
		Activity main = AppHost.startMain();
		assertBackToSetup(main);
		// showedToast searches every toast shown so far, not only the latest.
		assertTrue(ShadowToast.showedToast(main.getString(R.string.text_license_expire)));
	}

	/** A unit without a calendar source leaves, and keeps its login for the setup screen. */
	@Test
	public void unitWithoutCalendarSourceUnregistersKeepingTheLogin()
	{
		// Dropping the calendar source from the stored settings before start is what makes the
		// unit leave.
		Unit.register(ROOM).edit().remove(Unit.key(R.string.config_v4_calendar_source)).apply();
		assertBackToSetup(AppHost.startMain());
		AppHost.run(500);
		assertEquals(Unit.USER, Unit.prefs().getString(Unit.key(R.string.pref_v4_remote_username), ""));
	}

	@Test
	public void logOutFromRdcScreenUnregistersThoughRemoveIsRefused()
	{
		Unit.register(ROOM);
		Activity main = AppHost.startMain();
		openRdcScreen(main);
		AppHost.tap(main, R.id.v4_menusubsettingsrdc_toggle_logout);
		assertEquals(main.getString(R.string.text_settings_rdc_logout_toast), ShadowToast.getTextOfLatestToast());
		assertBackToSetup(main);
		// Polled because the remove call may reach the server after the unit has already
		// unregistered.
		assertTrue(AppHost.waitFor(() -> calls("goget.remove") == 1, 5000));
		// Unlike the missing-calendar case, log out clears the stored login.
		assertEquals("", Unit.prefs().getString(Unit.key(R.string.pref_v4_remote_username), ""));
	}
}
