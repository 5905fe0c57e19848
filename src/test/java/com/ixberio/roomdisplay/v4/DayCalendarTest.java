/*
 * Runs the day calendar against ExchangeStore. Each test adds meetings to one mailbox, registers a
 * room and opens the main activity. It then works the calendar through taps, spinner picks and
 * touch events, and reads results back from the store. Times are built from _now, the current time
 * cut to whole minutes, so offsets such as 60 * MINUTE can be compared with equality to the end
 * times in the store. AppHost.midday fixes the time zone before any date arithmetic. tearDown
 * destroys the activity before stopping the server, so its timers stop first.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.independentsoft.exchange.Appointment;
import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rdcserver.RdcServer;

/**
 * Job 6 (browse the day calendar, page days, book a free slot) and the day list's extend and delete
 * (jobs 8, 9), on the Exchange room; with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DayCalendarTest
{
	static final String URL = Unit.EXCHANGE_URL;
	static final String MAILBOX = "boardroom@example.test";
	/**
	 * One minute in milliseconds; every offset in the tests is a multiple of it.
	 */
	static final long MINUTE = 60000;
	private RdcServer _rdc;
	/**
	 * Kept so tearDown can destroy the activity the test started; it stays null when start never
	 * ran.
	 */
	private MainV4Activity _main;
	private long _now;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		ExchangeStore.clear();
		ExchangeStore.addAccount(URL, "roomdisplay", "Exchange-Pass1");
		ExchangeStore.addMailbox(URL, MAILBOX);
		// Integer division drops seconds and milliseconds; for example 12:34:56.789 becomes
		// 12:34:00.000.
		_now = System.currentTimeMillis() / MINUTE * MINUTE;
		AppHost.midday();
	}

	@After
	public void tearDown()
	{
		if (_main != null) {
			AppHost.destroy(_main);
		}
		_rdc.stop();
	}

	private void addMeeting(String organizer, long start, long end) throws Exception
	{
		// The organizer's address is built from the name with spaces turned into dots. Every
		// subject is the same, so tests find meetings by organizer.
		ExchangeStore.addMeeting(URL, MAILBOX, "Meeting", new Date(start), new Date(end), organizer, organizer.replace(' ', '.') + "@example.test");
	}

	private static List<Appointment> meetings()
	{
		// Checked exceptions become IllegalStateException so meetings() can be called inside
		// waitFor lambdas.
		try {
			return ExchangeStore.getMeetings(URL, MAILBOX);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Appointment meeting(String organizer)
	{
		// Returns the first meeting whose organizer name matches, or null when there is none; the
		// delete test waits for that null.
		for (Appointment item : meetings()) {
			if (item.getOrganizer().getName().equals(organizer)) {
				return item;
			}
		}
		return null;
	}

	private void start(String room)
	{
		Unit.register(room);
		_main = (MainV4Activity) AppHost.startMain();
		// Waits up to 20 s until the events layout is shown.
		assertTrue("main screen", AppHost.waitFor(() -> AppHost.view(_main, R.id.v4_events_layout_events) != null, 20000));
	}

	/** Opens the Exchange room's day calendar from the main screen's calendar icon, once it shows the text. */
	private void openCalendar(String shows)
	{
		start(Unit.EXCHANGE_ROOM);
		AppHost.tap(_main, R.id.v4_events_layout_view_calendar);
		// The list counts as ready once a row holding the given text exists.
		assertTrue("day list", AppHost.waitFor(() -> row(shows) != null, 10000));
	}

	/** The shown row of the day list with the text. */
	private View row(String text)
	{
		// Only direct children of the list are checked, so a match deep inside a row returns the
		// whole row. The result is null while the list is hidden.
		View list = AppHost.view(_main, R.id.v4_menucalendarday_main_events);
		if (list != null) {
			for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
				View row = ((ViewGroup) list).getChildAt(i);
				if (shows(row, text)) {
					return row;
				}
			}
		}
		return null;
	}

	private static boolean shows(View view, String text)
	{
		// A hidden view hides its whole subtree, so text inside it never matches.
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		// The text must match exactly, not just contain the given text.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void tap(View row, int id)
	{
		// Unlike AppHost.tap, this looks up the id inside one row, since rows share ids, and it
		// does not check visibility.
		row.findViewById(id).performClick();
		AppHost.run(500);
	}

	/** Picks the latest end the extend panel of a row offers. */
	private static void pickLatestEnd(View row)
	{
		// The end spinner is the first child of the book-end layout; its last entry is the latest
		// end on offer.
		Spinner end = (Spinner) ((LinearLayout) row.findViewById(R.id.v4_calendardayevent_layout_book_end)).getChildAt(0);
		end.setSelection(end.getCount() - 1);
		AppHost.run(500);
	}

	@Test
	public void browseDaysAndBookAFreeSlot() throws Exception
	{
		// 5 minutes past a quarter hour, so the free slot before it ends off the quarter-hour grid
		long ann = _now / (15 * MINUTE) * (15 * MINUTE) + 65 * MINUTE;
		addMeeting("Ann Lee", ann, ann + 30 * MINUTE);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.setTimeInMillis(_now);
		tomorrow.add(Calendar.DATE, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		tomorrow.set(Calendar.MINUTE, 0);
		// A one-hour meeting tomorrow at 10:00 in the default time zone, for paging to the next
		// day.
		addMeeting("Cara Diaz", tomorrow.getTimeInMillis(), tomorrow.getTimeInMillis() + 60 * MINUTE);
		openCalendar("Ann Lee");
		// The day label is kept so the test can check that paging back shows the same text.
		String today = ((TextView) AppHost.view(_main, R.id.v4_menucalendar_text_day)).getText().toString();

		AppHost.tap(_main, R.id.v4_menucalendar_image_next);
		assertTrue("next day", AppHost.waitFor(() -> row("Cara Diaz") != null, 10000));
		// The next day must not list today's meeting.
		assertNull(row("Ann Lee"));
		assertFalse(today.equals(((TextView) AppHost.view(_main, R.id.v4_menucalendar_text_day)).getText().toString()));
		AppHost.tap(_main, R.id.v4_menucalendar_image_prev);
		assertTrue("today", AppHost.waitFor(() -> row("Ann Lee") != null, 10000));
		assertEquals(today, ((TextView) AppHost.view(_main, R.id.v4_menucalendar_text_day)).getText().toString());

		// the free slot before Ann Lee's meeting (30 minutes offered), its end dragged on the range bar to the bar's end: up to her start
		AppHost.tap(_main, R.id.v4_calendardayeventfree_layout_addview);
		// The range bar is the first child of the adjust-bar layout, and its width and height set
		// where the touches land.
		View bar = ((ViewGroup) AppHost.view(_main, R.id.v4_calendardayeventfree_layout_adjust_bar)).getChildAt(0);
		float y = bar.getHeight() / 2f;
		// A down at three quarters of the width, a move to the last pixel and an up there drag the
		// end fully right. The event times of 0, 50 and 100 ms keep the gesture in order.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.75f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, bar.getWidth() - 1, y, 0));
		AppHost.run(500);
		AppHost.tap(_main, R.id.v4_calendardayeventfree_layout_book_save);
		// Three meetings are expected: the two added plus the new booking.
		assertTrue("booked", AppHost.waitFor(() -> meetings().size() == 3, 10000));
		// Index 0 is taken as the new booking.
		Appointment booked = meetings().get(0);
		assertEquals("No title", booked.getSubject());
		// The start may be up to 8 minutes from _now. The end must equal the next meeting's start
		// exactly.
		assertTrue("start " + booked.getStartTime(), Math.abs(booked.getStartTime().getTime() - _now) <= 8 * MINUTE);
		assertEquals(ann, booked.getEndTime().getTime());
		// The booking's organizer is the account the app books as, so its name is read from the
		// store and then looked for in the list.
		String owner = booked.getOrganizer().getName();
		assertTrue("listed", AppHost.waitFor(() -> row(owner) != null, 10000));
	}

	@Test
	public void extendFromTheDayList() throws Exception
	{
		addMeeting("Ann Lee", _now + 60 * MINUTE, _now + 90 * MINUTE);
		// This leaves a 30-minute gap from 90 to 120 minutes after _now, so the latest end on
		// offer is 120.
		addMeeting("Bob Stone", _now + 120 * MINUTE, _now + 150 * MINUTE);
		openCalendar("Ann Lee");
		View row = row("Ann Lee");
		tap(row, R.id.v4_calendardayevent_layout_current);
		tap(row, R.id.v4_calendardayevent_layout_edit_button_extend);
		pickLatestEnd(row);
		tap(row, R.id.v4_calendardayevent_layout_edit_extend_update);

		// Extend must move the end to exactly the next meeting's start, 120 minutes after _now,
		// while the start stays at 60.
		assertTrue("extended", AppHost.waitFor(() -> meeting("Ann Lee").getEndTime().getTime() == _now + 120 * MINUTE, 10000));
		assertEquals(_now + 60 * MINUTE, meeting("Ann Lee").getStartTime().getTime());
	}

	@Test
	public void noExtendWhenTheNextMeetingFollowsAtOnce() throws Exception
	{
		addMeeting("Ann Lee", _now + 60 * MINUTE, _now + 90 * MINUTE);
		// The meetings follow each other directly, so there is no time to extend into.
		addMeeting("Bob Stone", _now + 90 * MINUTE, _now + 120 * MINUTE);
		openCalendar("Ann Lee");
		View row = row("Ann Lee");
		tap(row, R.id.v4_calendardayevent_layout_current);
		tap(row, R.id.v4_calendardayevent_layout_edit_button_extend);

		// The no-time text is read from resources, so the check follows the app's own string.
		assertTrue(shows(row, AppHost.context().getString(R.string.text_edit_extend_no_time)));
		// With no time, the update button is not visible, so no extend can be sent.
		assertTrue(row.findViewById(R.id.v4_calendardayevent_layout_edit_extend_update).getVisibility() != View.VISIBLE);
	}

	@Test
	public void deleteFromTheDayList() throws Exception
	{
		addMeeting("Ann Lee", _now + 60 * MINUTE, _now + 90 * MINUTE);
		addMeeting("Bob Stone", _now + 120 * MINUTE, _now + 150 * MINUTE);
		openCalendar("Bob Stone");
		View row = row("Bob Stone");
		tap(row, R.id.v4_calendardayevent_layout_current);
		tap(row, R.id.v4_calendardayevent_layout_edit_button_delete);
		// Delete happens only after the confirming yes.
		tap(row, R.id.v4_calendardayevent_layout_edit_delete_yes);

		assertTrue("deleted", AppHost.waitFor(() -> meeting("Bob Stone") == null, 10000));
		// The other meeting must still be listed, which shows the list was reloaded and not just
		// emptied.
		assertTrue("gone from the list", AppHost.waitFor(() -> row("Bob Stone") == null && row("Ann Lee") != null, 10000));
	}

	@Test
	public void bookingNeedsTheTitleTheRoomRequires() throws Exception
	{
		// This room requires a title for bookings.
		start("TEST-1005");
		AppHost.tap(_main, R.id.v4_events_layout_quickbook);
		assertTrue("book view", AppHost.waitFor(() -> AppHost.view(_main, R.id.v4_calendardayeventfree_layout_book_save) != null, 10000));
		AppHost.tap(_main, R.id.v4_calendardayeventfree_layout_book_save);
		// Saving without a title shows the no-title notice, and after one more second the store is
		// still empty.
		assertTrue(AppHost.view(_main, R.id.v4_calendardayeventfree_text_notitle) != null);
		AppHost.run(1000);
		assertTrue(meetings().isEmpty());

		((EditText) AppHost.view(_main, R.id.v4_calendardayeventfree_edit_title)).setText("Sprint planning");
		// Saving again with a title books one meeting under that subject.
		AppHost.tap(_main, R.id.v4_calendardayeventfree_layout_book_save);
		assertTrue("booked", AppHost.waitFor(() -> meetings().size() == 1, 10000));
		assertEquals("Sprint planning", meetings().get(0).getSubject());
	}
}
