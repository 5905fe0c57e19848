/*
 * Starts the main activity against ExchangeStore holding one meeting that ends 30 minutes from now
 * and began a chosen number of minutes ago. The test then watches the pending banner and the
 * meeting's cancelled flag in the store. The three tests use 1, 7 and 20 minutes. At 1 the meeting
 * is inside the check-in window, at 7 it is past the window's end, and at 20 the test expects
 * neither release nor a pending state.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.independentsoft.exchange.Appointment;
import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.roomdisplay.v4.library.checkin.CheckinTracker;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import rdcserver.RdcServer;

/** Job 10: check in to a meeting; an unconfirmed one is released after the window (10 min before to 5 after). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class CheckinTest
{
	static final String URL = "https://mail.example.test/EWS/Exchange.asmx";
	static final String MAILBOX = "boardroom@example.test";
	private RdcServer _rdc;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		ExchangeStore.clear();
		ExchangeStore.addAccount(URL, "roomdisplay", "Exchange-Pass1");
		Unit.register("TEST-1040");
	}

	@After
	public void tearDown()
	{
		_rdc.stop();
	}

	private MainV4Activity startWithMeeting(long beginMinutesAgo) throws Exception
	{
		long now = System.currentTimeMillis();
		// The start is beginMinutesAgo × 60000 ms before now; for example 7 gives 420000 ms.
		ExchangeStore.addMeeting(URL, MAILBOX, "Design review", new Date(now - beginMinutesAgo * 60000), new Date(now + 1800000), "Ann Lee", "ann@example.test");
		return (MainV4Activity) AppHost.startMain();
	}

	@Test
	public void checkInFromPendingBanner() throws Exception
	{
		MainV4Activity main = startWithMeeting(1);
		View banner = main.findViewById(R.id.v4_events_layout_pending);
		// Waits up to 15 s, as the banner shows only once the app has loaded the meeting.
		assertTrue("pending banner", AppHost.waitFor(() -> banner.getVisibility() == View.VISIBLE, 15000));
		assertTrue(main.isPending());

		main.findViewById(R.id.v4_events_layout_pending_confirm).performClick();
		AppHost.run(500);
		// After confirm, the banner hides and the room stays busy. A new CheckinTracker built on
		// the activity reports the current event as checked in.
		assertTrue(banner.getVisibility() != View.VISIBLE);
		assertFalse(main.isPending());
		assertFalse(main.isFree());
		assertTrue(new CheckinTracker(main).isCheckedIn(main.getCurrentEvent()));
	}

	@Test
	public void noShowIsCancelledAfterTheWindow() throws Exception
	{
		MainV4Activity main = startWithMeeting(7);
		// Seven minutes in is two past the window's 5-minute end, so the store should mark the
		// meeting cancelled and the room then shows free.
		assertTrue("meeting cancelled", AppHost.waitFor(() -> cancelled(), 15000));
		View free = main.findViewById(R.id.v4_events_layout_free);
		assertTrue("room shown free", AppHost.waitFor(() -> free.getVisibility() == View.VISIBLE, 10000));
	}

	@Test
	public void meetingLongRunningIsNotCancelled() throws Exception
	{
		MainV4Activity main = startWithMeeting(20);
		assertTrue("busy", AppHost.waitFor(() -> !main.isFree(), 15000));
		// Two more seconds give a late release time to happen before the checks.
		AppHost.run(2000);
		assertFalse(cancelled());
		assertFalse(main.isPending());
	}

	private static boolean cancelled()
	{
		try {
			// get(0) relies on the mailbox holding only the one meeting each test adds.
			Appointment meeting = ExchangeStore.getMeetings(URL, MAILBOX).get(0);
			return meeting.isCancelled();
		} catch (Exception ex) {
			// Checked exceptions are rethrown unchecked so cancelled can be used inside a waitFor
			// lambda.
			throw new IllegalStateException(ex);
		}
	}
}
