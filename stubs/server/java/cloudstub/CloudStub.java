package cloudstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Microsoft's and Google's services that the Office 365 and Google calendar workers
 * call: the token endpoints of login.microsoftonline.com and accounts.google.com (here), Microsoft
 * Graph (GraphService) and the Google Calendar API v3 (GoogleService). One HTTPS server on
 * 127.0.0.1:443 answers under all those host names: the JVM reaches it through
 * -Djdk.net.hosts.file and trusts it through -Djavax.net.ssl.trustStore, whose key pair the server
 * also serves with. Accounts, tokens and events are kept in memory.
 */
public class CloudStub {
    public static final int PORT = 443;

    static final String O365 = "o365";
    static final String GOOGLE = "google";
    private static final long TOKEN_LIFE = 3600;

    /** What a token opens: its service, tenant (Microsoft), mailbox or calendar, and, for access tokens, its end. */
    static class Grant {
        final String service;
        final String tenant;
        final String owner;
        final long expires;

        Grant(String service, String tenant, String owner, long expires) {
            this.service = service;
            this.tenant = tenant;
            this.owner = owner;
            this.expires = expires;
        }
    }

    /** One request, read whole: host name without port, decoded path segments and query, body text. */
    static class Request {
        final String method;
        final String host;
        final String rawPath;
        final String rawQuery;
        final List<String> path = new ArrayList<String>();
        final Map<String, String> query;
        final String body;
        private final HttpExchange _exchange;

