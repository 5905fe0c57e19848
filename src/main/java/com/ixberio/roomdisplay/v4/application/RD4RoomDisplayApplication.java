/*
 * Subclass of the shared application that changes only the crash-relaunch target: getIntent
 * returns RD4MainV4Activity instead of MainV4Activity.
 */
package com.ixberio.roomdisplay.v4.application;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.application.RoomDisplayApplication;
import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;

public class RD4RoomDisplayApplication extends RoomDisplayApplication
{
    @Override
    protected Intent getIntent(Context context)
    {
        return new Intent(context, RD4MainV4Activity.class);
    }
}
