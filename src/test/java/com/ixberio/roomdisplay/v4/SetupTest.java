/*
 * Robolectric tests of the first-start setup screen: logging in, listing rooms and picking one,
 * with a local RdcServer recording every request the app sends. Each test gets a fresh server on
 * RdcServer.PORT, started before it and stopped after it. The helpers type credentials, tap a list
 * row by its licence-key text, read the shown login error and count recorded calls by method name.
 * Server replies arrive later, so the tests poll with AppHost.waitFor for up to 10000 ms rather
 * than checking at once.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.setup.RD4Setup2Activity;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import rdcserver.RdcServer;

/**
 * Jobs 1 and 2: a first start opens the setup screen; logging in there with a config server user
 * lists the rooms, and picking one asks the licence server, which refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SetupTest
{
	/**
	 * A new server per test, so calls() and getCalls() see only this test's requests.
	 */
	private RdcServer _rdc;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
	}

	@After
	public void tearDown()
	{
		// Stopping frees the fixed port for the next test's server.
		_rdc.stop();
	}

	private Activity firstStart()
	{
		// On a first start the main activity hands over to setup; the activity started after it is
		// the one returned.
		return AppHost.next(AppHost.startMain());
	}

	private void logIn(Activity setup, String user, String password)
	{
		((EditText) setup.findViewById(R.id.v4_setup_edit_input_username)).setText(user);
		((EditText) setup.findViewById(R.id.v4_setup_edit_input_password)).setText(password);
		// Blank fields are rejected during the tap itself, so emptyPasswordAsksForBothFields reads
		// the error with no wait; a real login reaches the server later and callers poll.
		AppHost.tap(setup, R.id.v4_setup_layout_login_do);
	}

	private static void tapRow(ListView list, String key)
	{
		// Only rows that currently have a child view are searched, so the key must be on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.v4_displayitem_text_licensekey)).getText().toString().equals(key)) {
				// Child index i is turned into an adapter position by adding the first visible
				// position, e.g. first visible 3 and i = 1 give position 4.
				list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// Fails the test when no visible row shows the key.
		throw new AssertionError("no row " + key);
	}

	private static String error(Activity setup)
	{
		View error = setup.findViewById(R.id.v4_setup_text_login_error);
		// A hidden error view counts as no error, so waiting for non-null waits for the error to
		// appear.
		return error.getVisibility() == View.VISIBLE ? ((TextView) error).getText().toString() : null;
	}

	private long calls(String method)
	{
		// Matches the method name exactly, e.g. one refused pick leaves "goget.create" at 1.
		return _rdc.getCalls().stream().filter(call -> call.method.equals(method)).count();
	}

	@Test
	public void firstStartOpensSetupWithLogin()
	{
		Activity setup = firstStart();
		assertTrue(setup instanceof RD4Setup2Activity);
		assertNotNull(AppHost.view(setup, R.id.v4_setup_edit_input_username));
		assertNotNull(AppHost.view(setup, R.id.v4_setup_layout_login_do));
		assertNotNull(AppHost.view(setup, R.id.v4_setup_layout_demo));
	}

	@Test
	public void loginListsRoomsAndPickEndsInRefusal()
	{
		Activity setup = firstStart();
		logIn(setup, Unit.USER, Unit.PASSWORD);
		ListView list = (ListView) setup.findViewById(R.id.v4_setup_list_select_items);
		// More than one child is required because the list is only taken as filled once several
		// rows exist.
		assertTrue("rooms listed", AppHost.waitFor(() -> AppHost.view(setup, R.id.v4_setup_list_select_items) != null && list.getChildCount() > 1, 10000));
		List<String> rows = AppHost.texts(setup);
		assertTrue(rows.toString(), rows.indexOf("Board Room") >= 0 && rows.indexOf("Board Room") < rows.indexOf("Demo Room"));
		// The text right after "Demo Room" is its licence key, so each row shows the room name
		// before the key.
		assertEquals(Unit.DEMO_ROOM, rows.get(rows.indexOf("Demo Room") + 1));
		// the screen turns off and on: the rooms stay listed
		AppHost.stopAndStart(setup);
		// Gives any reload after the restart 500 ms to run before the list is checked again.
		AppHost.run(500);
		assertTrue("still listed", list.getChildCount() > 1);

		tapRow(list, Unit.DEMO_ROOM);
		assertTrue("refused", AppHost.waitFor(() -> error(setup) != null, 10000));

		// the refusal is shown as the login error, with the login fields back
		assertEquals(setup.getString(R.string.text_setup_error_connection), error(setup));
		assertNotNull(AppHost.view(setup, R.id.v4_setup_layout_login_do));
		// The refusal comes at create: exactly one create with the demo key as its first argument,
		// and no retrieve after it.
		assertEquals(1, calls("goget.create"));
		assertEquals(Unit.DEMO_ROOM, _rdc.getCalls().stream().filter(call -> call.method.equals("goget.create")).findFirst().get().args[0]);
		assertEquals(0, calls("goget.retrieve"));
		// A refused pick leaves the unit unregistered.
		assertFalse(Unit.prefs().getBoolean(Unit.key(R.string.app_registered), false));

		// a second login lists the rooms again, and a row can be picked again
		logIn(setup, Unit.USER, Unit.PASSWORD);
		assertTrue("rooms listed again", AppHost.waitFor(() -> AppHost.view(setup, R.id.v4_setup_list_select_items) != null && list.getChildCount() > 1, 10000));
		assertNotNull(AppHost.view(setup, R.id.v4_setup_layout_select_back));
		tapRow(list, Unit.DEMO_ROOM);
		// The count reaches 2 because the first refused pick is still recorded.
		assertTrue("refused again", AppHost.waitFor(() -> calls("goget.create") == 2 && error(setup) != null, 10000));
	}

	@Test
	public void emptyPasswordAsksForBothFields()
	{
		Activity setup = firstStart();
		// A password of one space is treated as empty.
		logIn(setup, Unit.USER, " ");
		assertEquals(setup.getString(R.string.text_setup_error_empty), error(setup));
		AppHost.run(500);
		// Half a second later still no request has reached the server.
		assertEquals(0, _rdc.getCalls().size());
	}

	@Test
	public void wrongPasswordShowsLoginError()
	{
		Activity setup = firstStart();
		logIn(setup, Unit.USER, "wrong-pass");
		assertTrue(AppHost.waitFor(() -> error(setup) != null, 10000));
		assertEquals(setup.getString(R.string.text_setup_error_connection), error(setup));
		assertNotNull(AppHost.view(setup, R.id.v4_setup_layout_login_do));
		// A failed login keeps the room list off the screen.
		assertEquals(null, AppHost.view(setup, R.id.v4_setup_list_select_items));
	}
}
