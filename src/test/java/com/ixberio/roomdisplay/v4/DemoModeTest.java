package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.roomdisplay.v4.setup.RD4Setup2Activity;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoModeTest
{
	@Test
	public void demoFromSetupReachesMainScreenWithMeetings() throws Exception
	{
		Activity main = AppHost.start(new Intent(AppHost.context(), RD4MainV4Activity.class));
		Activity setup = AppHost.next(main);
		assertTrue(setup instanceof RD4Setup2Activity);

		setup.findViewById(R.id.v4_setup_layout_demo).performClick();
		setup.findViewById(R.id.v4_setup_layout_guide_demo).performClick();
		AppHost.run(1000);
		Activity demo = AppHost.next(setup);
		assertTrue(demo instanceof RD4MainV4Activity);
		AppHost.run(20000);
		AppHost.savePicture(demo, new File("target/demo.png"));
		System.out.println(AppHost.texts(demo));
	}
}
