/*
 * Bundles what one room needs to reach its calendar: licence key, node ID, room name, source type,
 * Google calendar ID and refresh token, Office 365 resource, token and tenant, EWS server and
 * account settings, and EWS impersonation. An instance comes from the full constructor, from
 * SharedPreferences keys prefixed with the node ID, or from getDemoCalendarProvider. Apart from
 * the demo flag, no field changes after construction. hashCode uses only node ID, licence key,
 * source and calendar ID, which equals also requires to match, so equal providers hash alike.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.v4.library.R;

import java.util.Objects;

public class CalendarProvider {
    private String _licenseKey;
    private String _nodeId;
    private String _roomName;
    /**
     * Source selector string; the demo provider sets it to "demo", and otherwise callers or
     * preferences supply it.
     */
    private String _calendarSource;
    private String _calendarId;
    private String _refreshToken;

    private String _o365resource;
    private String _o365token;
    private String _o365tenant;

    /**
     * Display direction; the preferences constructor always sets it to 0.
     */
    private int _direction;
    /**
     * Only the full constructor sets the two display flags; the preferences constructor leaves
     * them at Java's default of false.
     */
    private boolean _showOrganiser;
    private boolean _showTitle;

    //EWS calendar info
    private String _ewsDomain = "";
    private String _ewsServerURL = "";
    private String _ewsServiceAccount = "";
    private String _ewsServiceAccountPassword = "";
    private String _ewsResourceEmail = "";
    private boolean _ewsUseHTTP = false;
    private boolean _ewsUse2007 = false;

    // EWS impersonation
    private String _ewsImpUser = "";
    /**
     * Boxed, but both constructors assign it from a primitive boolean and isEwsImpEnabled unboxes
     * it.
     */
    private Boolean _ewsImpEnabled = false;

    //Dev stuff
    private boolean _isDemoMode = false;

    /**
     * Stores each argument as given, with no trimming or null checks. equals calls String.equals
     * on the node ID, room name, licence key, source, calendar ID, EWS strings and impersonated
     * user, so these must not be null when equals runs.
     */
    public CalendarProvider(String licenseKey, String nodeId, String roomName, int displayDirection, String calendarSource, boolean showOrganiser, boolean showTitle, String calendarID, String refreshToken, String o365token, String o365resource, String o365tenant, String ewsDomain, String ewsServerURL, String ewsServiceAccount, String ewsServiceAccountPassword, String ewsResourceEmail, boolean ewsUseHTTP, boolean ewsUse2007, boolean ewsImpEnabled, String ewsImpUser) {
        this._licenseKey = licenseKey;
        this._nodeId = nodeId;
        this._roomName = roomName;
        this._direction = displayDirection;
        this._calendarSource = calendarSource;
        this._showOrganiser = showOrganiser;
        this._showTitle = showTitle;
        this._ewsDomain = ewsDomain;
        this._ewsServerURL = ewsServerURL;
        this._ewsServiceAccount = ewsServiceAccount;
        this._ewsServiceAccountPassword = ewsServiceAccountPassword;
        this._ewsResourceEmail = ewsResourceEmail;
        this._ewsUseHTTP = ewsUseHTTP;
        this._ewsUse2007 = ewsUse2007;

        //impersonation settings
        this._ewsImpEnabled = ewsImpEnabled;
        this._ewsImpUser = ewsImpUser;

        this._calendarId = calendarID;

        this._refreshToken = refreshToken;

        this._o365resource = o365resource;
        this._o365token = o365token;
        this._o365tenant = o365tenant;
    }

    //read calendar info for this nodeId from preferences
    public CalendarProvider(String nodeId, GoGetActivity main, SharedPreferences prefs) {
        // Every setting is read from "wf_" + nodeId + "_" + a key name taken from string
        // resources, so node "3" reads keys that start with "wf_3_". A missing key gives "" or
        // false.
        String fetchId = "wf_" + nodeId + "_";

        // main is cast to MainV4Activity for every key lookup, so the GoGetActivity passed in must
        // be a MainV4Activity, or a ClassCastException is thrown.
        this._licenseKey = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.app_licensekey), "");
        this._nodeId = nodeId;
        this._roomName = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_roomname), "");
        this._calendarSource = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_calendar_source), "");
        this._ewsDomain = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_ews_domain), "");
        // The EWS URL is the only setting trimmed on read.
        this._ewsServerURL = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_ews_url), "").trim();
        this._ewsServiceAccount = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_ews_username), "");
        this._ewsServiceAccountPassword = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_ews_password), "");
        this._ewsResourceEmail = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_ews_resource_email), "");
        this._ewsUseHTTP = prefs.getBoolean(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_ews_http), false);
        this._ewsUse2007 = prefs.getBoolean(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_ews_2007), false);
        this._calendarId = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_gcalapi_calendarid), "");
        this._refreshToken = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_gcalapi_token), "");

        this._o365resource = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_o365_resource), "");
        this._o365token = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_o365_token), "");
        this._o365tenant = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_o365_tenant), "");

        this._ewsImpUser = prefs.getString(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_ews_impersonated_user), "");
        this._ewsImpEnabled = prefs.getBoolean(fetchId + ((MainV4Activity) main).getString(R.string.config_v4_ews_impersonation_enabled), false);

        // Direction is not read from preferences, so it is fixed at 0 here.
        this._direction = 0;
    }

    public String getLicenseKey() {
        return this._licenseKey;
    }

    public String getNodeId() {
        return this._nodeId;
    }

    public String getRoomName() {
        return this._roomName;
    }

    public int getDirection() {
        return this._direction;
    }

    public String getCalendarSource() {
        return this._calendarSource;
    }

    public boolean showOrganiser() {
        return this._showOrganiser;
    }

    public boolean showTitle() {
        return this._showTitle;
    }

    public String getCalendarId() {
        return this._calendarId;
    }

    public String getRefreshToken() {
        return this._refreshToken;
    }

    public String getO365token() {
        return this._o365token;
    }

    public String getO365resource() {
        return this._o365resource;
    }

    public String getO365tenant() {
        return this._o365tenant;
    }

    public String getEwsDomain() {
        return this._ewsDomain;
    }

    public String getEwsServerURL() {
        return this._ewsServerURL;
    }

    public String getEwsServiceAccount() {
        return this._ewsServiceAccount;
    }

    public String getEwsServiceAccountPassword() {
        return this._ewsServiceAccountPassword;
    }

    public String getEwsResourceEmail() {
        return this._ewsResourceEmail;
    }

    public boolean isEwsUseHTTP() {
        return this._ewsUseHTTP;
    }

    public boolean isEwsUse2007() {
        return this._ewsUse2007;
    }

    public boolean isEwsImpEnabled() { return this._ewsImpEnabled; }

    public String getEwsImpUser() {  return this._ewsImpUser; }

    public boolean isDemoMode() {
        return this._isDemoMode;
    }

    public void setIsDemoMode(boolean isDemoMode) {
        this._isDemoMode = isDemoMode;
    }

    public static CalendarProvider getDemoCalendarProvider(String nodeId) {
        // The room name shows the node ID plus one, so node "0" becomes "Test room 1". nodeId must
        // be a decimal integer string, or parseInt throws NumberFormatException.
        String name = "Test room " + Integer.toString((Integer.parseInt(nodeId) + 1));
        String licenseKey = "lic - " + nodeId;
        // Demo values: source "demo", both display flags on, a fixed calendar ID and token, and
        // all Office 365 and EWS settings empty or false.
        CalendarProvider provider = new CalendarProvider(licenseKey, nodeId,
                name, 0, "demo", true, true, "random123", "123", "", "", "", "", "", "", "", "",
                false, false, false, "");
        provider.setIsDemoMode(true);
        return provider;
    }

    @Override
    public boolean equals(Object o) {
        boolean same = false;
        if (o != null && o instanceof CalendarProvider) {
            CalendarProvider other = (CalendarProvider) o;
            // Direction, the display flags, the refresh token, the O365 token and the demo flag
            // are not compared. The O365 tenant and resource use Objects.equals, so two nulls
            // count as equal.
            if (this.getNodeId().equals(other.getNodeId())
                    && this.getRoomName().equals(other.getRoomName())
                    && this.getLicenseKey().equals(other.getLicenseKey())
                    && this.getCalendarSource().equals(other.getCalendarSource())
                    && this.getCalendarId().equals(other.getCalendarId())
                    && this.getEwsDomain().equals(other.getEwsDomain())
                    && this.getEwsServerURL().equals(other.getEwsServerURL())
                    && this.getEwsServiceAccount().equals(other.getEwsServiceAccount())
                    && this.getEwsServiceAccountPassword().equals(other.getEwsServiceAccountPassword())
                    && this.getEwsResourceEmail().equals(other.getEwsResourceEmail())
                    && this.isEwsUseHTTP() == other.isEwsUseHTTP()
                    && this.isEwsUse2007() == other.isEwsUse2007()
                    && Objects.equals(this.getO365tenant(), other.getO365tenant())
                    && Objects.equals(this.getO365resource(), other.getO365resource())
                    && this.isEwsImpEnabled() == other.isEwsImpEnabled()
                    && this.getEwsImpUser().equals(other.getEwsImpUser()) ) {

                same = true;
            }
        }
        return same;
    }

    @Override
    public int hashCode() {
        //hash on node, licence, source and calendar ID
        String hash = this.getNodeId() + ":" + this.getLicenseKey() + ":" + this.getCalendarSource() + ":" + this.getCalendarId();
        return hash.hashCode();
    }
}
