/*
 * Keeps each mailbox's events in an insertion-ordered map under its lower-cased address, and
 * subscriptions in a map by id. answer checks the version segment and the bearer grant, sends
 * subscription calls to subscriptions, and then serves only the grant owner's mailbox. It looks up
 * any event id first, answering 404 when it is missing, and puts "{id}" in its place so the switch
 * can match the path as a pattern. add fills in Graph's defaults, normalise moves times to UTC
 * with a new changeKey after a create or a PATCH merge, and render answers with a deep copy, so
 * changing the body never alters the stored event.
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Microsoft Graph calls of the Office 365 calendar worker and watcher: a room
 * mailbox's events in memory (calendarView, create, PATCH, DELETE, cancel) and event subscriptions
 * (create, delete). Times are kept and answered in UTC, as Graph answers without a time zone
 * preference. The notification URL of a subscription is not called.
 */
class GraphService {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
    private static final Pattern RESOURCE = Pattern.compile("/?users/([^/]+)/events");
    // Graph's page size for calendarView when $top is not given
    private static final int PAGE = 10;

    private final CloudStub _stub;
    private final Map<String, Map<String, JsonObject>> _mailboxes = new HashMap<String, Map<String, JsonObject>>();
    private final Map<String, JsonObject> _subscriptions = new HashMap<String, JsonObject>();

    GraphService(CloudStub stub) {
        _stub = stub;
    }

    Map<String, JsonObject> mailbox(String address) {
        return _mailboxes.computeIfAbsent(address.toLowerCase(Locale.ROOT), key -> new LinkedHashMap<String, JsonObject>());
    }

    Iterable<JsonObject> subscriptions() {
        return _subscriptions.values();
    }

    CloudStub.Reply answer(CloudStub.Request request) {
        List<String> path = request.path;
        if (path.size() < 2 || !(path.get(0).equals("v1.0") || path.get(0).equals("beta"))) {
            return error(400, "BadRequest", "Invalid version.");
        }
        CloudStub.Grant grant = _stub.bearer(request, CloudStub.O365);
        if (grant == null) {
            return error(401, "InvalidAuthenticationToken", "Access token is empty or not valid.");
        }
        if (path.get(1).equals("subscriptions")) {
            return subscriptions(request, grant);
        }
        if (path.size() < 4 || !path.get(1).equals("users")) {
            return error(400, "BadRequest", "Resource not found for the segment '" + path.get(1) + "'.");
        }
        String address = path.get(2);
        if (!address.equalsIgnoreCase(grant.owner)) {
            return error(403, "ErrorAccessDenied", "Access is denied. Check credentials and try again.");
        }

        Map<String, JsonObject> events = mailbox(address);
        List<String> rest = new ArrayList<String>(path.subList(3, path.size()));
        JsonObject event = null;
        if (rest.size() > 1) {
            event = events.get(rest.get(1));
            rest.set(1, "{id}");
            if (event == null) {
                return error(404, "ErrorItemNotFound", "The specified object was not found in the store.");
            }
        }

        switch (request.method + " " + String.join("/", rest)) {
            case "GET calendarView":
                return calendarView(request, events);

            case "POST events":
                return new CloudStub.Reply(201, render(events.get(add(address, request.json())), request));

            case "PATCH events/{id}":
                for (Map.Entry<String, JsonElement> entry : request.json().entrySet()) {
                    if (!entry.getKey().equals("id")) {
                        event.add(entry.getKey(), entry.getValue());
                    }
                }
                normalise(event);
                return new CloudStub.Reply(200, render(event, request));

            case "DELETE events/{id}":
                events.remove(path.get(4));
                return new CloudStub.Reply(204, null);

            case "POST events/{id}/cancel":
                // Only the organizer may cancel; the event goes to Deleted Items
                if (!event.get("isOrganizer").getAsBoolean()) {
                    return error(400, "ErrorInvalidRequest", "Your request can't be completed. You need to be an organizer to cancel a meeting.");
                }
                events.remove(path.get(4));
                return new CloudStub.Reply(202, null);

            default:
                return error(405, "ErrorInvalidRequest", "The OData request is not supported.");
        }
    }

