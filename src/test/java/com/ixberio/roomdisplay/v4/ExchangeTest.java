package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

import rdcserver.RdcServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExchangeTest
{
	static final String URL = "https://mail.example.test/EWS/Exchange.asmx";
	private RdcServer _rdc;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		ExchangeStore.clear();
		ExchangeStore.addAccount(URL, "roomdisplay", "Exchange-Pass1");
	}

	@After
	public void tearDown()
	{
		_rdc.stop();
	}

	@Test
	public void meetingShowsOnMainScreen() throws Exception
	{
		long now = System.currentTimeMillis();
		ExchangeStore.addMeeting(URL, "boardroom@example.test", "Budget review", new Date(now - 600000), new Date(now + 1800000), "Ann Lee", "ann@example.test");
		Unit.register(Unit.EXCHANGE_ROOM);
		Activity main = AppHost.start(new Intent(AppHost.context(), RD4MainV4Activity.class));
		AppHost.run(10000);
		assertTrue(AppHost.texts(main).contains("Ann Lee"));
	}
}
