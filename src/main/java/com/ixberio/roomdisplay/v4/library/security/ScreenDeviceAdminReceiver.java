package com.ixberio.roomdisplay.v4.library.security;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin receiver kiosk mode is granted through. The policies it asks for come from its
 * manifest entry; ScreenDeviceAdmin uses them, so no callback is needed here.
 */
public class ScreenDeviceAdminReceiver extends DeviceAdminReceiver {
}
