/*
 * Controls the LED by broadcasting an intent whose extras carry the switch, mode, brightness and
 * rate. Whatever receives the broadcast lies outside this class. _hasLed stays false until init is
 * called, and setColor does nothing before that.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

public class LedUtilsRoomSyncPlus implements ILedUtils {

    private Context _context;
    private boolean _hasLed;

    public LedUtilsRoomSyncPlus(Context context){
        _hasLed = false;
        _context = context;
    }

    @Override
    public void init() {
        _hasLed = true;
    }

    public static boolean isCurrentModel(){
        // All four Build fields are lowercased first, so the match ignores case. Either of the two
        // model names is accepted.
        String brand = Build.BRAND.toLowerCase();
        String manufactur = Build.MANUFACTURER.toLowerCase();
        String device = Build.DEVICE.toLowerCase();
        String model = Build.MODEL.toLowerCase();

        return (brand.equals("android") && manufactur.equals("rockchip") && device.equals("rk3288")
                    && (model.equals("roomsyncplus") || model.equals("pospad")));
    }

    @Override
    public boolean hasLed() {
        return _hasLed;
    }

    @Override
    public void turnOff() {
        // Sends the off broadcast even before init, since it does not check _hasLed.
        setLedInfo(false, 5, 1, 1);
    }

    @Override
    public void setColor(int color) {
        if(_hasLed){
            int ledmode = 0;
            int bright = 255;
            int rate = 1;
            // Red, green and yellow map to modes 0, 1 and 4. Any other color keeps mode 0, the
            // same as red.
            if(color == Color.RED){
                ledmode = 0;
            }
            else if(color == Color.GREEN){
                ledmode = 1;
            }
            else if(color == Color.YELLOW){
                ledmode = 4;
            }

            setLedInfo(true, ledmode, bright, rate);
        }
    }

    public void setLedInfo(boolean ledswitch, int ledmode, int bright, int rate)
    {
        Intent intent = new Intent("android.noovo.led");
        intent.putExtra("switch",ledswitch);
        intent.putExtra("mode",ledmode);
        intent.putExtra("bright",bright);
        intent.putExtra("rate",rate);
        _context.sendBroadcast(intent);
    }
}
