/*
 * Points the shared kiosk-mode settings fragment at this app's device admin receiver, building the
 * component from the base class's _main context.
 */
package com.ixberio.roomdisplay.v4.menu.settings;

import android.content.ComponentName;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomdisplay.v4.security.RD4ScreenDeviceAdminReceiver;

public class RD4MenuKioskModeFragment extends MenuKioskModeFragment 
{
	protected ComponentName getDeviceAdminComponent()
	{
		return new ComponentName(super._main, RD4ScreenDeviceAdminReceiver.class);
	}
}
