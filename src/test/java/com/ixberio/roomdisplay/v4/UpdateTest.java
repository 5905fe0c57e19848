package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.v4.library.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rdcserver.RdcServer;

/** Job 20: the app updates itself from the update host (the on-premise host in strict offline mode). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class UpdateTest
{
	static final String ROOM = "TEST-1020";
	private RdcServer _rdc;
	private Activity _main;
	private HttpServer _host;
	private final Map<String, byte[]> _files = new HashMap<>();
	private final List<String> _requests = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		ExchangeStore.clear();
		ExchangeStore.addAccount(Unit.EXCHANGE_URL, "roomdisplay", "Exchange-Pass1");
		ExchangeStore.addMailbox(Unit.EXCHANGE_URL, SettingsTest.MAILBOX);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		_host = AppHost.serve(8080, _files, _requests);
	}

	@After
	public void tearDown()
	{
		_host.stop(0);
		_rdc.stop();
	}

	private static File downloaded()
	{
		return new File(Environment.getExternalStorageDirectory(), "RoomDisplay4.apk");
	}

	/**
	 * Settings -> Device -> Update now on a unit in strict offline mode (updates come from its
	 * on-premise host, 127.0.0.1): the app downloads version4.txt and RoomDisplay4.apk. Android's
	 * package manager, played here, says the installed app and the download carry the given
	 * signatures. Returns the activity the app then starts, or null.
	 */
	private Intent updateNow(Signature installed, Signature download) throws Exception
	{
		byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
		_files.put("/version4.txt", "41".getBytes(StandardCharsets.UTF_8));
		_files.put("/RoomDisplay4.apk", apk);
		String name = AppHost.context().getPackageName();
		ShadowPackageManager packages = shadowOf(AppHost.context().getPackageManager());
		packages.getInternalMutablePackageInfo(name).signatures = new Signature[] { installed };
		PackageInfo archive = new PackageInfo();
		archive.packageName = name;
		archive.signatures = new Signature[] { download };
		packages.setPackageArchiveInfo(downloaded().getAbsolutePath(), archive);

		Unit.register(ROOM).edit().putBoolean(Unit.key(R.string.app_offline), true).apply();
		_main = AppHost.startMain();
		assertTrue("main screen", AppHost.waitFor(() -> AppHost.view(_main, R.id.v4_events_layout_events) != null, 20000));
		SettingsTest.openSettings(_main, R.id.v4_menusettings_layout_device);
		AppHost.tap(_main, R.id.v4_menusubsettingsdevice_toggle_update);
		assertTrue("downloaded", AppHost.waitFor(() -> downloaded().length() == apk.length, 15000));
		assertTrue("reported", AppHost.waitFor(() -> !Unit.prefs().getBoolean(Unit.key(R.string.rd4_update_force_running), true), 15000));
		AppHost.run(1000);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void updateNowHandsTheDownloadToThePackageInstaller() throws Exception
	{
		Intent installer = updateNow(new Signature("0a0b"), new Signature("0a0b"));
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(downloaded().getAbsolutePath(), installer.getData().getPath());
		// the user cancels the installer: Update now hands the download to it again
		SettingsTest.openSettings(_main, R.id.v4_menusettings_layout_device);
		AppHost.tap(_main, R.id.v4_menusubsettingsdevice_toggle_update);
		assertTrue(AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30000));
	}

	@Test
	public void downloadSignedByAnotherKeyIsNotInstalled() throws Exception
	{
		assertNull(updateNow(new Signature("0a0b"), new Signature("0c0d")));
		// the main screen goes on: the next tick shows a meeting added meanwhile
		long now = System.currentTimeMillis();
		ExchangeStore.addMeeting(Unit.EXCHANGE_URL, SettingsTest.MAILBOX, "Budget", new Date(now - 600000), new Date(now + 1800000), "Ann Lee", "ann@example.test");
		assertTrue("refreshed", AppHost.waitFor(() -> AppHost.texts(_main).contains("Ann Lee"), 90000));
	}

	@Test
	public void setupUpdateButtonFindsNoUpdateWithoutTheVendorHost()
	{
		// an unregistered unit is not in strict offline mode: it asks the vendor's host, which is not reachable here
		Activity main = AppHost.startMain();
		Activity setup = AppHost.next(main);
		AppHost.tap(setup, R.id.v4_setup_update);
		String none = setup.getString(R.string.text_setup_no_update);
		assertTrue(AppHost.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertTrue(_requests.isEmpty());
	}
}