    /** Creates the event in the mailbox with the properties Graph fills in; returns its id. */
    String add(String address, JsonObject event) {
        byte[] id = new byte[32];
        new SecureRandom().nextBytes(id);
        event.addProperty("id", Base64.getUrlEncoder().encodeToString(id));
        event.addProperty("createdDateTime", TIME.format(LocalDateTime.now(ZoneOffset.UTC)) + "Z");

        JsonObject body = new JsonObject();
        body.addProperty("contentType", "text");
        body.addProperty("content", "");
        JsonObject emailAddress = new JsonObject();
        emailAddress.addProperty("name", address);
        emailAddress.addProperty("address", address);
        setDefault(event, "subject", new JsonPrimitive(""));
        setDefault(event, "body", body);
        setDefault(event, "isAllDay", new JsonPrimitive(false));
        setDefault(event, "isCancelled", new JsonPrimitive(false));
        setDefault(event, "sensitivity", new JsonPrimitive("normal"));
        setDefault(event, "showAs", new JsonPrimitive("busy"));
        setDefault(event, "organizer", CloudStub.object("emailAddress", emailAddress));
        setDefault(event, "attendees", new JsonArray());

        boolean organizer = event.getAsJsonObject("organizer").getAsJsonObject("emailAddress").get("address").getAsString().equalsIgnoreCase(address);
        event.addProperty("isOrganizer", organizer);
        JsonObject response = new JsonObject();
        response.addProperty("response", organizer ? "organizer" : "none");
        response.addProperty("time", "0001-01-01T00:00:00Z");
        setDefault(event, "responseStatus", response);

        normalise(event);
        mailbox(address).put(event.get("id").getAsString(), event);
        return event.get("id").getAsString();
    }

    private static void setDefault(JsonObject event, String name, JsonElement value) {
        if (!event.has(name)) {
            event.add(name, value);
        }
    }

    /** Start and end to UTC (an all-day event keeps its midnights), and a new change stamp. */
    private static void normalise(JsonObject event) {
        boolean allDay = event.get("isAllDay").getAsBoolean();
        for (String name : new String[] {"start", "end"}) {
            JsonObject time = event.getAsJsonObject(name);
            LocalDateTime local = LocalDateTime.parse(time.get("dateTime").getAsString());
            if (!allDay && time.has("timeZone")) {
                local = local.atZone(ZoneId.of(time.get("timeZone").getAsString())).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
            }
            time.addProperty("dateTime", TIME.format(local));
            time.addProperty("timeZone", "UTC");
        }
        event.addProperty("lastModifiedDateTime", TIME.format(LocalDateTime.now(ZoneOffset.UTC)) + "Z");
        event.addProperty("changeKey", UUID.randomUUID().toString());
    }

    private static Instant instant(JsonObject event, String name) {
        return LocalDateTime.parse(event.getAsJsonObject(name).get("dateTime").getAsString()).toInstant(ZoneOffset.UTC);
    }

