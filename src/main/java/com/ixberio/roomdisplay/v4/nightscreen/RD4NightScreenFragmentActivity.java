/*
 * Night-screen activity for this app: it sets the normal font, then defers to the base onCreate,
 * and getIntent builds an intent for RD4MainV4Activity.
 */
package com.ixberio.roomdisplay.v4.nightscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import com.ixberio.roomdisplay.v4.library.nightscreen.NightScreenFragmentActivity;
import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;

public class RD4NightScreenFragmentActivity extends NightScreenFragmentActivity
{
    public void onCreate(Bundle savedInstanceState) 
    {    	
    	// Only the normal key is set here, mapped to the light weight, and it is set before
    	// super.onCreate, as in RD4MainV4Activity.
    	super.setFont("normal", Typeface.createFromAsset(getAssets(), "fonts/SignikaNegative-Light.ttf"));
    	
        super.onCreate(savedInstanceState);
    }
    
	@Override
	protected Intent getIntent(Context context) 
	{
		return new Intent(context, RD4MainV4Activity.class);
	}
}
