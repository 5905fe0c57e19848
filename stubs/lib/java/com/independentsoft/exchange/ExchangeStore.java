// Stand-in for the Exchange server that the commercial EWS client (com.independentsoft.exchange) talks to.
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Not a type of the real library: the server behind every Service URL, with its accounts and mailbox calendars,
 * kept in this process. Tests and the start command seed it with the public methods; a URL is the string exactly
 * as the Service is given it.
 */
public class ExchangeStore {
    private static final Comparator<Appointment> BY_START = Comparator.comparing(Appointment::getStartTime);

    // url -> user name (lower case) -> password
    private static final Map<String, Map<String, String>> _accounts = new HashMap<String, Map<String, String>>();
    // url -> mailbox address (lower case) -> item id -> appointment
    private static final Map<String, Map<String, Map<String, Appointment>>> _calendars = new HashMap<String, Map<String, Map<String, Appointment>>>();
    private static int _changeKeys;

    public static synchronized void addAccount(String url, String username, String password) {
        _accounts.computeIfAbsent(url, k -> new HashMap<String, String>()).put(username.toLowerCase(), password);
    }

    public static synchronized void addMailbox(String url, String email) {
        _calendars.computeIfAbsent(url, k -> new HashMap<String, Map<String, Appointment>>())
                .computeIfAbsent(email.toLowerCase(), k -> new LinkedHashMap<String, Appointment>());
    }

    /**
     * Puts a meeting in a mailbox's calendar (adding the mailbox if needed) and returns its item id.
     */
    public static synchronized String addMeeting(String url, String mailbox, String subject, Date start, Date end, String organizerName, String organizerEmail) throws ServiceException {
        addMailbox(url, mailbox);
        Appointment appointment = new Appointment();
        appointment.setSubject(subject);
        appointment.setStartTime(start);
        appointment.setEndTime(end);
        return create(url, mailbox, appointment, new Mailbox(organizerEmail, organizerName)).getId();
    }

    public static synchronized void addAttendee(String url, String itemId, String name, String email, ResponseType response) throws ServiceException {
        calendarOf(url, itemId).get(itemId)._requiredAttendees.add(new Attendee(new Mailbox(email, name), response));
    }

    /**
     * Every item of a mailbox's calendar, cancelled ones included, by start time.
     */
    public static synchronized List<Appointment> getMeetings(String url, String mailbox) throws ServiceException {
        List<Appointment> meetings = new ArrayList<Appointment>();
        for (Appointment appointment : calendar(url, mailbox).values()) {
            meetings.add(appointment.copy());
        }
        meetings.sort(BY_START);
        return meetings;
    }

    public static synchronized void clear() {
        _accounts.clear();
        _calendars.clear();
    }

    /**
     * Fails as a request would: an unknown URL as an unreachable host, a wrong user or password as HTTP 401.
     */
    static synchronized void signIn(String url, String user, String password, String impersonated) throws ServiceException {
        Map<String, String> accounts = _accounts.get(url);
        if (accounts == null) {
            throw new ServiceException("Unable to connect to " + url);
        }
        if (user == null || password == null || !password.equals(accounts.get(user.toLowerCase()))) {
            throw new ServiceException("The request failed with HTTP status 401: Unauthorized.");
        }
        if (impersonated != null) {
            calendar(url, impersonated);
        }
    }

    /**
     * Copies of the items that overlap the view, by start time.
     */
    static synchronized List<Item> find(String url, String mailbox, CalendarView view) throws ServiceException {
        List<Appointment> found = new ArrayList<Appointment>();
        for (Appointment appointment : calendar(url, mailbox).values()) {
            if (appointment.getStartTime().before(view._end) && appointment.getEndTime().after(view._start)) {
                found.add(appointment.copy());
            }
        }
        found.sort(BY_START);
        return new ArrayList<Item>(found);
    }

    static synchronized ItemId create(String url, String mailbox, Appointment appointment, Mailbox organizer) throws ServiceException {
        Appointment stored = appointment.copy();
        stored._organizer = organizer;
        store(calendar(url, mailbox), stored, UUID.randomUUID().toString());
        return stored.getItemId();
    }

    static synchronized void update(String url, ItemId itemId, List<Property> properties) throws ServiceException {
        Map<String, Appointment> calendar = calendarOf(url, itemId.getId());
        Appointment changed = calendar.get(itemId.getId()).copy();
        try {
            for (Property property : properties) {
                switch (property._path) {
                    case SUBJECT:
                        changed.setSubject((String) property._value);
                        break;
                    case BODY:
                        changed.setBody((Body) property._value);
                        break;
                    case START_TIME:
                        changed.setStartTime((Date) property._value);
                        break;
                    case END_TIME:
                        changed.setEndTime((Date) property._value);
                        break;
                }
            }
        } catch (ClassCastException ex) {
            throw new ServiceException("A property value has the wrong type: " + ex.getMessage());
        }
        store(calendar, changed, itemId.getId());
    }

    static synchronized void delete(String url, ItemId itemId) throws ServiceException {
        calendarOf(url, itemId.getId()).remove(itemId.getId());
    }

    /**
     * The organizer's cancellation: the item stays in the calendar, marked cancelled.
     */
    static synchronized void cancel(String url, ItemId itemId) throws ServiceException {
        Map<String, Appointment> calendar = calendarOf(url, itemId.getId());
        Appointment cancelled = calendar.get(itemId.getId()).copy();
        cancelled._cancelled = true;
        store(calendar, cancelled, itemId.getId());
    }

    /**
     * Stores the appointment under the id with a new change key, as every change on a server gives one.
     */
    private static void store(Map<String, Appointment> calendar, Appointment appointment, String id) throws ServiceException {
        if (appointment.getStartTime() == null || appointment.getEndTime() == null || appointment.getEndTime().before(appointment.getStartTime())) {
            throw new ServiceException("The end date occurs before the start date.");
        }
        appointment._itemId = new ItemId(id, String.valueOf(++_changeKeys));
        calendar.put(id, appointment);
    }

    private static Map<String, Appointment> calendar(String url, String mailbox) throws ServiceException {
        Map<String, Map<String, Appointment>> mailboxes = _calendars.get(url);
        Map<String, Appointment> calendar = mailboxes == null || mailbox == null ? null : mailboxes.get(mailbox.toLowerCase());
        if (calendar == null) {
            throw new ServiceException("The SMTP address has no mailbox associated with it: " + mailbox);
        }
        return calendar;
    }

    private static Map<String, Appointment> calendarOf(String url, String itemId) throws ServiceException {
        Map<String, Map<String, Appointment>> mailboxes = _calendars.get(url);
        if (mailboxes != null) {
            for (Map<String, Appointment> calendar : mailboxes.values()) {
                if (calendar.containsKey(itemId)) {
                    return calendar;
                }
            }
        }
        throw new ServiceException("The specified object was not found in the store.");
    }
}