    /** A time of the query: with an offset, or UTC without one. */
    private static Instant parse(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException ex) {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
        }
    }

    /** The events that overlap startDateTime..endDateTime, a page at a time ($top, $skip, @odata.nextLink). */
    private CloudStub.Reply calendarView(CloudStub.Request request, Map<String, JsonObject> events) {
        // Recurring events are not expanded into occurrences here, as Graph's calendarView does,
        // and $select and $filter are ignored, while Graph applies them.
        String from = request.query.get("startDateTime");
        String to = request.query.get("endDateTime");
        if (from == null || to == null) {
            return error(400, "ErrorInvalidParameter", "This request requires a time window specified by the query string parameters StartDateTime and EndDateTime.");
        }
        Instant start = parse(from);
        Instant end = parse(to);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject event : events.values()) {
            if (instant(event, "start").isBefore(end) && instant(event, "end").isAfter(start)) {
                found.add(event);
            }
        }
        if ("start/dateTime".equals(request.query.get("$orderby"))) {
            found.sort(Comparator.comparing(event -> instant(event, "start")));
        }

        int skip = Integer.parseInt(request.query.getOrDefault("$skip", "0"));
        int top = Integer.parseInt(request.query.getOrDefault("$top", "" + PAGE));
        JsonArray value = new JsonArray();
        for (int i = skip; i < Math.min(found.size(), skip + top); i++) {
            value.add(render(found.get(i), request));
        }
        JsonObject page = CloudStub.object("value", value);
        if (skip + top < found.size()) {
            StringBuilder next = new StringBuilder("https://graph.microsoft.com" + request.rawPath + "?");
            for (String part : request.rawQuery.split("&")) {
                if (!part.startsWith("$skip=") && !part.startsWith("%24skip=")) {
                    next.append(part).append('&');
                }
            }
            page.addProperty("@odata.nextLink", next.append("$skip=").append(skip + top).toString());
        }
        return new CloudStub.Reply(200, page);
    }

    /** The event as answered: an HTML body comes as text when the request prefers text. */
    private static JsonObject render(JsonObject event, CloudStub.Request request) {
        JsonObject copy = event.deepCopy();
        JsonObject body = copy.getAsJsonObject("body");
        // A Prefer outlook.timezone header is not honoured here, so times stay in UTC, while Graph
        // answers in the asked zone; HTML becomes text only by stripping tags, so character
        // entities are left as written.
        String prefer = request.header("Prefer");
        if (prefer != null && prefer.contains("outlook.body-content-type=\"text\"") && body.has("contentType")
                && body.get("contentType").getAsString().equalsIgnoreCase("html")) {
            body.addProperty("contentType", "text");
            body.addProperty("content", body.get("content").getAsString().replaceAll("<[^>]*>", "").trim());
        }
        return copy;
    }

    private CloudStub.Reply subscriptions(CloudStub.Request request, CloudStub.Grant grant) {
        if (request.method.equals("POST") && request.path.size() == 2) {
            // changeType and notificationUrl are not checked here, though Graph requires both.
            JsonObject subscription = request.json();
            Matcher resource = RESOURCE.matcher(subscription.get("resource").getAsString());
            if (!resource.matches()) {
                return error(400, "InvalidRequest", "Invalid resource.");
            }
            if (!resource.group(1).equalsIgnoreCase(grant.owner)) {
                return error(403, "ExtensionError", "Access is denied. Check credentials and try again.");
            }
            // Events may be watched for at most 4230 minutes
            Instant expires = Instant.parse(subscription.get("expirationDateTime").getAsString());
            Instant now = Instant.now();
            if (expires.isBefore(now) || expires.isAfter(now.plus(4230, ChronoUnit.MINUTES))) {
                return error(400, "InvalidRequest", "Subscription expiration can only be 4230 minutes in the future.");
            }
            subscription.addProperty("id", UUID.randomUUID().toString());
            subscription.addProperty("expirationDateTime", TIME.format(LocalDateTime.ofInstant(expires, ZoneOffset.UTC)) + "Z");
            _subscriptions.put(subscription.get("id").getAsString(), subscription);
            return new CloudStub.Reply(201, subscription);
        }
        if (request.method.equals("DELETE") && request.path.size() == 3) {
            if (_subscriptions.remove(request.path.get(2)) == null) {
                return error(404, "ResourceNotFound", "The object was not found.");
            }
            return new CloudStub.Reply(204, null);
        }
        // PATCH, which Graph accepts to renew a subscription's expiration, and GET both end in
        // this error here.
        return error(405, "InvalidRequest", "The OData request is not supported.");
    }

    private static CloudStub.Reply error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return new CloudStub.Reply(status, CloudStub.object("error", error));
    }
}