        Request(HttpExchange exchange) throws IOException {
            _exchange = exchange;
            method = exchange.getRequestMethod();
            host = String.valueOf(header("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            rawPath = exchange.getRequestURI().getRawPath();
            rawQuery = exchange.getRequestURI().getRawQuery();
            for (String segment : rawPath.split("/")) {
                if (!segment.isEmpty()) {
                    path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            query = decodeForm(rawQuery);

            // google-http-client sends its JSON bodies gzipped
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        String header(String name) {
            return _exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        Map<String, String> form() {
            return decodeForm(body);
        }
    }

    /** A status and a JSON body, or no body when null. */
    static class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpsServer _server;
    private final ExecutorService _executor = Executors.newCachedThreadPool();
    private final Map<String, Grant> _refreshTokens = new HashMap<String, Grant>();
    private final Map<String, Grant> _accessTokens = new HashMap<String, Grant>();
    private final GraphService _graph = new GraphService(this);
    private final GoogleService _google = new GoogleService(this);

    private CloudStub() throws Exception {
        // The trust store the JVM was given holds the key pair made for the stand-in's host names
        String file = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        if (file == null) {
            throw new IllegalStateException("CloudStub needs -Djavax.net.ssl.trustStore with its key pair");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        _server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        _server.setExecutor(_executor);
        _server.createContext("/", this::handle);
    }

    public static CloudStub start() throws Exception {
        CloudStub cloudStub = new CloudStub();
        cloudStub._server.start();
        return cloudStub;
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    /** A Microsoft refresh token of the tenant that opens the room mailbox. */
    public synchronized void addO365Account(String tenant, String refreshToken, String mailbox) {
        _refreshTokens.put(refreshToken, new Grant(O365, tenant, mailbox, Long.MAX_VALUE));
    }

    /** A Google refresh token that opens the calendar. */
    public synchronized void addGoogleAccount(String refreshToken, String calendarId) {
        _refreshTokens.put(refreshToken, new Grant(GOOGLE, null, calendarId, Long.MAX_VALUE));
    }

    /** Puts a Graph event (JSON as Graph takes it: subject, start, end, organizer, ...) in the mailbox; returns its id. */
    public synchronized String addO365Event(String mailbox, String json) {
        return _graph.add(mailbox, JsonParser.parseString(json).getAsJsonObject());
    }

    /** The mailbox's events as Graph keeps them, start and end in UTC. */
    public synchronized List<JsonObject> getO365Events(String mailbox) {
        return copy(_graph.mailbox(mailbox).values());
    }

    /** The Graph event subscriptions made and not deleted, expiry in UTC. */
    public synchronized List<JsonObject> getO365Subscriptions() {
        return copy(_graph.subscriptions());
    }

    /** Puts a Calendar API event (JSON as the API takes it: summary, start, end, ...) in the calendar; returns its id. */
    public synchronized String addGoogleEvent(String calendarId, String json) {
        return _google.add(calendarId, JsonParser.parseString(json).getAsJsonObject());
    }

    /** The calendar's events, deleted ones too (status "cancelled"), as the Calendar API keeps them. */
    public synchronized List<JsonObject> getGoogleEvents(String calendarId) {
        return copy(_google.calendar(calendarId).values());
    }

    private static List<JsonObject> copy(Iterable<JsonObject> events) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject event : events) {
            list.add(event.deepCopy());
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                reply = answer(request);
            }
        } catch (Exception ex) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("message", ex.toString());
            reply = new Reply(400, object("error", error));
        }
        System.out.println("CloudStub: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI() + " -> " + reply.status);

        byte[] bytes = reply.body == null ? null : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(reply.status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply answer(Request request) {
        switch (request.host) {
            case "login.microsoftonline.com":
                // POST /{tenant}/oauth2/v2.0/token
                if (request.method.equals("POST") && request.path.size() == 4 && request.rawPath.endsWith("/oauth2/v2.0/token")) {
                    return token(request, O365, request.path.get(0));
                }
                break;
            case "accounts.google.com":
                if (request.method.equals("POST") && request.rawPath.equals("/o/oauth2/token")) {
                    return token(request, GOOGLE, null);
                }
                break;
            case "graph.microsoft.com":
                return _graph.answer(request);
            case "www.googleapis.com":
                return _google.answer(request);
        }
        return new Reply(404, null);
    }

    /**
     * The refresh_token grant. A token the service does not know is refused with invalid_grant; Microsoft
     * also hands out a new refresh token, and the old one stays valid.
     */
    private Reply token(Request request, String service, String tenant) {
        Map<String, String> form = request.form();
        Grant grant = _refreshTokens.get(form.get("refresh_token"));
        JsonObject json = new JsonObject();
        if (!"refresh_token".equals(form.get("grant_type"))) {
            json.addProperty("error", "unsupported_grant_type");
            return new Reply(400, json);
        }
        if (grant == null || !grant.service.equals(service) || (tenant != null && !tenant.equalsIgnoreCase(grant.tenant))) {
            json.addProperty("error", "invalid_grant");
            json.addProperty("error_description", service.equals(O365)
                    ? "AADSTS70000: The provided value for the 'refresh_token' is not valid." : "Bad Request");
            return new Reply(400, json);
        }

        String accessToken = UUID.randomUUID().toString();
        _accessTokens.put(accessToken, new Grant(service, grant.tenant, grant.owner, System.currentTimeMillis() + TOKEN_LIFE * 1000));
        json.addProperty("token_type", "Bearer");
        json.addProperty("expires_in", TOKEN_LIFE);
        json.addProperty("access_token", accessToken);
        if (service.equals(O365)) {
            String refreshToken = UUID.randomUUID().toString();
            _refreshTokens.put(refreshToken, grant);
            json.addProperty("refresh_token", refreshToken);
        }
        return new Reply(200, json);
    }

    /** The grant of the request's unexpired Bearer access token for the service, or null. */
    Grant bearer(Request request, String service) {
        String authorization = request.header("Authorization");
        Grant grant = authorization == null ? null : _accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        return (grant != null && grant.service.equals(service) && grant.expires > System.currentTimeMillis()) ? grant : null;
    }

    static JsonObject object(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    private static Map<String, String> decodeForm(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] keyValue = pair.split("=", 2);
                map.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }
}
