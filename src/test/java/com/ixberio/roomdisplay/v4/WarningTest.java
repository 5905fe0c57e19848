package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import rdcserver.RdcServer;

/**
 * Job 13: failing fetches raise the warning banner; its repair turns Wi-Fi off and on, then
 * restarts the app. The Exchange server changes the room account's password under the running
 * unit, so every fetch from then on fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class WarningTest
{
	private RdcServer _rdc;
	private MainV4Activity _main;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		ExchangeStore.clear();
		ExchangeStore.addAccount(Unit.EXCHANGE_URL, "roomdisplay", "Exchange-Pass1");
		ExchangeStore.addMailbox(Unit.EXCHANGE_URL, "boardroom@example.test");
		Unit.register(Unit.EXCHANGE_ROOM);
		_main = (MainV4Activity) AppHost.startMain();
		assertTrue(AppHost.waitFor(_main::isFetcherReady, 30000));
	}

	@After
	public void tearDown()
	{
		_rdc.stop();
	}

	private static void setPassword(String password)
	{
		ExchangeStore.addAccount(Unit.EXCHANGE_URL, "roomdisplay", password);
	}

	/** The clock ticks (every 40 s by ClockLoader; here at once), each tick a fetch, until the condition holds. */
	private boolean tickUntil(java.util.function.BooleanSupplier condition)
	{
		for (int tick = 0; tick < 60 && !condition.getAsBoolean(); tick++) {
			_main.triggerClockObservable("test: clock tick");
			AppHost.run(300);
		}
		return condition.getAsBoolean();
	}

	private boolean bannerShown()
	{
		return AppHost.view(_main, R.id.v4_events_layout_warning) != null;
	}

	private static void setNetwork(NetworkInfo network)
	{
		shadowOf((ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
	}

	/** The server refuses the room account from now on; Wi-Fi is on, with the given connection (null: none). */
	private WifiManager failWith(NetworkInfo network)
	{
		setPassword("Changed-Pass2");
		WifiManager wifi = (WifiManager) AppHost.context().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		setNetwork(network);
		assertTrue(tickUntil(this::bannerShown));
		return wifi;
	}

	@Test
	public void fetchErrorsShowBannerAndRepairCyclesWifiThenRestarts()
	{
		WifiManager wifi = failWith(null);
		String calendarError = Unit.key(R.string.text_events_warning_code_99);
		assertTrue(AppHost.texts(_main).stream().anyMatch(text -> text.startsWith(calendarError) && text.contains("401")));

		AppHost.tap(_main, R.id.v4_events_warning_layout_repair);
		assertTrue(AppHost.waitFor(() -> !wifi.isWifiEnabled(), 15000));
		// Android announces the change; the fixer turns Wi-Fi on again 10 s later
		AppHost.context().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertTrue(AppHost.waitFor(wifi::isWifiEnabled, 30000));

		// still failing: after ten more reports the Wi-Fi step gives up and the app restarts
		assertTrue(tickUntil(_main::isFinishing));
		// the server takes the room account again: the restarted app's first (empty) report ends the repair
		setPassword("Exchange-Pass1");
		Activity restarted = AppHost.next(_main);
		assertTrue(restarted instanceof RD4MainV4Activity);
		_main = (MainV4Activity) restarted;
		assertTrue(AppHost.waitFor(_main::isFetcherReady, 30000));
		assertTrue(tickUntil(() -> !Unit.prefs().getBoolean(Unit.key(R.string.rd4_repair_restart_try), true)));
		assertFalse(Unit.prefs().getBoolean(Unit.key(R.string.rd4_repair_start), true));
	}

	/** Hiding the banner by hand stops a running repair: Wi-Fi comes back and the ladder starts over. */
	@Test
	public void hidingBannerStopsRepair()
	{
		WifiManager wifi = failWith(null);
		AppHost.tap(_main, R.id.v4_events_warning_layout_repair);
		assertTrue(AppHost.waitFor(() -> !wifi.isWifiEnabled(), 15000));
		AppHost.tap(_main, R.id.v4_events_warning_layout_hide);
		assertFalse(bannerShown());
		assertTrue(wifi.isWifiEnabled());
		assertFalse(Unit.prefs().getBoolean(Unit.key(R.string.rd4_repair_start), true));
	}

	/** A Wi-Fi check that finds the connection back ends; once the connection is lost, the repair's next try cycles Wi-Fi. */
	@Test
	public void repairCyclesWifiAfterAnEarlierCheckFoundConnection() throws Exception
	{
		WifiManager wifi = failWith(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AppHost.tap(_main, R.id.v4_events_warning_layout_repair);
		Thread.sleep(1000);
		assertTrue(wifi.isWifiEnabled());
		setNetwork(null);
		assertTrue(tickUntil(() -> !wifi.isWifiEnabled()));
	}
}
