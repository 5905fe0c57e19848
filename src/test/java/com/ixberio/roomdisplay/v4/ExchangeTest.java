package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertTrue;

import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import rdcserver.RdcServer;

/** The Exchange back end's server address: a host alone gets the EWS service path. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ExchangeTest
{
	private RdcServer _rdc;
	private MainV4Activity _main;

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
	}

	@After
	public void tearDown()
	{
		if (_main != null) {
			AppHost.destroy(_main);
		}
		_rdc.stop();
	}

	@Test
	public void hostAloneReachesTheServiceOnItsEwsPath() throws Exception
	{
		String url = "https://mail.example.test/ews/exchange.asmx";
		long now = System.currentTimeMillis();
		ExchangeStore.clear();
		ExchangeStore.addAccount(url, "roomdisplay", "Exchange-Pass1");
		ExchangeStore.addMeeting(url, "boardroom@example.test", "Budget", new Date(now - 600000), new Date(now + 1800000), "Ann Lee", "ann@example.test");
		Unit.register("TEST-1006");
		_main = (MainV4Activity) AppHost.startMain();
		assertTrue("meeting shown", AppHost.waitFor(() -> AppHost.texts(_main).contains("Ann Lee"), 20000));
	}
}
