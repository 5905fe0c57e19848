package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import rdcserver.RdcServer;

/**
 * Job 4 on the demo back end of a registered unit (TEST-1002): the main screen shows its meetings;
 * and the Exchange back end's server address rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RoomScreenTest
{
	private RdcServer _rdc;
	private MainV4Activity _main;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
	}

	@After
	public void tearDown()
	{
		if (_main != null) {
			AppHost.destroy(_main);
		}
		_rdc.stop();
	}

	@Test
	@Config(fontScale = 1.5f)
	public void mainScreenShowsTheDemoMeetings()
	{
		Unit.register(Unit.DEMO_ROOM);
		_main = (MainV4Activity) AppHost.startMain();
		assertTrue("meetings shown", AppHost.waitFor(() -> AppHost.view(_main, R.id.v4_events_layout_events) != null, 20000));

		// the demo worker makes up the meetings: the first one listed is shown, busy while it runs
		CalendarEvent first = _main.getEventList().get(0);
		assertTrue(AppHost.texts(_main).contains("Demo Room"));
		assertTrue(AppHost.texts(_main).toString(), AppHost.texts(_main).contains(first.getOrganizer()));
		assertEquals(CalendarUtils.isCurrent(first, _main.getClock()), !_main.isFree());
		// the quick-book button's 24sp under the system font scale, which is applied once; it is shown only while the room is free
		TextView book = (TextView) ((ViewGroup) _main.findViewById(R.id.v4_events_layout_quickbook)).getChildAt(0);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, _main.getResources().getDisplayMetrics()), book.getTextSize(), 0.5f);
	}

	@Test
	public void exchangeHostAloneIsReachedOnItsEwsPath() throws Exception
	{
		String url = "https://mail.example.test/ews/exchange.asmx";
		long now = System.currentTimeMillis();
		ExchangeStore.clear();
		ExchangeStore.addAccount(url, "roomdisplay", "Exchange-Pass1");
		ExchangeStore.addMeeting(url, "boardroom@example.test", "Budget", new Date(now - 600000), new Date(now + 1800000), "Ann Lee", "ann@example.test");
		Unit.register("TEST-1006");
		_main = (MainV4Activity) AppHost.startMain();
		assertTrue("meeting shown", AppHost.waitFor(() -> AppHost.texts(_main).contains("Ann Lee"), 20000));
	}
}
