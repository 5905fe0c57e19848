/*
 * Checks that the launcher activity finds its three font styles as real, non-default typefaces. It
 * then inflates every layout id in R.layout under that activity, each into its own FrameLayout,
 * and fails with the layout's name if one inflates to nothing. Last, it drives the activity on to
 * resumed.
 */
package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest
{
	/**
	 * The launcher loads the three fonts from the assets, and every layout inflates in it (the host
	 * its custom views and fragments expect), then its fragments come up with it.
	 */
	@Test
	public void fontsLoadAndEveryLayoutInflates() throws Exception
	{
		// Only create() runs here, so fonts and layouts are checked before start and resume.
		ActivityController<RD4MainV4Activity> controller = Robolectric.buildActivity(RD4MainV4Activity.class).create();
		RD4MainV4Activity host = controller.get();
		for (String style : new String[] {"normal", "light", "bold"}) {
			assertNotNull(style, host.getFont(style));
			assertNotEquals(style, Typeface.DEFAULT, host.getFont(style));
		}
		LinearLayout screen = new LinearLayout(host);
		host.setContentView(screen);
		// R.layout holds one static int field per layout, so getInt(null) reads each id without an
		// instance.
		for (Field layout : R.layout.class.getFields()) {
			FrameLayout parent = new FrameLayout(host);
			screen.addView(parent);
			// With attachToRoot set to true, the inflated root becomes the parent's child, which
			// is what the child count checks.
			host.getLayoutInflater().inflate(layout.getInt(null), parent, true);
			assertTrue(layout.getName(), parent.getChildCount() > 0);
		}
		controller.start().postCreate(null).resume();
	}
}
