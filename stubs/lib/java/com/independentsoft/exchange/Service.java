// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of one EWS endpoint. The server behind every URL is ExchangeStore, in this process: each call signs in
 * with the URL, user and password given here, as a request to a real server would.
 */
public class Service {
    private String _url;
    private String _user;
    private String _password;
    private Identity _impersonation;
    private RequestServerVersion _version = RequestServerVersion.EXCHANGE_2007;

    public Service(String url, String user, String password) {
        _url = url;
        _user = user;
        _password = password;
    }

    /**
     * The domain only matters to an NTLM sign-in; the in-process server checks user and password.
     */
    public Service(String url, String user, String password, String domain) {
        this(url, user, password);
    }

    public void setExchangeImpersonation(Identity identity) {
        _impersonation = identity;
    }

    // No connection is ever opened (the server is in this process), so the transport settings change nothing.
    public void setHttpURLConnection(boolean useHttpURLConnection) {
    }

    public void setReadTimeout(int timeout) {
    }

    public void setConnectTimeout(int timeout) {
    }

    public void setRequestServerVersion(RequestServerVersion version) {
        _version = version;
    }

    public FindItemResponse findItem(StandardFolderId folder, List<PropertyPath> properties, CalendarView view) throws ServiceException {
        connect();
        return new FindItemResponse(ExchangeStore.find(_url, mailbox(folder), view));
    }

    public ItemId createItem(Appointment appointment, StandardFolderId folder) throws ServiceException {
        connect();
        if (_version != RequestServerVersion.EXCHANGE_2010 && (appointment._startTimeZone != null || appointment._endTimeZone != null)) {
            throw new ServiceException("StartTimeZone and EndTimeZone are valid only for Exchange 2010 or later.");
        }
        String owner = owner();
        return ExchangeStore.create(_url, mailbox(folder), appointment, new Mailbox(owner, owner));
    }

    public void updateItem(ItemId itemId, List<Property> properties) throws ServiceException {
        connect();
        ExchangeStore.update(_url, itemId, properties);
    }

    public void deleteItem(ItemId itemId) throws ServiceException {
        connect();
        ExchangeStore.delete(_url, itemId);
    }

    public void cancelMeetingRequest(CancelItem cancelItem) throws ServiceException {
        connect();
        ExchangeStore.cancel(_url, cancelItem._itemId);
    }

    /**
     * Every mailbox here keeps the server's own time zone.
     */
    public OwaOptions getOwaOptions() throws ServiceException {
        connect();
        return new OwaOptions(java.util.TimeZone.getDefault().getID());
    }

    public GetServerTimeZonesResponse getServerTimeZones(String timeZoneId) throws ServiceException {
        List<TimeZoneDefinition> definitions = new ArrayList<TimeZoneDefinition>();
        for (TimeZoneDefinition definition : getServerTimeZones().getTimeZoneDefinitions()) {
            if (definition._id.equals(timeZoneId)) {
                definitions.add(definition);
            }
        }
        return new GetServerTimeZonesResponse(definitions);
    }

    /**
     * The zones of this JVM, each named with its standard offset, like "(UTC+01:00) Europe/Berlin".
     */
    public GetServerTimeZonesResponse getServerTimeZones() throws ServiceException {
        connect();
        if (_version != RequestServerVersion.EXCHANGE_2010) {
            throw new ServiceException("GetServerTimeZones is valid only for Exchange 2010 or later.");
        }
        List<TimeZoneDefinition> definitions = new ArrayList<TimeZoneDefinition>();
        for (String id : java.util.TimeZone.getAvailableIDs()) {
            int minutes = java.util.TimeZone.getTimeZone(id).getRawOffset() / 60000;
            String name = String.format("(UTC%s%02d:%02d) %s", minutes >= 0 ? "+" : "-", Math.abs(minutes) / 60, Math.abs(minutes) % 60, id);
            definitions.add(new TimeZoneDefinition(id, name));
        }
        return new GetServerTimeZonesResponse(definitions);
    }

    private void connect() throws ServiceException {
        ExchangeStore.signIn(_url, _user, _password, _impersonation == null ? null : _impersonation._user);
    }

    /**
     * Who the calls act as: the impersonated user, else the signed-in one.
     */
    private String owner() {
        return _impersonation == null ? _user : _impersonation._user;
    }

    private String mailbox(StandardFolderId folder) {
        return folder._mailbox == null ? owner() : folder._mailbox.getEmailAddress();
    }
}
