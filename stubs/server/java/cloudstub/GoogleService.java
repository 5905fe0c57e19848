/*
 * Keeps each calendar's events in an insertion-ordered map under its lower-cased id, and watch
 * channels in a map by channel id. answer checks the path and the bearer grant, handles
 * channels/stop first, and then serves only the events collection or one event of the grant
 * owner's calendar. An unknown event id gives 404 before the switch, which is keyed on the method
 * plus "events", "event" or "watch". add fills in what the API sets itself on insert, and list
 * filters, sorts and pages the stored events.
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Calendar API v3 calls of the Google calendar worker and watcher: a
 * calendar's events in memory (events list, insert, update, delete) and push channels (events
 * watch, channels stop). Deleted events stay with status "cancelled", as the API keeps them. The
 * address of a channel is not called.
 */
class GoogleService {
    private static final int PAGE = 250;
    // A channel lives a week when no ttl is asked for
    private static final long CHANNEL_TTL = 604800;

    private final CloudStub _stub;
    private final Map<String, Map<String, JsonObject>> _calendars = new HashMap<String, Map<String, JsonObject>>();
    private final Map<String, JsonObject> _channels = new HashMap<String, JsonObject>();

    GoogleService(CloudStub stub) {
        _stub = stub;
    }

    Map<String, JsonObject> calendar(String calendarId) {
        return _calendars.computeIfAbsent(calendarId.toLowerCase(Locale.ROOT), key -> new LinkedHashMap<String, JsonObject>());
    }

    CloudStub.Reply answer(CloudStub.Request request) {
        List<String> path = request.path;
        if (path.size() < 4 || !path.get(0).equals("calendar") || !path.get(1).equals("v3")) {
            return error(404, "notFound", "Not Found");
        }
        CloudStub.Grant grant = _stub.bearer(request, CloudStub.GOOGLE);
        if (grant == null) {
            return error(401, "authError", "Invalid Credentials");
        }
        if (request.method.equals("POST") && String.join("/", path.subList(2, path.size())).equals("channels/stop")) {
            return stop(request.json());
        }
        if (path.size() < 5 || path.size() > 6 || !path.get(2).equals("calendars") || !path.get(4).equals("events")
                || !path.get(3).equalsIgnoreCase(grant.owner)) {
            return error(404, "notFound", "Not Found");
        }

        String calendarId = path.get(3);
        Map<String, JsonObject> events = calendar(calendarId);
        String id = path.size() == 6 ? path.get(5) : null;
        if (id != null && !id.equals("watch") && !events.containsKey(id)) {
            return error(404, "notFound", "Not Found");
        }

        switch (request.method + " " + (id == null ? "events" : id.equals("watch") ? "watch" : "event")) {
            case "GET events":
                return list(request, calendarId, events);

            case "POST events":
                return new CloudStub.Reply(200, events.get(add(calendarId, request.json())));

            case "PUT event": {
                // An update replaces the event; what the API sets itself is kept
                JsonObject old = events.get(id);
                JsonObject event = request.json();
                instant(event, "start");
                instant(event, "end");
                for (String name : new String[] {"kind", "id", "created", "creator", "organizer", "iCalUID"}) {
                    event.add(name, old.get(name));
                }
                if (!event.has("status")) {
                    event.addProperty("status", "confirmed");
                }
                event.addProperty("updated", Instant.now().toString());
                events.put(id, event);
                return new CloudStub.Reply(200, event);
            }

            case "DELETE event": {
                JsonObject event = events.get(id);
                if (event.get("status").getAsString().equals("cancelled")) {
                    return error(410, "deleted", "Resource has been deleted");
                }
                event.addProperty("status", "cancelled");
                event.addProperty("updated", Instant.now().toString());
                return new CloudStub.Reply(204, null);
            }

            case "POST watch":
                return watch(request.json(), calendarId);

            default:
                return error(405, "httpMethodNotAllowed", "Method Not Allowed");
        }
    }

    /** Creates the event in the calendar with the properties the API fills in; returns its id. */
    String add(String calendarId, JsonObject event) {
        instant(event, "start");
        instant(event, "end");
        String id = UUID.randomUUID().toString().replace("-", "");
        String now = Instant.now().toString();
        JsonObject self = new JsonObject();
        self.addProperty("email", calendarId);
        self.addProperty("self", true);

        event.addProperty("kind", "calendar#event");
        event.addProperty("id", id);
        event.addProperty("created", now);
        event.addProperty("updated", now);
        event.addProperty("iCalUID", id + "@google.com");
        if (!event.has("status")) {
            event.addProperty("status", "confirmed");
        }
        if (!event.has("creator")) {
            event.add("creator", self);
        }
        if (!event.has("organizer")) {
            event.add("organizer", self.deepCopy());
        }
        calendar(calendarId).put(id, event);
        return id;
    }

