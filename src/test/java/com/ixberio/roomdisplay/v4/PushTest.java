package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.roomdisplay.v4.nightscreen.RD4NightScreenFragmentActivity;
import com.ixberio.roomdisplay.v4.setup.RD4Setup2Activity;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import cloudstub.CloudStub;
import rdcserver.RdcServer;

/**
 * Job 19: the push service's broadcast ("pushy.me" with category, type and target) reaches the
 * receiver that the main screen (or the night screen) registers, and the unit acts on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PushTest
{
	private RdcServer _rdc;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		ExchangeStore.clear();
		ExchangeStore.addAccount(Unit.EXCHANGE_URL, "roomdisplay", "Exchange-Pass1");
		ExchangeStore.addMailbox(Unit.EXCHANGE_URL, "boardroom@example.test");
	}

	@After
	public void tearDown()
	{
		_rdc.stop();
	}

	private static Activity start(String room)
	{
		Unit.register(room);
		Activity main = AppHost.startMain();
		AppHost.run(1000);
		return main;
	}

	/** What the push service's SDK broadcasts for a message. */
	private static void push(String category, String type, String target)
	{
		AppHost.context().sendBroadcast(new Intent("pushy.me").putExtra("category", category)
				.putExtra("type", type).putExtra("target", target));
		AppHost.run(500);
	}

	private boolean called(String method)
	{
		return _rdc.getCalls().stream().anyMatch(call -> call.method.equals(method));
	}

	@Test
	public void pingUpdateAndRestart()
	{
		Activity main = start(Unit.EXCHANGE_ROOM);
		push("roomdisplay", "ping", "test");
		assertEquals("Ping recived", ShadowToast.getTextOfLatestToast());
		push("roomdisplay", "now", "update");
		assertTrue(Unit.prefs().getBoolean(Unit.key(R.string.rd4_update_force), false));
		push("roomdisplay", "now", "restart");
		assertTrue(main.isFinishing());
		assertTrue(AppHost.next(main) instanceof RD4MainV4Activity);
	}

	/** Settings sync downloads the room's settings again (after 5 s) and restarts with them. */
	@Test
	public void settingsSyncReloadsSettings()
	{
		Activity main = start(Unit.EXCHANGE_ROOM);
		Unit.prefs().edit().putString(Unit.key(R.string.config_v4_roomname), "Old Name").apply();
		push("roomdisplay", "sync", "settings");
		assertTrue(AppHost.waitFor(main::isFinishing, 30000));
		assertEquals("Board Room", Unit.prefs().getString(Unit.key(R.string.config_v4_roomname), ""));
		assertTrue(AppHost.texts(AppHost.next(main)).contains("Board Room"));
	}

	/** Unregister ends the unit: the server is told, the settings go, and the restart opens the setup. */
	@Test
	public void unregisterOpensSetup()
	{
		Activity main = start(Unit.EXCHANGE_ROOM);
		push("roomdisplay", "unregister", "settings");
		assertTrue(AppHost.waitFor(() -> called("goget.remove")
				&& !Unit.prefs().getBoolean(Unit.key(R.string.app_registered), false), 30000));
		Activity restarted = AppHost.next(main);
		assertTrue(AppHost.next(restarted) instanceof RD4Setup2Activity);
	}

	/** A push calendar (Office 365) syncs at once on its command, not at the next hourly sync. */
	@Test
	public void calendarSyncFetchesNewMeeting() throws Exception
	{
		CloudStub cloud = CloudStub.start();
		try {
			cloud.addO365Account("example.onmicrosoft.com", "o365-refresh-token-1", "gardenroom@example.test");
			MainV4Activity main = (MainV4Activity) start(Unit.O365_ROOM);
			// the first fetch is done; the next waits for a push (or the hour)
			assertTrue(AppHost.waitFor(() -> main.isFetcherReady() && !main.syncNow(), 30000));
			long now = System.currentTimeMillis();
			cloud.addO365Event("gardenroom@example.test", "{\"subject\":\"Budget review\",\"start\":" + graphTime(now - 600000)
					+ ",\"end\":" + graphTime(now + 1800000) + ",\"organizer\":{\"emailAddress\":{\"name\":\"Ann Lee\",\"address\":\"ann@example.test\"}}}");
			AppHost.run(1000);
			assertFalse(AppHost.texts(main).contains("Ann Lee"));
			push("o365api", "sync", "calendar");
			assertTrue(AppHost.waitFor(() -> AppHost.texts(main).contains("Ann Lee"), 30000));
		} finally {
			cloud.stop();
		}
	}

	private static String graphTime(long time)
	{
		return "{\"dateTime\":\"" + LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC) + "\",\"timeZone\":\"UTC\"}";
	}

	/** The night screen keeps a command, and the main screen carries it out when it comes back. */
	@Test
	public void commandDuringNightScreenRunsOnReturn()
	{
		MainV4Activity main = (MainV4Activity) start(Unit.EXCHANGE_ROOM);
		main.quickStartNightScreen();
		Activity night = AppHost.next(main);
		assertTrue(night instanceof RD4NightScreenFragmentActivity);
		push("roomdisplay", "ping", "test");
		night.findViewById(R.id.v4_nightscreen_layout_main).performClick();
		ShadowToast.reset();
		assertTrue(AppHost.next(night) instanceof RD4MainV4Activity);
		AppHost.run(500);
		assertEquals("Ping recived", ShadowToast.getTextOfLatestToast());
	}
}
