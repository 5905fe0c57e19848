/*
 * Robolectric tests that set the Build brand, manufacturer, device and model to one LED unit's
 * values, seed a meeting or leave the mailbox empty, register a room and start the app. Each test
 * then waits for that unit's signal, captured in its own way: a broadcast kept by the shadow
 * application, a raw TCP frame, or an HTTP request to a loopback server. The servers append what
 * they receive to _received from their own threads. last() reads the newest entry under the list's
 * lock. setUp and tearDown only reset the Exchange store and start and stop the config server.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.independentsoft.exchange.ExchangeStore;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rdcserver.RdcServer;

/**
 * Job 21: the room's state reaches the LED unit that the device's Build fields pick, through
 * the unit's own interface. (Qbic and SignBoardIO write sysfs files, which this machine has not.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LedTest
{
	/**
	 * The mailbox that meetingFrom writes into and that the SignBoard test creates with no
	 * meetings.
	 */
	static final String MAILBOX = "boardroom@example.test";
	static final String LED_ROOM = "TEST-1060";
	static final String CHECKIN_ROOM = "TEST-1061";
	private RdcServer _rdc;
	/**
	 * Written by server threads and read by the test thread, hence the synchronized wrapper.
	 */
	private final List<String> _received = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		ExchangeStore.clear();
		ExchangeStore.addAccount(Unit.EXCHANGE_URL, "roomdisplay", "Exchange-Pass1");
	}

	@After
	public void tearDown()
	{
		_rdc.stop();
	}

	/**
	 * The end is always 30 minutes after now, whatever the start: meetingFrom(-600000) gives a
	 * meeting that began 10 minutes ago and ends in 30.
	 */
	private void meetingFrom(long startOffset) throws Exception
	{
		long now = System.currentTimeMillis();
		ExchangeStore.addMeeting(Unit.EXCHANGE_URL, MAILBOX, "Budget review", new Date(now + startOffset), new Date(now + 1800000), "Ann Lee", "ann@example.test");
	}

	private void start(String room)
	{
		Unit.register(room);
		AppHost.startMain();
	}

	private String last()
	{
		synchronized (_received) {
			// Null until something arrives, so a condition using it must allow null.
			return _received.isEmpty() ? null : _received.get(_received.size() - 1);
		}
	}

	/** A RoomSyncPlus has its LED on without the setting: a meeting awaiting check-in broadcasts yellow (mode 4). */
	@Test
	public void roomSyncPlusBroadcastsPending() throws Exception
	{
		ShadowBuild.setBrand("Android");
		ShadowBuild.setManufacturer("rockchip");
		ShadowBuild.setDevice("rk3288");
		ShadowBuild.setModel("RoomSyncPlus");
		// Two minutes into the meeting, in CHECKIN_ROOM, gives the state the mode 4 check expects.
		meetingFrom(-120000);
		start(CHECKIN_ROOM);
		assertTrue(AppHost.waitFor(() -> {
			Intent led = null;
			// Keeps the last matching broadcast, so the check judges the newest LED state and not
			// the first one sent.
			for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if ("android.noovo.led".equals(intent.getAction())) {
					led = intent;
				}
			}
			return led != null && led.getBooleanExtra("switch", false) && led.getIntExtra("mode", -1) == 4;
		}, 30000));
	}

	/** A Philips unit gets each colour as a command frame on TCP localhost:5000: busy is red. */
	@Test
	public void philipsGetsBusyFrame() throws Exception
	{
		ShadowBuild.setBrand("Philips");
		ShadowBuild.setManufacturer("TPV");
		ShadowBuild.setDevice("rpa184");
		ShadowBuild.setModel("10BDL3051T");
		// Bound before the app starts, so the first frame finds a listener; the backlog is 10.
		ServerSocket server = new ServerSocket(5000, 10, InetAddress.getLoopbackAddress());
		Thread listener = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
					StringBuilder frame = new StringBuilder();
					// readAllBytes returns only when the app closes its side, so each connection
					// becomes one frame, stored as upper-case hex.
					for (byte b : in.readAllBytes()) {
						frame.append(String.format("%02X", b));
					}
					_received.add(frame.toString());
				} catch (Exception ex) {
					// closed at the end of the test
				}
			}
		});
		// A daemon thread cannot keep the JVM alive if it is left blocked in accept.
		listener.setDaemon(true);
		listener.start();
		try {
			meetingFrom(-600000);
			start(LED_ROOM);
			// size 9, type 1, group 0, command F3, on, FF 00 00, XOR checksum
			assertTrue(_received.toString(), AppHost.waitFor(() -> "090100F301FF000005".equals(last()), 30000));
		} finally {
			// Closing makes accept throw; the listener swallows that, sees isClosed and exits its
			// loop.
			server.close();
		}
	}

	/** A SignBoard gets a token, then the colour over HTTP on 127.0.0.1:8080: a free room is green. */
	@Test
	public void signBoardGetsFreeColour() throws Exception
	{
		ShadowBuild.setBrand("XDS-1078");
		ShadowBuild.setManufacturer("iadea");
		ShadowBuild.setDevice("XDS-1078");
		ShadowBuild.setModel("XDS-1078");
		// Every path under /v2/ gets the same token reply, so both the token request and the light
		// request succeed, each logged as URI, a space, then the body.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
		server.createContext("/v2/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			_received.add(exchange.getRequestURI() + " " + body);
			byte[] answer = "{\"access_token\":\"led-token\"}".getBytes(StandardCharsets.UTF_8);
			// The length sent is the byte count of the UTF-8 answer.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			ExchangeStore.addMailbox(Unit.EXCHANGE_URL, MAILBOX);
			start(LED_ROOM);
			// Waits on the colour, not on any request, since the token request arrives first.
			assertTrue(AppHost.waitFor(() -> last() != null && last().contains("00CC33"), 30000));
			// Splits at the first space only, so spaces inside the JSON body stay in request[1].
			String[] request = last().split(" ", 2);
			assertEquals("/v2/hardware/light?access_token=led-token", request[0]);
			JSONObject light = new JSONObject(request[1]);
			assertEquals("frame", light.getString("name"));
			assertEquals("1", light.getString("brightness"));
			assertEquals("#00CC33", light.getString("color"));
		} finally {
			server.stop(0);
		}
	}
}
