/*
 * Makes the shared settings menu use this app's kiosk-mode fragment, which names this app's device
 * admin receiver.
 */
package com.ixberio.roomdisplay.v4.menu.settings;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;

public class RD4MenuSettingsFragment extends MenuSettingsFragment
{
	protected MenuKioskModeFragment getMenuKioskModeFragment() 
	{
		return new RD4MenuKioskModeFragment();
	}
}
