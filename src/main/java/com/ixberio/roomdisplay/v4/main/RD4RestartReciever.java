/*
 * Gives the base restart receiver an intent that launches RD4MainV4Activity.
 */
package com.ixberio.roomdisplay.v4.main;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.main.RestartReciever;

public class RD4RestartReciever extends RestartReciever 
{
	protected Intent getIntent(Context context)
	{
		return new Intent(context, RD4MainV4Activity.class);
	}
}
