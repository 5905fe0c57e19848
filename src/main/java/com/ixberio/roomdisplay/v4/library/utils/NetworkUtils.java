/*
 * Reads the device's network state and Wi-Fi hardware through Android system services and sysfs
 * files. getConnectivityStatus maps the active network to one of four local type codes. The
 * string, boolean and Wi-Fi-or-disconnected helpers all build on that code. The Wi-Fi helpers turn
 * the adapter on or off or ask it to reconnect, logging failures instead of throwing. getMAC tries
 * several sources in turn, falling back to the 02:00:00:00:00:00 placeholder.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * Local codes that getConnectivityStatus maps from the ConnectivityManager types; they are not
     * the ConnectivityManager values themselves.
     */
    public static final int TYPE_WIFI = 1;

    public static final int TYPE_MOBILE = 2;

    public static final int TYPE_NOT_CONNECTED = 0;

    public static final int TYPE_ETHERNET = 3;


    public static int getConnectivityStatus(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which falls through to
        // TYPE_NOT_CONNECTED.
        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
                return TYPE_ETHERNET;
        }
        // Also returned for any other active network type, such as Bluetooth tethering, so such a
        // network counts as not connected.
        return TYPE_NOT_CONNECTED;
    }

    public static String getConnectivityStatusString(Context context) {
        int conn = NetworkUtils.getConnectivityStatus(context);

        String status = null;

        // getConnectivityStatus returns only these four codes, so status is always set here and is
        // never returned as null.
        if (conn == NetworkUtils.TYPE_WIFI) {
            status = "Wifi enabled";

        } else if (conn == NetworkUtils.TYPE_MOBILE) {
            status = "Mobile data enabled";

        } else if (conn == NetworkUtils.TYPE_ETHERNET) {
            status = "Ethernet data enabled";
        } else if (conn == NetworkUtils.TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }

        return status;
    }

    /**
     * True for Wi-Fi, mobile and ethernet. False otherwise, including the other types that
     * getConnectivityStatus reports as not connected.
     */
    public static boolean getConnectivityStatusBool(Context context) {
        int conn = NetworkUtils.getConnectivityStatus(context);

        boolean status = false;

        if (conn == NetworkUtils.TYPE_WIFI) {
            status = true;

        } else if (conn == NetworkUtils.TYPE_MOBILE) {
            status = true;

        } else if (conn == NetworkUtils.TYPE_ETHERNET) {
            status = true;
        } else if (conn == NetworkUtils.TYPE_NOT_CONNECTED) {
            status = false;
        }

        return status;
    }

    /**
     * Used by startWifi: Wi-Fi is switched on only when there is no recognised connection or Wi-Fi
     * is already the active type. It is skipped while mobile or ethernet is active.
     */
    public static boolean isWifiOrDisconnected(Context context) {
        final int connectionTypeId = NetworkUtils.getConnectivityStatus(context);

        return connectionTypeId == NetworkUtils.TYPE_NOT_CONNECTED || connectionTypeId == NetworkUtils.TYPE_WIFI;
    }

    // Activate the Wifi
    public static void activateWifi(Activity main) {
        try {
            WifiManager mainWifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The boolean result of setWifiEnabled is ignored. Only thrown errors are logged.
            mainWifi.setWifiEnabled(true);

        } catch (Throwable ex) {
            InformationHandler.logException(main, TAG, "activateWifi", ex);

        }
    }

    // Deactivate the Wifi
    public static void deactivateWifi(Activity main) {
        try {
            WifiManager mainWifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mainWifi.setWifiEnabled(false);

        } catch (Throwable ex) {
            InformationHandler.logException(main, TAG, "deactivateWifi", ex);

        }
    }

    /**
     * Start the wifi adapter if we are connected over wifi or not connected at all.
     * @param activity
     */
    public static void startWifi(Activity activity) {
        try {
            if (NetworkUtils.isWifiOrDisconnected(activity)) {
                NetworkUtils.activateWifi(activity);

            }
        } catch (Exception ex) {
            InformationHandler.logException(activity, TAG, "startWifi", ex);

        }
    }

    public static void reconnectWifi(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // reconnect acts only when disconnected, while reassociate reconnects even when
            // already connected, so together they cover both states.
            wifi.reconnect();
            wifi.reassociate();

        } catch (Throwable ex) {
            InformationHandler.logException(context, TAG, "reconnectWifi", ex);

        }

    }

    /**
     * Never returns null or an empty string. When no source gives a real address, the placeholder
     * is returned.
     */
    public static String getMAC(Context context) {

        // First check if Android has devices we can use.
        String mac = null;

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            mac = wInfo.getMacAddress();

        } catch (Throwable ex) {
            InformationHandler.logException(context, TAG, "getMAC", ex);

        }

        // Fallback order: WifiManager, the wlan0 sysfs file, the wlan0 network interface, the eth0
        // sysfs file, then the eth0 interface. Each step runs only while the result so far is
        // empty or equals the placeholder.
        if (StringUtils.isEmpty(mac)  || isMacFake(mac)) {
            mac = getCorrectWifiMac();
        }

        if (StringUtils.isEmpty(mac)  || isMacFake(mac)) {
            mac = getMACAddress("wlan0");
        }

        if (StringUtils.isEmpty(mac)  || isMacFake(mac)) {
            mac = getEthernetMacAddress();

        }

        if (StringUtils.isEmpty(mac) || isMacFake(mac)) {
            mac = getMACAddress("eth0");

        }

        // If there is still no MAC address. set a fake MAC adress:
        if (StringUtils.isEmpty(mac)  || isMacFake(mac)) {
            mac = "02:00:00:00:00:00";
        }

        return mac;

    }

    /**
     * Check if the supplied MAC is the placeholder MAC "02:00:00:00:00:00".
     *
     * @param mac MAC to check.
     * @return Whether the MAC is a fake
     */
    private static boolean isMacFake(String mac) {
        // An exact, case-sensitive comparison. The sysfs and interface readers upper-case their
        // output, so a placeholder from them still matches.
        return mac != null && mac.equals("02:00:00:00:00:00");
    }

    private static String getCorrectWifiMac() {
        String mac = null;

        File wlanAddressFile = new File("/sys/class/net/wlan0/address");

        // A missing file only writes an error log entry and returns null, so getMAC moves on to
        // the next source.
        if (wlanAddressFile.exists() && wlanAddressFile.isFile()) {
            try {
                // Keeps the first 17 characters, which is six two-digit hex groups and five
                // colons. For example, "aa:bb:cc:dd:ee:ff" followed by a newline becomes
                // "AA:BB:CC:DD:EE:FF", with the newline dropped.
                mac = FileUtils.loadFileAsString("/sys/class/net/wlan0/address").toUpperCase().substring(0, 17);

            } catch (IOException e) {
                InformationHandler.logException(null, TAG, "getCorrectWifiMac", e);

            }
        } else {
            Log.e(TAG, "Wifi Mac file could not be read.");
        }

        return mac;
    }
    
    /**
     * There is no existence check here. A missing eth0 file throws an IOException, which is
     * logged, and null is returned.
     */
    public static String getEthernetMacAddress() {
        String mac = null;

        try {


            mac = FileUtils.loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);


        } catch (IOException e) {
            InformationHandler.logException(null, TAG, "getEthernetMacAddress", e);

        }

        return mac;
    }

    public static String getMACAddress(final String interfaceName) {
        try {
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (final NetworkInterface intf : interfaces) {
                // With a null name the first interface in the list is used.
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                final byte[] mac = intf.getHardwareAddress();
                // An interface with no hardware address ends the search with an empty string;
                // later interfaces are not checked.
                if (mac==null) {
                    return "";
                }

                final StringBuilder buf = new StringBuilder();
                for (int idx=0; idx<mac.length; idx++) {
                    // Each byte becomes two upper-case hex digits followed by a colon. %X prints a
                    // negative byte as its unsigned value, so -1 gives "FF:".
                    buf.append(String.format("%02X:", mac[idx]));
                }
                // Removes the trailing colon left by the loop.
                if (buf.length()>0) {
                    buf.deleteCharAt(buf.length()-1);
                }
                return buf.toString().toUpperCase();
            }
        } catch (final Exception ex) {
            InformationHandler.logException(null, TAG, "getMacAddress", ex);
        }
        // Also returned when no interface has the requested name.
        return "";
    }

}
