package com.ixberio.roomdisplay.v4;

import android.app.Activity;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as Android does (README: "Start the app"): the application from the manifest,
 * then the launcher activity and whatever it leads to; saves the screen to
 * target/screen.png and prints its texts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Activity screen = AppHost.start(new Intent(AppHost.context(), RD4MainV4Activity.class));
		AppHost.run(2000);
		for (Activity next = AppHost.next(screen); next != null; next = AppHost.next(screen)) {
			screen = next;
			AppHost.run(2000);
		}
		File picture = new File("target/screen.png");
		AppHost.savePicture(screen, picture);
		System.out.println("Screen: " + screen.getClass().getName() + " (picture: " + picture.getPath() + ")");
		for (String text : AppHost.texts(screen)) {
			System.out.println("  " + text);
		}
	}
}
