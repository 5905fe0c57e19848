/*
 * Plugs this app's settings screen into the shared menu by returning a new RD4MenuSettingsFragment
 * from the base class's factory hook.
 */
package com.ixberio.roomdisplay.v4.menu;

import com.ixberio.roomdisplay.v4.library.menu.MenuFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;
import com.ixberio.roomdisplay.v4.menu.settings.RD4MenuSettingsFragment;

public class RD4MenuFragment extends MenuFragment
{
	protected MenuSettingsFragment getMenuSettingsFragment()
	{
		return new RD4MenuSettingsFragment();
	}
}
