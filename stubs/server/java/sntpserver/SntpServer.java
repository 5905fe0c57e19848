// Stand-in for the SNTP time server time1.google.com that ClockLoader asks (UDP port 123; the test JVM's hosts file maps the name to 127.0.0.1).
package sntpserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Answers SNTP requests (RFC 4330) on loopback from this machine's clock plus an offset that a test
 * sets, so a test can tell the served time from the system clock. Port 123 needs root.
 */
public class SntpServer {
    public static final int PORT = 123;
    private static final int PACKET_SIZE = 48;
    private static final int MODE_CLIENT = 3;
    private static final int MODE_SERVER = 4;
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket _socket;
    private final long _offset;

    private SntpServer(int port, long offsetMillis) throws IOException {
        _socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        _offset = offsetMillis;
    }

    /** Serves the time offset by offsetMillis from this machine's clock. */
    public static SntpServer start(int port, long offsetMillis) throws IOException {
        SntpServer server = new SntpServer(port, offsetMillis);
        Thread thread = new Thread(server::serve, "SntpServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void stop() {
        _socket.close();
    }

    private void serve() {
        while (!_socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
                _socket.receive(request);
                long received = System.currentTimeMillis() + _offset;
                byte[] query = request.getData();
                if (request.getLength() < PACKET_SIZE || (query[0] & 0x7) != MODE_CLIENT) {
                    continue;
                }
                byte[] reply = new byte[PACKET_SIZE];
                // leap indicator 0, the client's version, server mode; stratum 1 (own reference clock)
                reply[0] = (byte) ((query[0] & 0x38) | MODE_SERVER);
                reply[1] = 1;
                reply[2] = query[2];
                reply[3] = (byte) -10;
                System.arraycopy("LOCL".getBytes(), 0, reply, 12, 4);
                writeTimeStamp(reply, 16, received);
                // originate: the client's transmit stamp, echoed
                System.arraycopy(query, 40, reply, 24, 8);
                writeTimeStamp(reply, 32, received);
                writeTimeStamp(reply, 40, System.currentTimeMillis() + _offset);
                _socket.send(new DatagramPacket(reply, PACKET_SIZE, request.getSocketAddress()));
            } catch (IOException ex) {
                if (!_socket.isClosed()) {
                    System.out.println("SntpServer: " + ex);
                }
            }
        }
    }

    /** ms since 1970 to an NTP stamp: seconds since 1900 and a 32 bit fraction. */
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
