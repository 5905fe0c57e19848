/*
 * Checks that pressing an amenity button ends in an email. setUp starts a local RdcServer and a
 * GreenMail server, fills ExchangeStore with one running meeting and registers the room. request
 * then starts the main activity, goes from the seat badge through an amenity button to the popup's
 * Send button, and returns the first message received. The two tests differ only in the button
 * pressed, and each checks the recipient, subject and body of that one message. tearDown stops
 * both servers.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import jakarta.mail.internet.MimeMessage;

import rdcserver.RdcServer;

/**
 * Job 12: amenities and broken equipment reported by mail. Before v5 the menu has no amenities
 * tile; the seat badge leads to the amenities screen when the settings enable amenities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AmenitiesTest
{
	private RdcServer _rdc;
	private GreenMail _mail;
	private Activity _main;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		_mail = Unit.mailServer();
		// Clearing first keeps meetings from earlier tests out of the store, so the screen shows
		// only this test's meeting.
		ExchangeStore.clear();
		ExchangeStore.addAccount(Unit.EXCHANGE_URL, "roomdisplay", "Exchange-Pass1");
		long now = System.currentTimeMillis();
		// The meeting began ten minutes ago (600000 ms) and ends in thirty (1800000 ms), so it is
		// the current meeting when the main screen loads.
		ExchangeStore.addMeeting(Unit.EXCHANGE_URL, SettingsTest.MAILBOX, "Quarterly review", new Date(now - 600000), new Date(now + 1800000), "Ann Lee", "ann@example.test");
		Unit.register(SettingsTest.ROOM);
	}

	@After
	public void tearDown()
	{
		_mail.stop();
		_rdc.stop();
	}

	/** Seat badge -> amenities screen -> an amenity's button -> Send in the popup; the mail that arrives. */
	private MimeMessage request(int button) throws Exception
	{
		_main = AppHost.startMain();
		// Waits up to 15 s for the organizer's name, so the meeting has loaded before the badge is
		// used.
		assertTrue("meeting shown", AppHost.waitFor(() -> AppHost.texts(_main).contains("Ann Lee"), 15000));
		// The badge text is checked before the tap, so a wrong room setup fails here rather than
		// at the mail.
		assertEquals("8", ((TextView) _main.findViewById(R.id.v4_menubar_seat_textview)).getText().toString());
		AppHost.tap(_main, R.id.v4_menubar_seats_fragment);
		AppHost.tap(_main, button);
		// The amenity button opens a PopupWindow outside the activity's views, so its content is
		// taken from the application shadow as the latest popup.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.amenities_popup_button_send).performClick();
		assertEquals(View.VISIBLE, popup.findViewById(R.id.amenities_popup_sent_layout).getVisibility());
		// Waits up to 10 s for at least one message; index 0 is the first received.
		assertTrue("mail received", _mail.waitForIncomingEmail(10000, 1));
		return _mail.getReceivedMessages()[0];
	}

	@Test
	public void seatBadgeReportsABrokenProjectorByMail() throws Exception
	{
		MimeMessage mail = request(R.id.v4_amenities_button_1);
		// The equipment report's body names the room, the current meeting's organizer and the
		// equipment type.
		assertEquals("facilities@example.test", mail.getAllRecipients()[0].toString());
		assertEquals("Error report from meeting room", mail.getSubject());
		String body = GreenMailUtil.getBody(mail);
		assertTrue(body.contains("Room Name: Service Room"));
		assertTrue(body.contains("Organizer: Ann Lee"));
		assertTrue(body.contains("Error report for equipment type: Projector"));
	}

	@Test
	public void serviceRequestGoesToTheServiceReceiver() throws Exception
	{
		// Button 9 sends a service request, which goes to another receiver with its own subject.
		MimeMessage mail = request(R.id.v4_amenities_button_9);
		assertEquals("catering@example.test", mail.getAllRecipients()[0].toString());
		assertEquals("Service request from meeting room", mail.getSubject());
		assertTrue(GreenMailUtil.getBody(mail).contains("Message: Coffee button pressed"));
	}
}
