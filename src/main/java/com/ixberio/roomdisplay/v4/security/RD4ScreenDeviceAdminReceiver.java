/*
 * Concrete device-admin receiver for this app; all of its behaviour comes from
 * ScreenDeviceAdminReceiver.
 */
package com.ixberio.roomdisplay.v4.security;

import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdminReceiver;

public class RD4ScreenDeviceAdminReceiver extends ScreenDeviceAdminReceiver{}
