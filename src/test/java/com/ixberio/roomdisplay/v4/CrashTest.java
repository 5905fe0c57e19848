/*
 * Raises uncaught exceptions on new threads. It reads the crash counter and the registration flag
 * from the unit's preferences, and the restart intent from the next scheduled alarm. setUp
 * installs a SecurityManager that lets everything pass except exit, so the crash handler's
 * System.exit throws instead of ending the JVM. tearDown puts back the earlier manager.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

import rdcserver.RdcServer;

/**
 * Job 23: an uncaught exception restarts the app through an alarm; the crash after ten in a row wipes
 * the unit. The handler ends the process (System.exit), which this test JVM refuses while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest
{
	private RdcServer _rdc;
	private SecurityManager _previous;

	@Before
	@SuppressWarnings("removal")
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		_previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager()
		{
			// Left empty so the installed manager blocks nothing but exit.
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
	}

	@After
	@SuppressWarnings("removal")
	public void tearDown()
	{
		System.setSecurityManager(_previous);
		_rdc.stop();
	}

	private static void crash() throws InterruptedException
	{
		// A separate thread sends the exception to the uncaught-exception handler instead of
		// failing the test method.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("test crash");
		});
		thread.start();
		// join makes sure the handler has updated the counter and scheduled the alarm before the
		// test reads them.
		thread.join();
	}

	private static int crashes()
	{
		// The default of 0 stands for no crash counted yet.
		return Unit.prefs().getInt(Unit.key(R.string.rd4_application_crashes), 0);
	}

	@Test
	public void crashRestartsTheDisplay() throws Exception
	{
		Unit.register(Unit.DEMO_ROOM);
		crash();
		assertEquals(1, crashes());
		// fireAlarm removes the alarm it returns, so a later call sees only newer alarms.
		Intent restart = AppHost.fireAlarm();
		assertEquals(RD4MainV4Activity.class.getName(), restart.getComponent().getClassName());
		assertTrue(Unit.prefs().getBoolean(Unit.key(R.string.app_registered), false));
	}

	@Test
	public void crashAfterTenInARowWipesTheUnit() throws Exception
	{
		Unit.register(Unit.DEMO_ROOM);
		for (int i = 0; i < 10; i++) {
			crash();
		}
		// Ten crashes in a row keep the unit registered; the wipe comes with the eleventh.
		assertTrue(Unit.prefs().getBoolean(Unit.key(R.string.app_registered), false));
		crash();
		SharedPreferences prefs = Unit.prefs();
		assertFalse(prefs.getBoolean(Unit.key(R.string.app_registered), false));
		// The wipe clears registration but keeps the remote username.
		assertEquals(Unit.USER, prefs.getString(Unit.key(R.string.pref_v4_remote_username), ""));
		assertEquals(RD4MainV4Activity.class.getName(), AppHost.fireAlarm().getComponent().getClassName());
		// the count goes on, so the next crash clears the data again and still restarts the display
		assertEquals(11, crashes());
		crash();
		assertEquals(RD4MainV4Activity.class.getName(), AppHost.fireAlarm().getComponent().getClassName());
	}
}
