/*
 * Boot receiver variant that overrides getIntent to launch RD4MainV4Activity; the check of the
 * startup setting is inherited unchanged.
 */
package com.ixberio.roomdisplay.v4.boot;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.boot.BootUpReceiver;
import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;

public class RD4BootUpReceiver extends BootUpReceiver
{
    @Override
    protected Intent getIntent(Context context)
    {
        return new Intent(context, RD4MainV4Activity.class);
    }
}
