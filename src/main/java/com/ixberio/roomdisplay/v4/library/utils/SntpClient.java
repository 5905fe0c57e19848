package com.ixberio.roomdisplay.v4.library.utils;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple NTP client (SNTP, RFC 4330) over UDP port 123. After a successful requestTime, the time
 * now is getNtpTime() + SystemClock.elapsedRealtime() - getNtpTimeReference().
 */
public class SntpClient {
    private static final String TAG = "SntpClient";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_LEAP_NOSYNC = 3;

    // Byte offsets of the fields in the packet
    private static final int OFFSET_ORIGINATE = 24;
    private static final int OFFSET_RECEIVE = 32;
    private static final int OFFSET_TRANSMIT = 40;

    // Seconds from 1900-01-01 (NTP era 0) to 1970-01-01
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private long _ntpTime;
    private long _ntpTimeReference;

    /**
     * Asks host for the time and waits at most timeoutMs for the answer.
     *
     * @return true when a valid answer arrived; the getters then hold it
     */
    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            buffer[0] = (byte) (NTP_VERSION << 3 | NTP_MODE_CLIENT);

            // The wall clock only stamps the request; the elapsed clock measures the round trip.
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, OFFSET_TRANSMIT, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            DatagramPacket response = new DatagramPacket(new byte[NTP_PACKET_SIZE], NTP_PACKET_SIZE);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);
            byte[] reply = response.getData();

            int leap = (reply[0] >> 6) & 0x3;
            int mode = reply[0] & 0x7;
            int stratum = reply[1] & 0xff;
            // The server echoes our transmit stamp as originate, so a stray answer is not taken.
            boolean echoed = readLong(reply, OFFSET_ORIGINATE) == readLong(buffer, OFFSET_TRANSMIT)
                    && readLong(reply, OFFSET_ORIGINATE + 4) == readLong(buffer, OFFSET_TRANSMIT + 4);
            long transmitTime = readTimeStamp(reply, OFFSET_TRANSMIT);
            if (response.getLength() < NTP_PACKET_SIZE || leap == NTP_LEAP_NOSYNC
                    || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum == 0 || stratum > 15 || !echoed || transmitTime == 0) {
                Log.w(TAG, "requestTime: invalid answer from " + host);
                return false;
            }
            long receiveTime = readTimeStamp(reply, OFFSET_RECEIVE);

            // RFC 4330 section 5: the clock offset
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            _ntpTime = responseTime + clockOffset;
            _ntpTimeReference = responseTicks;
        } catch (Exception ex) {
            Log.w(TAG, "requestTime: " + host + ": " + ex);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return true;
    }

    /**
     * The server time in ms since 1970, valid at getNtpTimeReference().
     */
    public long getNtpTime() {
        return _ntpTime;
    }

    /**
     * SystemClock.elapsedRealtime() at the moment getNtpTime() was taken.
     */
    public long getNtpTimeReference() {
        return _ntpTimeReference;
    }

    private static long readLong(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (buffer[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * NTP stamp (seconds since 1900 and a 32 bit fraction) to ms since 1970; an empty stamp is 0.
     */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = readLong(buffer, offset);
        long fraction = readLong(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        return (seconds - SECONDS_1900_TO_1970) * 1000 + ((fraction * 1000L) >>> 32);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + SECONDS_1900_TO_1970;
        long fraction = ((time % 1000L) << 32) / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
