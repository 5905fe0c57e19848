package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.roomdisplay.v4.setup.RD4Setup2Activity;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Job 3: the setup screen's Demo button and guide restart the app into the main screen with the
 * demo meetings; tapping the demo banner leaves demo mode for the setup screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DemoModeTest
{
	@Test
	public void demoFromSetupShowsMeetingsAndBannerLeaves()
	{
		Activity setup = AppHost.next(AppHost.startMain());
		AppHost.tap(setup, R.id.v4_setup_layout_demo);
		AppHost.tap(setup, R.id.v4_setup_layout_guide_demo);
		Activity demo = AppHost.next(setup);
		assertTrue(demo instanceof RD4MainV4Activity);

		// the demo calendar has meetings today or tomorrow morning; the main screen shows them
		assertTrue(AppHost.texts(demo).toString(), AppHost.waitFor(
				() -> AppHost.texts(demo).stream().anyMatch(text -> text.startsWith("Demo User")), 10000));
		assertTrue(AppHost.texts(demo).contains("Demo Room"));
		assertTrue(AppHost.texts(demo).contains("Demo mode: tap here to leave"));

		// a booking made on the unit (now, or in the first free slot) has the room's name as its organizer
		int quickbook = AppHost.view(demo, R.id.v4_events_layout_quickbook) != null ? R.id.v4_events_layout_quickbook : R.id.v4_events_layout_event_quickbook;
		AppHost.tap(demo, quickbook);
		assertTrue("book view", AppHost.waitFor(() -> AppHost.view(demo, R.id.v4_calendardayeventfree_layout_book_save) != null, 10000));
		((EditText) AppHost.view(demo, R.id.v4_calendardayeventfree_edit_title)).setText("Kiln firing review");
		AppHost.tap(demo, R.id.v4_calendardayeventfree_layout_book_save);
		assertTrue("booked", AppHost.waitFor(() -> AppHost.view(demo, R.id.v4_events_layout_view_calendar) != null, 10000));
		AppHost.tap(demo, R.id.v4_events_layout_view_calendar);
		assertTrue("day list", AppHost.waitFor(() -> AppHost.view(demo, R.id.v4_menucalendarday_main_events) != null
				&& AppHost.texts(demo).contains("Kiln firing review"), 10000));
		List<String> day = AppHost.texts(demo);
		assertEquals(day.toString(), "Demo Room", day.get(day.indexOf("Kiln firing review") - 1));

		// demo mode's night screen starts at 18:00 (job 14); at that hour it is left aside here
		shadowOf(demo).clearNextStartedActivities();
		AppHost.tap(demo, R.id.v4_menu_layout_demomode);
		assertEquals("Thanks for trying Demo Mode!", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.waitFor(() -> !Unit.prefs().getBoolean(Unit.key(R.string.app_registered), false), 5000));
		Activity restarted = AppHost.next(demo);
		assertTrue(restarted instanceof RD4MainV4Activity);
		assertTrue(AppHost.next(restarted) instanceof RD4Setup2Activity);
		assertFalse(Unit.prefs().getBoolean(Unit.key(R.string.app_demo), false));
	}
}
