/*
 * Drives the LED bars by running echo commands through a root shell. setLedBarsColor builds one
 * shell line that writes brightness 15 or 0 to the red, green and blue entries under leds-bar.
 * writeFileRoot then submits that line to the RootTools shell on a new thread. setColor passes the
 * color unchanged. turnOff passes black with forceTurnOff set, so the all-zero line is chosen.
 * _hasLed is set true and no method here checks it.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.graphics.Color;
import android.os.Build;
import android.os.Looper;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

public class LedUtilsSignBoardIO implements ILedUtils {

    private static final String TAG = "LedUtilsSignBoardIO";
    private boolean _hasLed;

    public LedUtilsSignBoardIO(){
        _hasLed = true;
    }

    public static boolean isCurrentModel(){
        return Build.BRAND.equals("XDS-1078") && Build.MANUFACTURER.equals("iadea") && Build.DEVICE.equals("XDS-1078") && Build.MODEL.equals("XDS-1078");
    }

    @Override
    public void init() {

    }

    /**
     * Branches are checked in order, so forceTurnOff matters only when the color is not red, green
     * or yellow. For any other color without the flag, no branch sets content, and writeFileRoot
     * still runs with the initial value.
     */
    private void setLedBarsColor(int color, boolean forceTurnOff){
        String content = "";
        if(color == Color.RED){
            // With && chaining, each echo runs only if the previous one succeeded, so a failed red
            // write skips green and blue. Yellow is red plus green at 15.
            content = "echo 15 >> /sys/devices/platform/leds-bar/leds/red/brightness && " +
                    "echo 0 >> /sys/devices/platform/leds-bar/leds/green/brightness && " +
                    "echo 0 >> /sys/devices/platform/leds-bar/leds/blue/brightness";
        }
        else if(color == Color.GREEN){
            content = "echo 0 >> /sys/devices/platform/leds-bar/leds/red/brightness && " +
                    "echo 15 >> /sys/devices/platform/leds-bar/leds/green/brightness && " +
                    "echo 0 >> /sys/devices/platform/leds-bar/leds/blue/brightness";
        }
        else if(color == Color.YELLOW){
            content = "echo 15 >> /sys/devices/platform/leds-bar/leds/red/brightness && " +
                    "echo 15 >> /sys/devices/platform/leds-bar/leds/green/brightness && " +
                    "echo 0 >> /sys/devices/platform/leds-bar/leds/blue/brightness";
        }
        else if(forceTurnOff){
            content = "echo 0 >> /sys/devices/platform/leds-bar/leds/red/brightness && " +
                    "echo 0 >> /sys/devices/platform/leds-bar/leds/green/brightness && " +
                    "echo 0 >> /sys/devices/platform/leds-bar/leds/blue/brightness";
        }

        writeFileRoot(content);
    }

    private void writeFileRoot(String cmd){
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // The line is wrapped as command id 0. getShell(true) asks RootTools for a root
                // shell and queues the command there. Failures are logged rather than thrown to
                // the caller.
                Command command = new CommandCapture(0, cmd);
                try {
                    RootTools.getShell(true).add(command);
                } catch (Exception err) {
                    InformationHandler.logException(null, TAG, "writeFileRoot", err);
                }
            }
        });
        // Catches throwables that escape run's own catch, such as Errors, and logs them under the
        // same tag.
        trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                InformationHandler.logException(null, TAG, "writeFileRoot", ex);
            }
        });
        trd.start();
    }

    @Override
    public boolean hasLed() {
        return _hasLed;
    }


    @Override
    public void turnOff() {
        setLedBarsColor(Color.BLACK, true);
    }

    @Override
    public void setColor(int color) {
        setLedBarsColor(color, false);
    }
}
