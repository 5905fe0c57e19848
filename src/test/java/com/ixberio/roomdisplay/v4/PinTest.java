/*
 * Tests the PIN flows on the main screen by clicking the PIN pad and settings pad views, then
 * checking the results in ExchangeStore, the local PIN database and view visibility. setUp starts
 * the RDC server, empties ExchangeStore, seeds one account and mailbox, and registers the unit
 * before each test. startMain must run before tap, type or deleteCurrentMeeting, since they all
 * act on _main. A booking's one-time PIN is stored as an MD5 hash keyed by the Exchange item id.
 * The admin PIN deletes a meeting that has no stored PIN, and the same number unlocks the
 * settings.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.independentsoft.exchange.Appointment;
import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

import rdcserver.RdcServer;

/** Job 11: one-time PIN at booking, the admin (settings) PIN for edits and for the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PinTest
{
	/**
	 * Shared by the setUp seeding and by meetings(), so the app's bookings and the test's
	 * read-back use the same mailbox.
	 */
	static final String URL = "https://mail.example.test/EWS/Exchange.asmx";
	static final String MAILBOX = "boardroom@example.test";
	/**
	 * Indexed by digit: PIN_KEYS[d] is the key view for digit d, so the 0 to 9 order must stay as
	 * it is for type to press the right keys.
	 */
	private static final int[] PIN_KEYS = { R.id.v4_pin_text_key_0, R.id.v4_pin_text_key_1, R.id.v4_pin_text_key_2,
			R.id.v4_pin_text_key_3, R.id.v4_pin_text_key_4, R.id.v4_pin_text_key_5, R.id.v4_pin_text_key_6,
			R.id.v4_pin_text_key_7, R.id.v4_pin_text_key_8, R.id.v4_pin_text_key_9 };
	/**
	 * The settings pad has its own key views, in the same digit order as PIN_KEYS.
	 */
	private static final int[] SETTINGS_KEYS = { R.id.v4_menusettings_text_key_0, R.id.v4_menusettings_text_key_1,
			R.id.v4_menusettings_text_key_2, R.id.v4_menusettings_text_key_3, R.id.v4_menusettings_text_key_4,
			R.id.v4_menusettings_text_key_5, R.id.v4_menusettings_text_key_6, R.id.v4_menusettings_text_key_7,
			R.id.v4_menusettings_text_key_8, R.id.v4_menusettings_text_key_9 };
	private RdcServer _rdc;
	/**
	 * Null until startMain runs.
	 */
	private MainV4Activity _main;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		// Clearing first removes meetings left by an earlier test; the exact counts of 1 and empty
		// asserted below depend on this.
		ExchangeStore.clear();
		ExchangeStore.addAccount(URL, "roomdisplay", "Exchange-Pass1");
		ExchangeStore.addMailbox(URL, MAILBOX);
		Unit.register("TEST-1041");
	}

	@After
	public void tearDown()
	{
		_rdc.stop();
	}

	private void startMain()
	{
		_main = (MainV4Activity) AppHost.startMain();
		// Waits up to 15 s for the events layout to become visible, so later taps find the main
		// screen's views.
		assertTrue("events shown", AppHost.waitFor(() -> _main.findViewById(R.id.v4_events_layout_events).getVisibility() == View.VISIBLE, 15000));
	}

	private void tap(int id)
	{
		AppHost.tap(_main, id);
	}

	/**
	 * Each character maps to an index with digit - '0'. For example, "1357" clicks keys[1],
	 * keys[3], keys[5] and keys[7], then the done view. Any non-digit character gives an index
	 * outside 0 to 9 and throws.
	 */
	private void type(int[] keys, String pin, int done)
	{
		for (char digit : pin.toCharArray()) {
			_main.findViewById(keys[digit - '0']).performClick();
		}
		tap(done);
	}

	/**
	 * Wraps any exception from ExchangeStore in an IllegalStateException, so callers, including
	 * the waitFor lambdas, need no throws clause.
	 */
	private static List<Appointment> meetings()
	{
		try {
			return ExchangeStore.getMeetings(URL, MAILBOX);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Current meeting → Edit → Delete → yes: the PIN pad asks. */
	private void deleteCurrentMeeting()
	{
		// Up to 15 s for the room to turn busy. The current-meeting view only leads to a meeting
		// once one is running.
		assertTrue("busy", AppHost.waitFor(() -> !_main.isFree(), 15000));
		tap(R.id.v4_events_layout_current);
		tap(R.id.v4_menuedit_layout_delete);
		tap(R.id.v4_menueditaction_layout_yes);
		assertTrue("PIN asked", _main.getPinFragment().isShowing());
	}

	@Test
	public void bookingWithOneTimePinThenDeleteWithIt() throws Exception
	{
		startMain();
		tap(R.id.v4_events_layout_quickbook);
		assertTrue("book view", AppHost.waitFor(() -> AppHost.view(_main, R.id.v4_calendardayeventfree_layout_book_save) != null, 10000));
		tap(R.id.v4_calendardayeventfree_layout_book_save);
		assertTrue("PIN asked at booking", _main.getPinFragment().isShowing());
		type(PIN_KEYS, "1357", R.id.v4_pin_text_key_done);
		assertTrue("booked", AppHost.waitFor(() -> meetings().size() == 1, 10000));
		// The single meeting's Exchange item id is the event_id that the PIN row is looked up by.
		String id = meetings().get(0).getItemId().getId();
		// The database is opened read-only and closed in finally; the cursor closes first, through
		// try-with-resources.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(_main.getDatabasePath("pinDatabase").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT pin_number FROM goget_eventpins WHERE event_id = ?", new String[] { id })) {
			assertTrue(c.moveToFirst());
			// Only the MD5 of the PIN is stored, not the digits.
			assertEquals(MCrypt.md5("1357"), c.getString(0));
		} finally {
			db.close();
		}

		deleteCurrentMeeting();
		// A wrong PIN shows the error text and leaves the single meeting in place.
		type(PIN_KEYS, "9999", R.id.v4_pin_text_key_done);
		assertEquals(View.VISIBLE, _main.findViewById(R.id.v4_pin_error_text).getVisibility());
		assertEquals(1, meetings().size());

		// The pad stays open after the wrong entry, so the right PIN can be typed straight away.
		type(PIN_KEYS, "1357", R.id.v4_pin_text_key_done);
		assertTrue("deleted", AppHost.waitFor(() -> meetings().isEmpty(), 10000));
	}

	@Test
	public void adminPinUnlocksAnyMeeting() throws Exception
	{
		long now = System.currentTimeMillis();
		// Runs from 10 minutes before now (600000 ms) to 30 minutes after (1800000 ms), so it is
		// current at start. It was added straight to ExchangeStore rather than booked through the
		// app, so no one-time PIN was ever typed for it.
		ExchangeStore.addMeeting(URL, MAILBOX, "Budget", new Date(now - 600000), new Date(now + 1800000), "Ann Lee", "ann@example.test");
		startMain();
		deleteCurrentMeeting();
		type(PIN_KEYS, "2468", R.id.v4_pin_text_key_done);
		assertTrue("deleted", AppHost.waitFor(() -> meetings().isEmpty(), 10000));
	}

	@Test
	public void settingsAskTheSettingsPin() throws Exception
	{
		startMain();
		tap(R.id.v4_menu_linearlayout_menu);
		// Here the amenities entry of the menu opens the settings pad.
		tap(R.id.v4_menustart_layout_amenities);
		View start = _main.findViewById(R.id.v4_menusettings_layout_start);
		assertEquals(View.GONE, start.getVisibility());

		// A wrong settings PIN shows the pad's error text and keeps the settings start layout
		// hidden.
		type(SETTINGS_KEYS, "1111", R.id.v4_menusettings_text_key_done);
		assertEquals(View.VISIBLE, _main.findViewById(R.id.v4_menusettings_text_pin_error).getVisibility());
		assertEquals(View.GONE, start.getVisibility());

		type(SETTINGS_KEYS, "2468", R.id.v4_menusettings_text_key_done);
		assertEquals(View.VISIBLE, start.getVisibility());
	}
}
