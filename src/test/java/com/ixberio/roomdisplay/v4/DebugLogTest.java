/*
 * Robolectric tests that switch debug logging on from the settings device screen, then check where
 * the log lands and how it is sent. setUp starts the config server, a GreenMail mail server and an
 * Exchange account with a mailbox, marks external storage as mounted and registers the room, so
 * each test begins with a registered unit. tearDown stops the mail server and the config server.
 * Two tests read the log back, either from the file on external storage or from the preference
 * used when the file cannot be written. The third sends with no log and expects an empty-log toast
 * and no mail.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jakarta.mail.internet.MimeMessage;

import rdcserver.RdcServer;

/** Job 25: the debug log, to a file on external storage or else to memory, switched and sent from Settings -> Device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DebugLogTest
{
	private RdcServer _rdc;
	private GreenMail _mail;
	private Activity _main;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		_mail = Unit.mailServer();
		ExchangeStore.clear();
		ExchangeStore.addAccount(Unit.EXCHANGE_URL, "roomdisplay", "Exchange-Pass1");
		ExchangeStore.addMailbox(Unit.EXCHANGE_URL, SettingsTest.MAILBOX);
		// With storage mounted the file is a possible target, so the fallback test has to block
		// the file with a directory instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Unit.register(SettingsTest.ROOM);
	}

	@After
	public void tearDown()
	{
		_mail.stop();
		_rdc.stop();
	}

	private static File logFile()
	{
		// The path the tests expect the app to write; the fallback test turns this path into a
		// directory.
		return new File(Environment.getExternalStorageDirectory(), "roomdisplay-log.txt");
	}

	private static String read(File file)
	{
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			// Any read failure, a missing file or a directory in its place, gives empty text, so
			// waitFor keeps polling instead of throwing.
			return "";
		}
	}

	/** Settings -> Device, then the debug switch. */
	private void switchDebugOn()
	{
		_main = AppHost.startMain();
		SettingsTest.openSettings(_main, R.id.v4_menusettings_layout_device);
		AppHost.tap(_main, R.id.v4_menusubsettingsdevice_toggle_debug);
		// The default false makes this fail when the tap stored nothing at all.
		assertTrue(Unit.prefs().getBoolean(Unit.key(R.string.pref_v4_debug_enabled), false));
	}

	@Test
	public void debugLogGoesToAFileAndIsSentByMail() throws Exception
	{
		switchDebugOn();
		// Polls up to 10 seconds, since the start line may reach the file after the tap returns.
		assertTrue("log file", AppHost.waitFor(() -> read(logFile()).contains("Logger started!"), 10000));

		AppHost.tap(_main, R.id.v4_menusubsettingsdevice_toggle_debug_send);
		assertTrue("mail received", _mail.waitForIncomingEmail(10000, 1));
		MimeMessage mail = _mail.getReceivedMessages()[0];
		assertEquals("support@vendor.example", mail.getAllRecipients()[0].toString());
		assertEquals("Room Display Foundation: Log File: " + SettingsTest.ROOM, mail.getSubject());
		// The attachment is found by searching the raw MIME text for the file's name.
		assertTrue(GreenMailUtil.getWholeMessage(mail).contains("filename=roomdisplay-log.txt"));
		String sent = _main.getString(R.string.text_settings_device_debug_send_success);
		assertTrue(AppHost.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The default true means this passes only if the flag was really stored as false after
		// sending, not merely left absent.
		assertFalse(Unit.prefs().getBoolean(Unit.key(R.string.pref_v4_debug_enabled), true));
	}

	@Test
	public void debugLogFallsBackToMemoryAndGoesToAMailApp() throws Exception
	{
		// the log file cannot be written (a directory stands in its place)
		assertTrue(logFile().mkdirs());
		switchDebugOn();
		// The app records its switch to memory in this preference, so it turning true shows the
		// failed file write was noticed.
		assertTrue("memory fallback", AppHost.waitFor(() -> Unit.prefs().getBoolean(Unit.key(R.string.pref_v4_debug_log_to_memory), false), 10000));
		AppHost.tap(_main, R.id.v4_menusubsettingsdevice_toggle_restart);
		// AppHost.next follows the restart to the new activity, whose logger then writes into the
		// preference.
		_main = AppHost.next(_main);
		assertTrue("log in memory", AppHost.waitFor(() -> Unit.prefs().getString(Unit.key(R.string.pref_v4_debug_log), "").contains("Logger started!"), 10000));

		SettingsTest.openSettings(_main, R.id.v4_menusettings_layout_device);
		AppHost.tap(_main, R.id.v4_menusubsettingsdevice_toggle_debug_send_client);
		// The button starts a chooser; the ACTION_SEND intent is wrapped inside it as
		// EXTRA_INTENT, and its text carries the log.
		Intent chooser = shadowOf(_main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Logger started!"));
	}

	@Test
	public void sendingWithoutALogSaysItIsEmpty()
	{
		_main = AppHost.startMain();
		SettingsTest.openSettings(_main, R.id.v4_menusettings_layout_device);
		AppHost.tap(_main, R.id.v4_menusubsettingsdevice_toggle_debug_send);
		assertEquals(_main.getString(R.string.text_settings_device_debug_send_error_empty_toast), ShadowToast.getTextOfLatestToast());
		// Runs the app's loop for a second so a mail sent late would still arrive before the check
		// that none did.
		AppHost.run(1000);
		assertEquals(0, _mail.getReceivedMessages().length);
	}
}
