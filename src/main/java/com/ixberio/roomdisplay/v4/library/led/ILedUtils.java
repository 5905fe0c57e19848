/*
 * Common contract the device-specific LED classes implement for setup, probing, coloring.
 */
package com.ixberio.roomdisplay.v4.library.led;

public interface ILedUtils {
    void init();
    boolean hasLed();
    void turnOff();
    void setColor(int color);
}
