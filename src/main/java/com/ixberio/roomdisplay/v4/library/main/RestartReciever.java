/*
 * On any broadcast, relaunches the main activity as the only entry in a new task, hidden from
 * recents.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = getIntent(context);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    /**
     * Subclasses override this to restart a different activity.
     */
    protected Intent getIntent(Context context) {
        return (new Intent(context, MainV4Activity.class));
    }
}
