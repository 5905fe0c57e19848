/*
 * Sends ACTION_BOOT_COMPLETED through the application context and checks whether an activity start
 * follows. The room passed to Unit.register decides the outcome. setUp starts the local RdcServer
 * and tearDown stops it.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rdcserver.RdcServer;

/** Job 22: BOOT_COMPLETED starts the display when start at boot is on, else nothing. */
@RunWith(RobolectricTestRunner.class)
public class BootTest
{
	private RdcServer _rdc;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
	}

	@After
	public void tearDown()
	{
		_rdc.stop();
	}

	private static Intent boot()
	{
		AppHost.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast before the started-activity queue is read;
		// null means nothing was started.
		ShadowLooper.idleMainLooper();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void bootStartsTheDisplay()
	{
		Unit.register("TEST-1042");
		assertEquals(RD4MainV4Activity.class.getName(), boot().getComponent().getClassName());
	}

	@Test
	public void bootWithStartAtBootOffDoesNothing()
	{
		// This room has start at boot off, so no start is queued.
		Unit.register(Unit.DEMO_ROOM);
		assertNull(boot());
	}
}
