package com.ixberio.roomdisplay.v4;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.roomdisplay.v4.setup.RD4Setup2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest
{
	@Test
	public void unregisteredUnitOpensSetup()
	{
		RD4MainV4Activity main = Robolectric.buildActivity(RD4MainV4Activity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(RD4Setup2Activity.class.getName(), next.getComponent().getClassName());
	}
}
