/*
 * Parameterized Robolectric tests that run once for each of three calendar back ends, exchange,
 * o365 and gcalapi, chosen through the constructor. setUp starts the config server and a cloud
 * stub, clears the Exchange store, rounds now down to the minute and calls AppHost.midday.
 * addMeeting writes a meeting into the Exchange store or the stub in each back end's own format,
 * and start registers that back end's room and opens the main screen. meetings() reads the
 * calendar back into Meeting values and skips cancelled items, so each test acts through the
 * screens and then checks both the stored meetings and the screen. tearDown destroys the activity
 * before stopping the servers.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.independentsoft.exchange.Appointment;
import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import cloudstub.CloudStub;
import rdcserver.RdcServer;

/**
 * Jobs 4, 5, 7, 8 and 9 on each calendar back end of a registered unit: the main screen shows the
 * stand-in's meetings, and booking, ending early, extending and deleting through the app's screens
 * change them there.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MeetingJobsTest
{
	static final String EWS_URL = Unit.EXCHANGE_URL;
	/**
	 * One minute in milliseconds; all meeting offsets are whole multiples of it.
	 */
	static final long MINUTE = 60000;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> backEnds()
	{
		// Each row is the single constructor argument, and the name pattern puts it in each test's
		// name.
		return Arrays.asList(new Object[][] {{"exchange"}, {"o365"}, {"gcalapi"}});
	}

	/** A meeting as the back end keeps it. */
	static class Meeting
	{
		final String title;
		final long start;
		final long end;

		Meeting(String title, long start, long end)
		{
			this.title = title;
			this.start = start;
			this.end = end;
		}
	}

	private final String _backEnd;
	private RdcServer _rdc;
	private CloudStub _cloud;
	/**
	 * Rounded down to a whole minute in setUp; every meeting time is an offset from it.
	 */
	private long _now;
	private MainV4Activity _main;

	public MeetingJobsTest(String backEnd)
	{
		_backEnd = backEnd;
	}

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		_cloud = CloudStub.start();
		ExchangeStore.clear();
		// Integer division drops seconds and milliseconds, so a time of 12:34:56.789 becomes
		// 12:34:00.000, which lets the extend test compare the end exactly.
		_now = System.currentTimeMillis() / MINUTE * MINUTE;
		AppHost.midday();
	}

	@After
	public void tearDown()
	{
		// Null when a test failed before start ran.
		if (_main != null) {
			AppHost.destroy(_main);
		}
		_rdc.stop();
		_cloud.stop();
	}

	/** The accounts of the rooms' data (rdcserver.properties), or a refused one. */
	private void addAccount(boolean known)
	{
		// A refused account gets -old appended to every secret, so none match the credentials the
		// rooms' settings carry.
		String secret = known ? "" : "-old";
		ExchangeStore.addAccount(EWS_URL, "roomdisplay", "Exchange-Pass1" + secret);
		ExchangeStore.addMailbox(EWS_URL, "boardroom@example.test");
		_cloud.addO365Account("example.onmicrosoft.com", "o365-refresh-token-1" + secret, "gardenroom@example.test");
		_cloud.addGoogleAccount("gcal-refresh-token-1" + secret, "studio@example.test");
	}

	private void addMeeting(String title, String organizer, String email, long start, long end) throws Exception
	{
		switch (_backEnd) {
			case "exchange":
				ExchangeStore.addMeeting(EWS_URL, "boardroom@example.test", title, new Date(start), new Date(end), organizer, email);
				break;
			case "o365":
				// A Graph event gives its times as a wall time plus a separate timeZone, written
				// by graphTime(long).
				_cloud.addO365Event("gardenroom@example.test", "{\"subject\":\"" + title + "\",\"start\":" + graphTime(start)
						+ ",\"end\":" + graphTime(end) + ",\"organizer\":{\"emailAddress\":{\"name\":\"" + organizer
						+ "\",\"address\":\"" + email + "\"}}}");
				break;
			default:
				// Instant.toString gives the UTC form ending in Z, which the Google event's
				// dateTime takes directly.
				_cloud.addGoogleEvent("studio@example.test", "{\"summary\":\"" + title + "\",\"start\":{\"dateTime\":\"" + Instant.ofEpochMilli(start)
						+ "\"},\"end\":{\"dateTime\":\"" + Instant.ofEpochMilli(end) + "\"},\"organizer\":{\"email\":\"" + email
						+ "\",\"displayName\":\"" + organizer + "\"}}");
				break;
		}
	}

	private static String graphTime(long time)
	{
		// LocalDateTime drops the offset, so the string is UTC wall time, and the timeZone field
		// says so; graphTime(JsonObject, String) reads it back the same way.
		return "{\"dateTime\":\"" + LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC) + "\",\"timeZone\":\"UTC\"}";
	}

	/** The meetings in the back end's room calendar, cancelled and deleted ones left out. */
	private List<Meeting> meetings()
	{
		List<Meeting> meetings = new ArrayList<Meeting>();
		switch (_backEnd) {
			case "exchange":
				for (Appointment item : exchangeMeetings()) {
					// Each back end marks cancellation its own way: a flag on the appointment,
					// isCancelled in Graph, and a cancelled status in Google.
					if (!item.isCancelled()) {
						meetings.add(new Meeting(item.getSubject(), item.getStartTime().getTime(), item.getEndTime().getTime()));
					}
				}
				break;
			case "o365":
				for (JsonObject event : _cloud.getO365Events("gardenroom@example.test")) {
					if (!event.get("isCancelled").getAsBoolean()) {
						meetings.add(new Meeting(event.get("subject").getAsString(), graphTime(event, "start"), graphTime(event, "end")));
					}
				}
				break;
			default:
				for (JsonObject event : _cloud.getGoogleEvents("studio@example.test")) {
					if (!event.get("status").getAsString().equals("cancelled")) {
						meetings.add(new Meeting(event.get("summary").getAsString(), googleTime(event, "start"), googleTime(event, "end")));
					}
				}
				break;
		}
		return meetings;
	}

	private static List<Appointment> exchangeMeetings()
	{
		try {
			return ExchangeStore.getMeetings(EWS_URL, "boardroom@example.test");
		} catch (Exception ex) {
			// Turns the checked exception into an unchecked one, so meetings() can run inside
			// waitFor lambdas.
			throw new IllegalStateException(ex);
		}
	}

	private static long graphTime(JsonObject event, String name)
	{
		// Parses the dateTime as UTC wall time, the form graphTime(long) writes.
		return LocalDateTime.parse(event.getAsJsonObject(name).get("dateTime").getAsString()).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	private static long googleTime(JsonObject event, String name)
	{
		// Google times carry their own offset, so OffsetDateTime parses them without a zone.
		return OffsetDateTime.parse(event.getAsJsonObject(name).get("dateTime").getAsString()).toInstant().toEpochMilli();
	}

	private Meeting meeting(String title)
	{
		// Returns the first meeting with the title, or null once it has been deleted or cancelled,
		// which the delete test waits for.
		for (Meeting meeting : meetings()) {
			if (meeting.title.equals(title)) {
				return meeting;
			}
		}
		return null;
	}

	private String room()
	{
		// The room registered decides which back end the app talks to, so it has to match
		// _backEnd.
		return _backEnd.equals("exchange") ? Unit.EXCHANGE_ROOM : _backEnd.equals("o365") ? Unit.O365_ROOM : Unit.GOOGLE_ROOM;
	}

	/** Ann Lee's meeting runs now (until 30 minutes on), Bob Stone's starts 30 minutes after it. */
	private MainV4Activity startWithMeetings() throws Exception
	{
		addAccount(true);
		// Budget review ends 30 minutes from now and Team sync starts 60 minutes from now, leaving
		// a 30-minute gap that the extend test fills.
		addMeeting("Budget review", "Ann Lee", "ann@example.test", _now - 10 * MINUTE, _now + 30 * MINUTE);
		addMeeting("Team sync", "Bob Stone", "bob@example.test", _now + 60 * MINUTE, _now + 90 * MINUTE);
		return start(true);
	}

	private MainV4Activity start(boolean shows)
	{
		Unit.register(room());
		MainV4Activity main = (MainV4Activity) AppHost.startMain();
		_main = main;
		if (shows) {
			// Waits only for the events layout, which a free room also shows.
			assertTrue("meetings shown", AppHost.waitFor(() -> AppHost.view(main, R.id.v4_events_layout_events) != null, 20000));
		}
		return main;
	}

	/** Whether the current meeting's time on the main screen ends at the time. */
	private static boolean showsEnd(MainV4Activity main, long end)
	{
		TextView time = (TextView) AppHost.view(main, R.id.v4_events_textview_event_time);
		// Formats the end with the app's own ClockUtil, so the check matches whatever time format
		// the screen uses.
		return time != null && time.getText().toString().endsWith(" - " + ClockUtil.getPrettyTime(main, new Date(end)));
	}

	@Test
	public void mainScreenShowsCurrentAndNextMeeting() throws Exception
	{
		MainV4Activity main = startWithMeetings();
		List<String> texts = AppHost.texts(main);
		// The room names the config server gives each back end's room.
		String room = _backEnd.equals("exchange") ? "Board Room" : _backEnd.equals("o365") ? "Garden Room" : "Studio";
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList(room, "Ann Lee", "Bob Stone", "minutes")));
		assertFalse(main.isFree());
		// The number just before "minutes" is the time left: 30, or 29 if a minute boundary passed
		// after _now was rounded.
		int left = Integer.parseInt(texts.get(texts.indexOf("minutes") - 1));
		assertTrue("minutes left " + left, left == 30 || left == 29);
		assertTrue(texts.contains(ClockUtil.getPrettyTime(main, main.getClock())));
		assertTrue(texts.contains(ClockUtil.getPrettyDateFull(main, main.getClock())));
		if (_backEnd.equals("o365")) {
			// with a push id (the push service's, which is not here) the clock tick has Graph watch the
			// mailbox: the subscription expires in an hour (UTC)
			Unit.prefs().edit().putString(Unit.key(R.string.pref_pushy_id), "push-id-1").apply();
			// Ticks at most 10 times, waiting up to a second after each, until the stub holds a
			// subscription.
			for (int tick = 0; tick < 10 && _cloud.getO365Subscriptions().isEmpty(); tick++) {
				main.triggerClockObservable("test: clock tick");
				AppHost.waitFor(() -> !_cloud.getO365Subscriptions().isEmpty(), 1000);
			}
			assertTrue("subscribed", _cloud.getO365Subscriptions().size() == 1);
			long expires = Instant.parse(_cloud.getO365Subscriptions().get(0).get("expirationDateTime").getAsString()).toEpochMilli();
			// Allows two minutes either side of one hour from now.
			assertTrue("expires " + new Date(expires), Math.abs(expires - System.currentTimeMillis() - 60 * MINUTE) < 2 * MINUTE);
		}
	}

	@Test
	public void refusedSignInShowsTheConnectionWarning() throws Exception
	{
		addAccount(false);
		addMeeting("Budget review", "Ann Lee", "ann@example.test", _now - 10 * MINUTE, _now + 30 * MINUTE);
		MainV4Activity main = start(false);
		// The meeting never shows, since the sign-in is refused; only the warning with code 99 and
		// a connection toast appear.
		assertTrue("warning", AppHost.waitFor(() -> main.getWarnings().contains("99"), 20000));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Connection error with"));
		assertFalse(AppHost.texts(main).contains("Ann Lee"));
	}

	@Test
	public void bookNowFromTheQuickBookIcon() throws Exception
	{
		addAccount(true);
		MainV4Activity main = start(true);
		assertTrue(main.isFree());

		AppHost.tap(main, R.id.v4_events_layout_quickbook);
		assertTrue("book view", AppHost.waitFor(() -> AppHost.view(main, R.id.v4_calendardayeventfree_layout_book_save) != null, 10000));
		// The checks below allow a start within a minute of _now and a length of 30 to 45 minutes.
		AppHost.tap(main, R.id.v4_quick_button_3);
		AppHost.tap(main, R.id.v4_calendardayeventfree_layout_book_save);

		assertTrue("booked", AppHost.waitFor(() -> meetings().size() == 1, 10000));
		Meeting booked = meetings().get(0);
		assertTrue("start " + new Date(booked.start), Math.abs(booked.start - _now) <= MINUTE);
		assertTrue("length " + (booked.end - booked.start) / MINUTE, booked.end - booked.start >= 30 * MINUTE && booked.end - booked.start <= 45 * MINUTE);
		assertTrue("busy", AppHost.waitFor(() -> !main.isFree() && showsEnd(main, booked.end), 10000));
	}

	@Test
	public void endTheRunningMeetingEarly() throws Exception
	{
		MainV4Activity main = startWithMeetings();
		AppHost.tap(main, R.id.v4_events_layout_current);
		AppHost.tap(main, R.id.v4_menuedit_layout_endearly);
		AppHost.tap(main, R.id.v4_menueditaction_layout_yes);

		// An end between _now and the current time shows the meeting was cut to about now, not to
		// its start 10 minutes before _now.
		assertTrue("ended", AppHost.waitFor(() -> meeting("Budget review").end <= System.currentTimeMillis(), 10000));
		assertTrue(meeting("Budget review").end >= _now);
		assertTrue("free", AppHost.waitFor(() -> main.isFree() && !AppHost.texts(main).contains("Ann Lee"), 10000));
		// Only the current meeting ended; the next one is still shown.
		assertTrue(AppHost.texts(main).contains("Bob Stone"));
	}

	@Test
	public void extendTheRunningMeeting() throws Exception
	{
		MainV4Activity main = startWithMeetings();
		AppHost.tap(main, R.id.v4_events_layout_current);
		AppHost.tap(main, R.id.v4_menuedit_layout_extend);
		// the latest end offered is the start of the next meeting
		Spinner end = (Spinner) ((LinearLayout) AppHost.view(main, R.id.v4_menueditaction_layout_book_end)).getChildAt(0);
		// The last spinner entry is expected to set the end to _now + 60 minutes, which the wait
		// below checks exactly.
		end.setSelection(end.getCount() - 1);
		// Lets the selection be handled before Yes is tapped.
		AppHost.run(500);
		AppHost.tap(main, R.id.v4_menueditaction_layout_yes);

		assertTrue("extended", AppHost.waitFor(() -> meeting("Budget review").end == _now + 60 * MINUTE, 10000));
		assertTrue("shown", AppHost.waitFor(() -> showsEnd(main, _now + 60 * MINUTE), 10000));
	}

	@Test
	public void deleteTheRunningMeeting() throws Exception
	{
		MainV4Activity main = startWithMeetings();
		AppHost.tap(main, R.id.v4_events_layout_current);
		AppHost.tap(main, R.id.v4_menuedit_layout_delete);
		AppHost.tap(main, R.id.v4_menueditaction_layout_yes);

		assertTrue("deleted", AppHost.waitFor(() -> meeting("Budget review") == null, 10000));
		// Team sync must remain, showing that the delete removed only the running meeting.
		assertTrue(meeting("Team sync") != null);
		assertTrue("free", AppHost.waitFor(() -> main.isFree() && !AppHost.texts(main).contains("Ann Lee"), 10000));
	}
}
