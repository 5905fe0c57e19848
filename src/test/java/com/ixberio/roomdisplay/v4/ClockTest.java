package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rdcserver.RdcServer;
import sntpserver.SntpServer;

/** Job 15: the shown time comes from the SNTP server when it agrees with the system clock within two minutes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ClockTest
{
	private SntpServer _sntp;
	private RdcServer _rdc;

	@After
	public void tearDown()
	{
		if (_sntp != null) {
			_sntp.stop();
		}
		if (_rdc != null) {
			_rdc.stop();
		}
	}

	/** Asks once, as the app's timer does, and returns the time the loader then gives. */
	private static ClockLoader synced()
	{
		ClockLoader clock = new ClockLoader();
		boolean[] told = new boolean[1];
		clock.addObserver((observable, data) -> told[0] = true);
		clock.loadClock();
		assertTrue("clock answer", AppHost.waitFor(() -> told[0], 10000));
		return clock;
	}

	@Test
	public void mainScreenShowsTimeServerClock() throws Exception
	{
		_sntp = SntpServer.start(SntpServer.PORT, 90000);
		_rdc = RdcServer.start(RdcServer.PORT);
		Unit.register(Unit.DEMO_ROOM);
		MainV4Activity main = (MainV4Activity) AppHost.startMain();
		// the first sync runs 40 s after the start (later when an earlier test's clock answers in between,
		// which restarts the newest clock's timer); the shown clock is cut to the minute
		assertTrue("time server used", AppHost.waitFor(() -> main.getClock().getTime() - System.currentTimeMillis() > 20000, 100000));
		assertTrue(AppHost.texts(main).contains(ClockUtil.getPrettyTime(main, main.getClock())));
	}

	/** Between two syncs the time server's clock runs on. */
	@Test
	public void timeServerClockRunsOnBetweenSyncs() throws Exception
	{
		_sntp = SntpServer.start(SntpServer.PORT, 60000);
		ClockLoader clock = synced();
		long first = clock.getClock().getTime();
		assertTrue("time server used", first - System.currentTimeMillis() > 30000);
		SystemClock.sleep(5000);
		assertTrue(clock.getClock().getTime() - first >= 5000);
	}

	@Test
	public void timeServerFarFromSystemClockIsIgnored() throws Exception
	{
		_sntp = SntpServer.start(SntpServer.PORT, 3600000);
		ClockLoader clock = synced();
		assertFalse(clock.hasError());
		assertTrue(Math.abs(clock.getClock().getTime() - System.currentTimeMillis()) < 5000);
	}

	@Test
	public void withoutTimeServerSystemClock() throws Exception
	{
		ClockLoader clock = synced();
		assertTrue(clock.hasError());
		assertTrue(Math.abs(clock.getClock().getTime() - System.currentTimeMillis()) < 5000);
	}
}
