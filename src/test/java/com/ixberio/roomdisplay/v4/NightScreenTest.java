package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.roomdisplay.v4.nightscreen.RD4NightScreenFragmentActivity;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import rdcserver.RdcServer;

/** Job 14: the night screen at its start time or by hand from Settings → Device; back by its end time or a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class NightScreenTest
{
	private RdcServer _rdc;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		Unit.register("TEST-1042");
	}

	@After
	public void tearDown()
	{
		_rdc.stop();
	}

	/** The current hour and minute plus some hours, in seconds since midnight, as the settings hold times. */
	private static long timeOfDay(int hoursLater) throws InterruptedException
	{
		Calendar now = Calendar.getInstance();
		// the app compares hours, so keep clear of an hour's change while the test runs
		if (now.get(Calendar.MINUTE) == 59 && now.get(Calendar.SECOND) > 30) {
			Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
			now = Calendar.getInstance();
		}
		return ((now.get(Calendar.HOUR_OF_DAY) + hoursLater) % 24) * 3600L + now.get(Calendar.MINUTE) * 60L;
	}

	private static void setTimes(long start, long end)
	{
		Unit.prefs().edit().putLong(Unit.key(R.string.config_v4_nightscreen_start), start)
				.putLong(Unit.key(R.string.config_v4_nightscreen_end), end).apply();
	}

	@Test
	public void nightScreenFromStartTimeToEndTime() throws Exception
	{
		long now = timeOfDay(0);
		setTimes(now, now);
		Activity main = AppHost.startMain();
		Activity night = AppHost.next(main);
		assertTrue(night instanceof RD4NightScreenFragmentActivity);

		AppHost.run(61000);
		Activity back = AppHost.next(night);
		assertTrue(back instanceof RD4MainV4Activity);
		// once a day: the same day's start does not bring the night screen back
		assertFalse(back.isFinishing());
	}

	/** Settings -> Device -> night screen now, with the given start and end times set. */
	private static Activity nightScreenByHand(long start, long end)
	{
		setTimes(start, end);
		Activity main = AppHost.startMain();
		AppHost.run(1000);
		AppHost.openSettings(main, "");
		AppHost.tap(main, R.id.v4_menusettings_layout_device);
		AppHost.tap(main, R.id.v4_menusubsettingsdevice_toggle_nightscreen);
		return AppHost.next(main);
	}

	@Test
	public void nightScreenByHandAndBackByTap() throws Exception
	{
		Activity night = nightScreenByHand(timeOfDay(2), timeOfDay(4));
		assertTrue(night instanceof RD4NightScreenFragmentActivity);

		night.findViewById(R.id.v4_nightscreen_layout_main).performClick();
		assertTrue(AppHost.next(night) instanceof RD4MainV4Activity);
	}

	/** Screen protection cycles the colours from two hours after the start (for an hour). */
	@Test
	public void screenProtectionCyclesColours() throws Exception
	{
		Activity night = nightScreenByHand(timeOfDay(21) + 1800, timeOfDay(4));
		View screen = night.findViewById(R.id.v4_nightscreen_layout_main);
		assertEquals(Color.BLACK, ((ColorDrawable) screen.getBackground()).getColor());

		AppHost.run(61000);
		assertTrue("colours", AppHost.waitFor(() -> ((ColorDrawable) screen.getBackground()).getColor() != Color.BLACK, 5000));
		AppHost.destroy(night);
	}
}
