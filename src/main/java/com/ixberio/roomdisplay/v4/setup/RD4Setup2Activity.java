/*
 * Plugs three typefaces from the app's assets into the shared setup screen and names the main
 * activity its getIntent hook should open.
 */
package com.ixberio.roomdisplay.v4.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import com.ixberio.roomdisplay.v4.library.setup.Setup2Activity;
import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;

/**
 * RD4 setup screen; supplies the fonts and restarts into RD4MainV4Activity once setup is done.
 */
public class RD4Setup2Activity extends Setup2Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.setFont("normal", Typeface.createFromAsset(getAssets(), "fonts/SignikaNegative-Regular.ttf"));
		super.setFont("light", Typeface.createFromAsset(getAssets(), "fonts/SignikaNegative-Light.ttf"));
		super.setFont("bold", Typeface.createFromAsset(getAssets(), "fonts/SignikaNegative-Bold.ttf"));

		// The setFont calls come first, so the base onCreate already finds all three fonts.
		super.onCreate(savedInstanceState);
	}

	/**
	 * A Context overload, separate from Activity.getIntent().
	 */
	@Override
	protected Intent getIntent(Context context)
	{
		return new Intent(context, RD4MainV4Activity.class);
	}
}
