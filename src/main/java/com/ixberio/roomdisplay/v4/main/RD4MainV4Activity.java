/*
 * Configures the shared main-screen activity for this app. Before the base onCreate runs, it turns
 * debug off, disables strict mode, drops the title bar, keeps the screen on in full screen and
 * registers three weights of one font. The overridden hooks supply the layout, the menu fragment
 * and the classes for the night screen, relaunch, setup and device admin.
 */
package com.ixberio.roomdisplay.v4.main;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;

import com.ixberio.roomdisplay.v4.R;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.menu.MenuFragment;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.menu.RD4MenuFragment;
import com.ixberio.roomdisplay.v4.nightscreen.RD4NightScreenFragmentActivity;
import com.ixberio.roomdisplay.v4.security.RD4ScreenDeviceAdminReceiver;
import com.ixberio.roomdisplay.v4.setup.RD4Setup2Activity;

public class RD4MainV4Activity extends MainV4Activity 
{
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
    {
    	super.setDebugFlag(false);

    	SystemUtils.disableStrictMode();

		// This runs before super.onCreate because Android requires window features to be requested
		// before any content view is set.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	ScreenUtils.keepScreenOn(this);  
    	ScreenUtils.setFullScreen(this, false);
    	
    	// All three faces are registered before super.onCreate, so they are in place when the base
    	// setup runs.
    	super.setFont("normal",	Typeface.createFromAsset(getAssets(), "fonts/SignikaNegative-Regular.ttf"));
    	super.setFont("light", Typeface.createFromAsset(getAssets(), "fonts/SignikaNegative-Light.ttf"));
    	super.setFont("bold",	Typeface.createFromAsset(getAssets(), "fonts/SignikaNegative-Bold.ttf"));
    	
        super.onCreate(savedInstanceState);      


    }
    
	protected void setThisContentView()
	{
		setContentView(R.layout.v4_main_activity);
	}
	
	protected MenuFragment loadMenuFragment() 
	{
		return new RD4MenuFragment();
	}
	
	@Override
	protected Intent getNightScreen()
	{	
		return new Intent().setClass(getApplicationContext(), RD4NightScreenFragmentActivity.class);
	}
	
	/**
	 * This is an overload taking a Context, not Activity.getIntent(): it builds a fresh intent
	 * aimed at this activity.
	 */
	@Override
	protected Intent getIntent(Context context)
	{
		return new Intent(context, RD4MainV4Activity.class);
	}

	@Override
	protected Intent getSetupIntent(Context context)
	{
		return new Intent(context, RD4Setup2Activity.class);
	}	
	
    @Override
    public ComponentName getDeviceAdminComponent() 
    {
    	return new ComponentName(this, RD4ScreenDeviceAdminReceiver.class);
    }    
}