    /** Start or end of an event: dateTime with an offset, or the date of an all-day event (UTC here). */
    private static Instant instant(JsonObject event, String name) {
        JsonObject time = event.getAsJsonObject(name);
        if (time == null) {
            throw new IllegalArgumentException("Missing " + name + " time.");
        }
        if (time.has("dateTime")) {
            return OffsetDateTime.parse(time.get("dateTime").getAsString()).toInstant();
        }
        return LocalDate.parse(time.get("date").getAsString()).atStartOfDay(ZoneOffset.UTC).toInstant();
    }

    /** Events ending after timeMin and starting before timeMax, a page at a time (maxResults, pageToken). */
    private CloudStub.Reply list(CloudStub.Request request, String calendarId, Map<String, JsonObject> events) {
        // Query parameters other than those read below, such as syncToken, updatedMin or q, are
        // ignored here, while the API applies them; recurring events are never expanded into
        // instances, even with singleEvents=true.
        Map<String, String> query = request.query;
        boolean byStart = "startTime".equals(query.get("orderBy"));
        if (byStart && !"true".equals(query.get("singleEvents"))) {
            return error(400, "badRequest", "The requested ordering is not available for the particular query.");
        }
        Instant min = query.containsKey("timeMin") ? OffsetDateTime.parse(query.get("timeMin")).toInstant() : Instant.MIN;
        Instant max = query.containsKey("timeMax") ? OffsetDateTime.parse(query.get("timeMax")).toInstant() : Instant.MAX;
        boolean deleted = "true".equals(query.get("showDeleted"));

        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject event : events.values()) {
            if ((deleted || !event.get("status").getAsString().equals("cancelled"))
                    && instant(event, "end").isAfter(min) && instant(event, "start").isBefore(max)) {
                found.add(event);
            }
        }
        if (byStart) {
            found.sort(Comparator.comparing(event -> instant(event, "start")));
        }

        // The page token here is the decimal index of the first item to return, while the API's
        // tokens are opaque strings.
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int size = Integer.parseInt(query.getOrDefault("maxResults", "" + PAGE));
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + size); i++) {
            items.add(found.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("kind", "calendar#events");
        page.addProperty("summary", calendarId);
        // The time zone is always UTC here, while the API answers with the calendar's own time
        // zone.
        page.addProperty("timeZone", "UTC");
        page.add("items", items);
        if (from + size < found.size()) {
            page.addProperty("nextPageToken", "" + (from + size));
        }
        return new CloudStub.Reply(200, page);
    }

    private CloudStub.Reply watch(JsonObject request, String calendarId) {
        String id = request.get("id").getAsString();
        if (_channels.containsKey(id)) {
            return error(400, "channelIdNotUnique", "Channel id " + id + " not unique");
        }
        if (!request.get("type").getAsString().equals("web_hook")) {
            return error(400, "invalid", "Invalid value for: " + request.get("type").getAsString() + " is not a valid value");
        }
        JsonObject params = request.getAsJsonObject("params");
        long ttl = (params != null && params.has("ttl")) ? params.get("ttl").getAsLong() : CHANNEL_TTL;

        JsonObject channel = new JsonObject();
        channel.addProperty("kind", "api#channel");
        channel.addProperty("id", id);
        channel.addProperty("resourceId", UUID.randomUUID().toString().replace("-", ""));
        channel.addProperty("resourceUri", "https://www.googleapis.com/calendar/v3/calendars/" + calendarId + "/events?alt=json");
        if (request.has("token")) {
            channel.add("token", request.get("token"));
        }
        channel.addProperty("expiration", "" + (System.currentTimeMillis() + ttl * 1000));
        _channels.put(id, channel);
        return new CloudStub.Reply(200, channel);
    }

    private CloudStub.Reply stop(JsonObject request) {
        JsonElement id = request.get("id");
        JsonObject channel = id == null ? null : _channels.get(id.getAsString());
        if (channel == null || !channel.get("resourceId").equals(request.get("resourceId"))) {
            return error(404, "notFound", "Channel '" + (id == null ? "" : id.getAsString()) + "' not found");
        }
        _channels.remove(id.getAsString());
        return new CloudStub.Reply(204, null);
    }

    private static CloudStub.Reply error(int status, String reason, String message) {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        error.add("errors", errors);
        return new CloudStub.Reply(status, CloudStub.object("error", error));
    }
}
