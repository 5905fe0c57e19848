/*
 * Drives a display LED through a local TCP service. setColor maps the three supported Color
 * constants to hex strings, and extractColor turns each string into three bytes. createCommand
 * wraps those bytes in a framed message with an XOR checksum. sendColor and sendTurnOff each start
 * a new thread that opens a socket to localhost port 5000, writes one frame, records the resulting
 * state in _isOff and _currentColors, and closes the socket. Errors are logged through
 * InformationHandler and never reach the caller.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;

import java.io.OutputStream;
import java.net.Socket;

public class LedUtilsPhilips implements ILedUtils {

    private static final String TAG = "LedUtilsPhilips";

    /**
     * Set true by the constructor and never changed here, so every turnOff and setColor call goes
     * through.
     */
    private boolean _hasLed;
    /**
     * _isOff and _currentColors are updated by the sender threads after a successful write. After
     * a failed write they keep their previous values.
     */
    private boolean _isOff;
    private byte[] _currentColors;

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };

    public LedUtilsPhilips(){
        _hasLed = true;
        _isOff = true;
    }

    public static boolean isCurrentModel(){

        // Exact, case-sensitive match on all four Build fields.
        return Build.BRAND.equals("Philips") && Build.MANUFACTURER.equals("TPV") && Build.DEVICE.equals("rpa184") && Build.MODEL.equals("10BDL3051T");
    }

    @Override
    public void init() {

    }

    @Override
    public boolean hasLed() {
        return _hasLed;
    }

    @Override
    public void turnOff() {
        if(_hasLed) {
            _isOff = true;
            sendTurnOff();
        }
    }

    @Override
    public void setColor(int color) {
        if(_hasLed) {
            // The cases are Color constants. Any other color, including BLACK, sends nothing.
            switch (color) {
                case Color.RED:
                    sendColor("#FF0000");
                    break;
                case Color.YELLOW:
                    sendColor("#FFCC00");
                    break;
                case Color.GREEN:
                    sendColor("#00FF00");
                    break;
            }
        }
    }

    /**
     * Parses "#RRGGBB" into three bytes. For "#FFCC00" the substrings FF, CC and 00 give 255, 204
     * and 0, stored as bytes -1, -52 and 0 with the same bit patterns. Strings shorter than seven
     * characters, or ones StringUtils.isEmpty reports as empty, give all zeros.
     */
    private byte[] extractColor(String color){
        byte[] result = new byte[] { 0, 0, 0};

        if(!StringUtils.isEmpty(color)){
            if(color.length() >= 7){
                try {
                    result[0] = (byte) Integer.parseInt(color.substring(1, 3), 16);
                    result[1] = (byte) Integer.parseInt(color.substring(3, 5), 16);
                    result[2] = (byte) Integer.parseInt(color.substring(5, 7), 16);
                }
                catch (Throwable ex){
                    InformationHandler.logException(null, TAG, "extractColor", ex);

                    // Clears channels parsed before the failure. For "#FFZZ00" the first byte
                    // already holds -1 when ZZ throws, and this resets it, so a partial color is
                    // never returned.
                    for(int i = 0; i < result.length; i++){
                        result[i] = 0;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The color string is captured by the new thread, and the caller returns as soon as the thread
     * starts.
     */
    private void sendColor(String color){
        try {
            Thread trd = new Thread(new Runnable() {

                @Override
                public void run() {
                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                    OutputStream out = null;
                    Socket socket = null;

                    try {
                        socket = new Socket("localhost", 5000);
                        out = socket.getOutputStream();
                        // A non-empty color sends an on frame whose first parameter is 1. An empty
                        // one sends the same all-zero frame as sendTurnOff.
                        if(!StringUtils.isEmpty(color)) {
                            byte[] colors = extractColor(color);
                            // For "#FF0000" the parameters 1, -1, 0, 0 give size 9 and the bytes
                            // 9, 1, 0, 0xF3, 1, -1, 0, 0, followed by the checksum.
                            byte[] out_byte = createCommand((byte) 0xF3, (byte) 0x1, colors[0], colors[1], colors[2]);
                            out.write(out_byte);

                            _isOff = false;
                            _currentColors = colors;
                        }
                        else{
                            byte[] out_byte = createCommand((byte) 0xF3, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0);
                            out.write(out_byte);

                            _isOff = true;
                            _currentColors = null;
                        }
                        Log.i(TAG, "Writing to socket!");
                    } catch (Exception ex) {
                        InformationHandler.logException(null, TAG, "run", ex);
                    }
                    finally {

                        // The stream is closed before the socket. Each close runs only if its open
                        // succeeded.
                        try {
                            if (out != null) {out.close();}
                            if (socket != null) {socket.close();}
                        } catch (Throwable ex) {
                            InformationHandler.logException(null, TAG, "run", ex);
                        }
                    }
                }
            });

            trd.start();
        }
        catch (Throwable ex){
            InformationHandler.logException(null, TAG, "sendColor", ex);
        }
    }

    /**
     * Size is args.length plus four header bytes plus the checksum, so the four parameters used
     * here give a 9-byte array. The size is held in a byte, so more than 122 parameters would turn
     * it negative and the allocation would throw.
     */
    private byte[] createCommand(byte command, byte... args) {
        // Message structure
        // 1 byte - message size (including checksum)
        // 1 byte - message type
        // 1 byte - group
        // 1 byte - command
        // n bytes - command parameters
        // 1 byte - checksum (XOR of all bytes)

        byte msgSize = (byte) (args.length + 5);
        byte msgType = 1;
        byte CSAID = 0;

        byte[] data = new byte[msgSize];
        data[0] = msgSize;
        data[1] = msgType;
        data[2] = CSAID;
        data[3] = command;
        System.arraycopy(args, 0, data, 4, args.length);

        byte check_sum = 0;
        // The checksum slot is still zero during the loop, so the XOR covers exactly the header
        // and parameters. For the off frame 9, 1, 0, 0xF3, 0, 0, 0, 0: 9 XOR 1 is 8, XOR 0xF3
        // gives 0xFB, and the zeros leave that unchanged.
        for (byte b : data) {
            check_sum = (byte) (check_sum ^ b);
        }
        data[data.length - 1] = check_sum;
        return data;
    }

    /**
     * Uses the same socket path as sendColor, always with the all-zero frame. turnOff has already
     * set _isOff before this thread starts.
     */
    private void sendTurnOff(){
        try {
            Thread trd = new Thread(new Runnable() {

                @Override
                public void run() {
                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                    OutputStream out = null;
                    Socket socket = null;

                    try {
                        socket = new Socket("localhost", 5000);
                        out = socket.getOutputStream();
                        byte[] out_byte = createCommand( (byte)0xF3, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0);

                        out.write(out_byte);

                        _isOff = true;
                        _currentColors = null;
                        Log.i(TAG, "Writing to socket!");
                    } catch (Exception ex) {
                        InformationHandler.logException(null, TAG, "run", ex);
                    }
                    finally {
                        try {
                            if (out != null) {out.close();}
                            if (socket != null) {socket.close();}
                        } catch (Throwable ex) {
                            InformationHandler.logException(null, TAG, "run", ex);
                        }
                    }
                }
            });

            trd.start();
        }
        catch (Throwable ex){
            InformationHandler.logException(null, TAG, "sendTurnOff", ex);
        }
    }
}
