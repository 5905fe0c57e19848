package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

/**
 * Samples the battery on each clock tick. On the main screen it also watches external power: once
 * the power was lost and has come back, rebootFromPowerDrop answers true a single time.
 */
public class PowerUtil {
    private static final String TAG = "PowerUtil";

    private Context _context;
    private String _batteryInfo = "";
    private Boolean _wasPlugged;
    private boolean _powerDropped = false;
    private boolean _reboot = false;

    public PowerUtil(Context context) {
        _context = context.getApplicationContext();
    }

    public void setBatteryInfo(boolean fromMain) {
        try {
            // The battery broadcast is sticky, so this reads its last value without a receiver.
            Intent battery = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return;
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                _batteryInfo = (level * 100 / scale) + "%";
            }
            boolean plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            if (fromMain) {
                if (Boolean.TRUE.equals(_wasPlugged) && !plugged) {
                    _powerDropped = true;
                } else if (plugged && _powerDropped) {
                    _powerDropped = false;
                    _reboot = true;
                }
                _wasPlugged = plugged;
            }
        } catch (Throwable ex) {
            InformationHandler.logException(null, TAG, "setBatteryInfo", ex);
        }
    }

    /**
     * The last battery level, such as "85%"; empty before the first sample.
     */
    public String getBatteryInfo() {
        return _batteryInfo;
    }

    /**
     * True once after external power came back from a drop; the flag is then cleared.
     */
    public boolean rebootFromPowerDrop() {
        boolean reboot = _reboot;
        _reboot = false;
        return reboot;
    }
}
