/*
 * Loads users, rooms and settings from a properties file, then runs an Apache XML-RPC web server
 * bound to loopback, with every method name mapped to execute. execute records each call under a
 * lock and checks the HTTP Basic login against the "user.<name>" property. answer then dispatches
 * on the method name, allowing only the login's own rooms, and its records are maps of strings. A
 * custom type factory writes every String with an explicit string tag. getCalls returns a copy
 * made under the same lock, because execute and getCalls may run on different threads.
 */
package rdcserver;

import com.ixberio.roomdisplay.v4.library.utils.MCrypt;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.common.XmlRpcNotAuthorizedException;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.serializer.StringSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.webserver.WebServer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stand-in for the config server: the XML-RPC service (goget.*) that the drupal package calls, on
 * loopback. Users, rooms and settings come from rdcserver.properties next to this file. It is also
 * the licence server: goget.create, goget.ping and goget.remove always refuse.
 */
public class RdcServer {
    public static final int PORT = 8765;
    public static final String DATA_FILE = "stubs/server/java/rdcserver/rdcserver.properties";

    private static final String REFUSAL_CODE = "4";
    private static final String REFUSAL_MESSAGE = "This unit has no licence.";

    // aXMLRPC reads a value without a type tag as an error, and Apache's serializer leaves <string> out
    private static final TypeSerializer STRING = new StringSerializer() {
        @Override
        public void write(ContentHandler handler, Object object) throws SAXException {
            write(handler, STRING_TAG, object.toString());
        }
    };

    private final WebServer _webServer;
    private final Properties _data = new Properties();
    private final List<Call> _calls = new ArrayList<Call>();

    /** One call received: the method name and its arguments. */
    public static class Call {
        public final String method;
        public final Object[] args;

        Call(String method, Object[] args) {
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return method + Arrays.toString(args);
        }
    }

    private RdcServer(int port) throws Exception {
        try (Reader reader = new InputStreamReader(new FileInputStream(DATA_FILE), StandardCharsets.UTF_8)) {
            _data.load(reader);
        }
        _webServer = new WebServer(port, InetAddress.getLoopbackAddress());
        final XmlRpcServer server = _webServer.getXmlRpcServer();
        server.setTypeFactory(new TypeFactoryImpl(server) {
            @Override
            public TypeSerializer getSerializer(XmlRpcStreamConfig config, Object object) throws SAXException {
                return object instanceof String ? STRING : super.getSerializer(config, object);
            }
        });
        server.setHandlerMapping(name -> this::execute);
    }

    public static RdcServer start(int port) throws Exception {
        RdcServer rdcServer = new RdcServer(port);
        rdcServer._webServer.start();
        return rdcServer;
    }

    public void stop() {
        _webServer.shutdown();
    }

    public List<Call> getCalls() {
        synchronized (_calls) {
            return new ArrayList<Call>(_calls);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("RdcServer: http://127.0.0.1:" + port + "/xmlrpc.php");
    }

    private Object execute(XmlRpcRequest request) throws XmlRpcException {
        Object[] args = new Object[request.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = request.getParameter(i);
        }
        Call call = new Call(request.getMethodName(), args);
        synchronized (_calls) {
            _calls.add(call);
        }
        System.out.println("RdcServer: " + call);

        // HTTP Basic login of every call; a wrong one is answered with 401 Unauthorized
        XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
        String user = config.getBasicUserName();
        String password = user == null ? null : _data.getProperty("user." + user);
        if (password == null || !password.equals(config.getBasicPassword())) {
            throw new XmlRpcNotAuthorizedException("Wrong user name or password.");
        }

        try {
            return answer(call.method, user, args);
        } catch (XmlRpcException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlRpcException(ex.toString(), ex);
        }
    }

    private Object answer(String method, String user, Object[] args) throws Exception {
        List<String> rooms = Arrays.asList(_data.getProperty("rooms." + user, "").split(","));
        switch (method) {
            case "goget.retrieve_keys": // username, MAC, md5(username + MAC), major version
                check(args[0].equals(user) && args[2].equals(md5(args[0] + "" + args[1])));
                List<Object> keys = new ArrayList<Object>();
                for (String key : rooms) {
                    if (!key.isEmpty()) {
                        keys.add(record("licensekey", key, "roomname", _data.getProperty("room." + key, key)));
                    }
                }
                return keys;

            case "goget.retrieve": // licence key, MAC, md5(key + MAC)
                check(rooms.contains(args[0]) && args[2].equals(md5(args[0] + "" + args[1])));
                return settings((String) args[0]);

            case "goget.push_register": // licence key, MAC, push id, md5(key + MAC + push id)
                String hash = md5(args[0] + "" + args[1] + args[2]);
                if (rooms.contains(args[0]) && args[3].equals(hash)) {
                    return record("result", "success", "code", "1", "auth", hash);
                }
                return record("result", "error", "code", REFUSAL_CODE, "message", "Unknown unit.");

            case "goget.create": // licence key, MAC, app version, md5
            case "goget.ping": // licence key, MAC, app version, settings version, md5
            case "goget.remove": // licence key, MAC, md5
                return record("result", "error", "code", REFUSAL_CODE, "message", REFUSAL_MESSAGE);

            default:
                throw new XmlRpcException("Unknown method " + method);
        }
    }

    /** The setting records of a room: "setting.KEY.NAME = type:value", or "encrypted.KEY.NAME" to send it encrypted. */
    private List<Object> settings(String key) throws Exception {
        List<Object> settings = new ArrayList<Object>();
        for (String name : new TreeSet<String>(_data.stringPropertyNames())) {
            boolean encrypted = name.startsWith("encrypted." + key + ".");
            if (encrypted || name.startsWith("setting." + key + ".")) {
                String android = name.substring(name.indexOf('.') + key.length() + 2);
                String[] typeValue = _data.getProperty(name).split(":", 2);
                String value = encrypted ? MCrypt.bytesToHex(new MCrypt().encrypt(typeValue[1])) : typeValue[1];
                settings.add(record("android", android, "datatype", typeValue[0], "value", value,
                        "encrypted", Boolean.toString(encrypted)));
            }
        }
        return settings;
    }

    private static Map<String, String> record(String... keyValues) {
        Map<String, String> record = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            record.put(keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    private static void check(boolean valid) throws XmlRpcException {
        if (!valid) {
            throw new XmlRpcException("Access denied.");
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
