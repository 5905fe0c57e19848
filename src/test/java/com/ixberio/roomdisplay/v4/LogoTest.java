/*
 * Robolectric tests, in native graphics mode so decoded bitmaps have real pixels, of the logo and
 * background the app loads from URLs in the room's settings. setUp starts the config server, an
 * Exchange account with a mailbox, and a web server on port 8088 that serves the byte arrays put
 * into _files, keyed by path. The first test serves a solid blue logo and a half-white, half-black
 * background, both built by png(), and reads pixels back from the views. The second serves nothing
 * and expects both error toasts, a hidden logo and the bundled gray background.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.independentsoft.exchange.ExchangeStore;
import com.ixberio.v4.library.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import rdcserver.RdcServer;

/** Job 16: the customer's logo and background, from the URLs in the room's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoTest
{
	static final String ROOM = "TEST-1016";
	private RdcServer _rdc;
	private HttpServer _web;
	/**
	 * Keyed by request path; the second test leaves it empty.
	 */
	private final Map<String, byte[]> _files = new HashMap<>();

	@Before
	public void setUp() throws Exception
	{
		_rdc = RdcServer.start(RdcServer.PORT);
		ExchangeStore.clear();
		ExchangeStore.addAccount(Unit.EXCHANGE_URL, "roomdisplay", "Exchange-Pass1");
		ExchangeStore.addMailbox(Unit.EXCHANGE_URL, "lobby@example.test");
		_web = AppHost.serve(8088, _files, new CopyOnWriteArrayList<>());
	}

	@After
	public void tearDown()
	{
		_web.stop(0);
		_rdc.stop();
	}

	@Test
	public void customerLogoAndBackgroundAreShown() throws Exception
	{
		// The colour is given as RGB; the pixel read back carries an opaque 0xFF alpha, which is
		// why the check below compares against 0xFF1E88E5.
		_files.put("/brand/logo.png", png(200, 100, 0x1E88E5, 0x1E88E5));
		// Halves that differ let isHalfWhiteHalfBlack tell the served background from the bundled
		// one.
		_files.put("/brand/background.png", png(320, 200, 0xFFFFFF, 0x000000));
		Unit.register(ROOM);
		Activity main = AppHost.startMain();
		ImageView logo = (ImageView) main.findViewById(R.id.v4_timestatus_image_logo);
		View background = main.findViewById(R.id.v4_main_layout_events);
		assertTrue("logo shown", AppHost.waitFor(() -> logo.getVisibility() == View.VISIBLE && logo.getDrawable() instanceof BitmapDrawable, 20000));
		// The logo has one colour throughout, so pixel (10,10) holds that colour at any scaling.
		assertEquals(0xFF1E88E5, ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(10, 10));

		assertTrue("background shown", AppHost.waitFor(() -> isHalfWhiteHalfBlack(background), 20000));
	}

	@Test
	public void missingImagesLeaveNoLogoAndTheBundledBackground() throws Exception
	{
		Unit.register(ROOM);
		Activity main = AppHost.startMain();
		String logoError = main.getString(R.string.text_logoloader_error);
		String backgroundError = main.getString(R.string.text_backgroundloader_error);
		assertTrue("errors shown", AppHost.waitFor(() -> ShadowToast.showedToast(logoError) && ShadowToast.showedToast(backgroundError), 20000));
		assertEquals(View.GONE, main.findViewById(R.id.v4_timestatus_image_logo).getVisibility());
		View background = main.findViewById(R.id.v4_main_layout_events);
		// Decodes the bundled drawable the same way, giving the pixel the fallback background must
		// have at (0,0).
		int bundled = BitmapFactory.decodeResource(main.getResources(), R.drawable.bg_gray_land).getPixel(0, 0);
		assertTrue("bundled background", AppHost.waitFor(() -> background.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) background.getBackground()).getBitmap().getPixel(0, 0) == bundled, 5000));
	}

	private static boolean isHalfWhiteHalfBlack(View view)
	{
		if (!(view.getBackground() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap bitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
		int y = bitmap.getHeight() / 2;
		// Samples the middle row at a quarter and at three quarters of the width, each well inside
		// one half; for a 320x200 bitmap that is x 80 and x 240 at y 100.
		return bitmap.getPixel(bitmap.getWidth() / 4, y) == Color.WHITE && bitmap.getPixel(bitmap.getWidth() * 3 / 4, y) == Color.BLACK;
	}

	/** A PNG whose left half has one colour and right half another. */
	private static byte[] png(int width, int height, int left, int right) throws Exception
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// With width 200, columns 0 to 99 take the left colour and 100 to 199 the right.
				image.setRGB(x, y, x < width / 2 ? left : right);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
