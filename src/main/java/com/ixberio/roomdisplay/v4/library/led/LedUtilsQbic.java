/*
 * Sets the LEDs by writing brightness values into sysfs files. setFrontLedColor targets the power,
 * status and nfc LED entries as red, green and blue. setLedBarsColor targets the red, green and
 * blue entries. Both clamp each channel to 0–255 and pass it to write2SysFile. setColor and
 * turnOff call both setters with the same triple, so the front LED and the bars match. All writes
 * happen synchronously on the caller's thread.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class LedUtilsQbic implements ILedUtils {

    /**
     * Set true by the constructor. setColor and turnOff do not check it.
     */
    private boolean _hasLed;
    private Context _context;

    public LedUtilsQbic(Context context){
        _context = context;
        _hasLed = true;
    }

    /**
     * The match is case-sensitive.
     */
    public static boolean isCurrentModel(){
        return Build.BRAND.equals("qbic") && Build.MANUFACTURER.equals("qbic") && Build.DEVICE.equals("blackwidow") && Build.MODEL.equals("TD-1050");
    }

    @Override
    public void init() {

    }

    public void setFrontLedColor(int red, int green, int blue)
    {
        File control_red = new File("/sys/class/leds/power/brightness");
        File control_green = new File("/sys/class/leds/status/brightness");
        File control_blue = new File("/sys/class/leds/nfc/brightness");

        // Clamping example: 300 becomes 255 and -5 becomes 0, so each file receives a value in
        // 0–255.
        if(red < 0)
        {
            red = 0;
        }
        else if(red > 255)
        {
            red = 255;
        }

        if(green < 0)
        {
            green = 0;
        }
        else if(green > 255)
        {
            green = 255;
        }

        if(blue < 0)
        {
            blue = 0;
        }
        else if(blue > 255)
        {
            blue = 255;
        }

        // Each channel is a separate file write, in red, green, blue order.
        write2SysFile(control_red, String.valueOf(red));
        write2SysFile(control_green, String.valueOf(green));
        write2SysFile(control_blue, String.valueOf(blue));
    }


    public void setLedBarsColor(int red, int green, int blue)
    {
        File control_red = new File("/sys/class/leds/red/brightness");
        File control_green = new File("/sys/class/leds/green/brightness");
        File control_blue = new File("/sys/class/leds/blue/brightness");

        if(red < 0)
        {
            red = 0;
        }
        else if(red > 255)
        {
            red = 255;
        }

        if(green < 0)
        {
            green = 0;
        }
        else if(green > 255)
        {
            green = 255;
        }

        if(blue < 0)
        {
            blue = 0;
        }
        else if(blue > 255)
        {
            blue = 255;
        }

        write2SysFile(control_red, String.valueOf(red));
        write2SysFile(control_green, String.valueOf(green));
        write2SysFile(control_blue, String.valueOf(blue));
    }

    private void write2SysFile(File file, String value)
    {
        // A missing file is skipped without any log, so that channel is left unchanged while the
        // others are still written.
        if(file != null && file.exists() && value != null)
        {
            try {
                FileOutputStream f = new FileOutputStream(file);
                PrintWriter writer = new PrintWriter(f);
                // println writes the number followed by a line separator.
                writer.println(value);
                writer.flush();
                writer.close();
                f.close();
            } catch (IOException e) {
                Log.d("Qbic LED", "write error:" + e);
            }
        }
    }

    @Override
    public boolean hasLed() {
        return _hasLed;
    }

    @Override
    public void turnOff() {
        setFrontLedColor(0, 0, 0);
        setLedBarsColor(0, 0, 0);
    }

    @Override
    public void setColor(int color) {
        // Yellow is full red plus full green. Any other color changes nothing.
        if(color == Color.RED){
            setFrontLedColor(255, 0, 0);
            setLedBarsColor(255, 0, 0);
        }
        else if(color == Color.GREEN){
            setFrontLedColor(0, 255, 0);
            setLedBarsColor(0, 255, 0);
        }
        else if(color == Color.YELLOW){
            setFrontLedColor(255, 255, 0);
            setLedBarsColor(255, 255, 0);
        }
    }
}
