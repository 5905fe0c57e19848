/*
 * Holds a room display's settings as nullable boxed fields, plus further ConfigData objects keyed
 * by name in bookOtherRooms, and moves them to and from JSON with Gson. toJson writes the whole
 * object with a plain Gson instance, while fromJson reads through a builder that also registers
 * ConfigDataAdapterFactory. confirmData checks the license fields against a digest from
 * MCrypt.md5, and stripSettings copies those license fields and a few others into a fresh object.
 * hidePassword and showPassword rewrite only the EWS password in place and each undoes the other,
 * so that field's form depends on which one ran last. parseTimeToLong turns "HH:mm" text into
 * seconds after midnight.
 */
package com.ixberio.roomdisplay.v4.library.settings;

import android.util.Base64;

import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Plain settings bean whose public fields are also reached directly, for example by stripSettings,
 * so the getters and setters are not the only way in. Gson reads and writes the fields by
 * reflection. Renaming a field therefore changes its JSON key, and JSON saved under the old name
 * will no longer fill it.
 */
public class ConfigData {

    /**
     * A private final instance field that is neither static nor transient, so the default Gson in
     * toJson writes it into the output as a key next to the settings.
     */
    private final int CONFIG_DATA_VERSION = 0;

    /**
     * Every setting below is a boxed type whose default is null, meaning "not set". Auto-unboxing
     * one, for example in if (config_v4_app_demo), throws NullPointerException when it is null, so
     * callers must check for null first. A default Gson also leaves null fields out of toJson
     * output.
     */
    public String config_push_id;

    /**
     * One of the three strings confirmData joins into its digest, after app_licensekey and before
     * config_v4_license_expire.
     */
    public String mac_address;
    public Boolean app_demo;
    public Boolean app_registered;
    /**
     * Must be non-null for confirmData to return true, and it is the first part of the string that
     * confirmData digests.
     */
    public String app_licensekey;
    public Boolean app_offline;
    /**
     * Compared by confirmData with String.equals against MCrypt.md5 output, so it must match that
     * output exactly, including letter case.
     */
    public String app_license_data;

    public Integer config_v4_major_version;
    public String config_v4_calendar_source;
    public String config_v4_o365_resource;
    public String config_v4_o365_token;
    public String config_v4_o365_tenant;
    public String config_v4_gcalapi_calendarid;
    public String config_v4_gcalapi_token;
    public String config_v4_ews_url;
    public String config_v4_ews_domain;
    public String config_v4_ews_username;
    /**
     * Holds either the readable password or the form hidePassword writes, depending on whether
     * hidePassword or showPassword ran last. stripSettings copies whichever form is present.
     */
    public String config_v4_ews_password;
    public String config_v4_ews_impersonated_user;
    public String config_v4_ews_resource_email;
    public Boolean config_v4_ews_http;
    public Boolean config_v4_ews_2007;
    public Boolean config_v4_networkcheck_enabled;
    public Boolean config_v4_autostart_enabled;
    public Boolean config_v4_hiddenmenu_enabled;
    public Boolean config_v4_nightscreen_enabled;
    public Long config_v4_nightscreen_start;
    public Long config_v4_nightscreen_end;
    public Boolean config_v4_bootup_enabled;
    public Boolean config_v4_update_enabled;
    public String config_v4_roomname;
    public Boolean config_v4_show_title;
    public Boolean config_v4_show_organizer;
    public Float config_v4_textscale;
    public String config_v4_background_url;
    public String config_v4_logo_url;
    public Long config_v4_booking_available_from;
    public Long config_v4_booking_available_to;
    public Boolean config_v4_showinput;
    public Boolean config_v4_requireinput;
    public Boolean config_v4_pending_enabled;
    public Integer config_v4_pending_before;
    public Integer config_v4_pending_after;
    public String config_v4_settings_pin;
    public Integer config_v4_settings_version;
    public Boolean config_v4_quickbook_enabled;
    public Boolean config_v4_screenprotection_enabled;
    public Boolean config_v4_repair_enabled;
    public Boolean config_v4_delete_enabled;
    public Boolean config_v4_endearly_enabled;
    public Boolean config_v4_extend_enabled;
    /**
     * confirmData appends this value as decimal text, or nothing when it is null. Changing it
     * after app_license_data was made therefore makes confirmData return false.
     */
    public Long config_v4_license_expire;
    public Boolean config_v4_translation_default;
    public Boolean config_v4_title_focus;
    public Boolean config_v4_minimize_logo;
    public Boolean config_v4_defaultfont;
    public Boolean config_v5_one_time_pin_enabled;
    public Boolean config_v5_amenities_enabled;
    public Boolean config_v5_amenities_seat_enabled;
    public Integer config_v5_amenities_seat_amount;
    public Boolean config_v5_amenities_equipment_button_1;
    public Boolean config_v5_amenities_equipment_button_2;
    public Boolean config_v5_amenities_equipment_button_3;
    public Boolean config_v5_amenities_equipment_button_4;
    public Boolean config_v5_amenities_equipment_button_5;
    public Boolean config_v5_amenities_equipment_button_6;
    public Boolean config_v5_amenities_equipment_button_7;
    public Boolean config_v5_amenities_equipment_button_8;
    public Boolean config_v5_amenities_service_button_1;
    public Boolean config_v5_amenities_service_button_2;
    public Boolean config_v5_smtp_enabled;
    public Boolean config_v5_smtp_auth_enabled;
    public String config_v5_smtp_username;
    /**
     * hidePassword and showPassword never touch this field, so it keeps whatever form it was
     * given.
     */
    public String config_v5_smtp_password;
    public String config_v5_smtp_host;
    public String config_v5_smtp_port;
    public String config_v5_smtp_from;
    public Boolean config_v5_smtp_ssl_enabled;
    public Boolean config_v5_smtp_tls_enabled;
    public String config_v5_amenities_smtp_equipment_receiver;
    public String config_v5_amenities_smtp_service_receiver;
    public String config_v5_background_color_available;
    public String config_v5_background_color_pending;
    public String config_v5_background_color_busy;
    public Boolean config_v4_hide_menu_button;

    public Boolean config_v4_ews_impersonation_enabled;
    public Boolean config_v4_show_inputname;
    public Boolean config_v4_require_inputname;

    /**
     * Maps a string key to a whole nested ConfigData. toJson serializes each nested object
     * recursively, including that object's own bookOtherRooms map.
     */
    public HashMap<String,ConfigData> bookOtherRooms;

    /**
     * Gson builds objects through an available no-argument constructor. That means an object read
     * by fromJson starts with an empty map unless the JSON or the adapter factory supplies a
     * value.
     */
    public ConfigData() {
        // Each new instance, including the fresh one made by stripSettings, gets its own empty
        // map, so getBookOtherRooms does not return null after construction.
        bookOtherRooms = new HashMap<String,ConfigData>();
    }

    public Boolean getConfig_v4_show_inputname() {
        return config_v4_show_inputname;
    }

    public void setConfig_v4_show_inputname(Boolean config_v4_show_inputname) {
        this.config_v4_show_inputname = config_v4_show_inputname;
    }

    public Boolean getConfig_v4_require_inputname() {
        return config_v4_require_inputname;
    }

    public void setConfig_v4_require_inputname(Boolean config_v4_require_inputname) {
        this.config_v4_require_inputname = config_v4_require_inputname;
    }

    /**
     * Returns the map itself, not a copy, and there is no setter. Callers add or remove rooms by
     * changing this map directly, and those changes show up in this object's toJson output.
     */
    public HashMap<String, ConfigData> getBookOtherRooms() {
        return bookOtherRooms;
    }

    public Integer getConfig_v4_major_version() {
        return config_v4_major_version;
    }

    public void setConfig_v4_major_version(Integer config_v4_major_version) {
        this.config_v4_major_version = config_v4_major_version;
    }

    public String getMac_address() {
        return mac_address;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public Boolean getApp_demo() {
        return app_demo;
    }

    public void setApp_demo(Boolean app_demo) {
        this.app_demo = app_demo;
    }

    public Boolean getApp_registered() {
        return app_registered;
    }

    public void setApp_registered(Boolean app_registered) {
        this.app_registered = app_registered;
    }

    public String getApp_licensekey() {
        return app_licensekey;
    }

    public void setApp_licensekey(String app_licensekey) {
        this.app_licensekey = app_licensekey;
    }

    public Boolean getApp_offline() {
        return app_offline;
    }

    public void setApp_offline(Boolean app_offline) {
        this.app_offline = app_offline;
    }

    public String getApp_license_data() {
        return app_license_data;
    }

    public void setApp_license_data(String app_license_data) {
        this.app_license_data = app_license_data;
    }

    public String getConfig_v4_calendar_source() {
        return config_v4_calendar_source;
    }

    public void setConfig_v4_calendar_source(String config_v4_calendar_source) {
        this.config_v4_calendar_source = config_v4_calendar_source;
    }

    public String getConfig_v4_o365_resource() {
        return config_v4_o365_resource;
    }

    public void setConfig_v4_o365_resource(String config_v4_o365_resource) {
        this.config_v4_o365_resource = config_v4_o365_resource;
    }

    public String getConfig_v4_o365_token() {
        return config_v4_o365_token;
    }

    public void setConfig_v4_o365_token(String config_v4_o365_token) {
        this.config_v4_o365_token = config_v4_o365_token;
    }

    public String getConfig_v4_o365_tenant() {
        return config_v4_o365_tenant;
    }

    /**
     * Stores the argument as the tenant string with no check, so null or empty values are kept as
     * given.
     */
    public void setConfig_v4_o365_tenant(String config_v4_o365_tenat) {
        this.config_v4_o365_tenant = config_v4_o365_tenat;
    }

    public String getConfig_v4_gcalapi_calendarid() {
        return config_v4_gcalapi_calendarid;
    }

    public void setConfig_v4_gcalapi_calendarid(String config_v4_gcalapi_calendarid) {
        this.config_v4_gcalapi_calendarid = config_v4_gcalapi_calendarid;
    }

    public String getConfig_v4_gcalapi_token() {
        return config_v4_gcalapi_token;
    }

    public void setConfig_v4_gcalapi_token(String config_v4_gcalapi_token) {
        this.config_v4_gcalapi_token = config_v4_gcalapi_token;
    }

    public String getConfig_v4_ews_url() {
        return config_v4_ews_url;
    }

    public void setConfig_v4_ews_url(String config_v4_ews_url) {
        this.config_v4_ews_url = config_v4_ews_url;
    }

    public String getConfig_v4_ews_domain() {
        return config_v4_ews_domain;
    }

    public void setConfig_v4_ews_domain(String config_v4_ews_domain) {
        this.config_v4_ews_domain = config_v4_ews_domain;
    }

    public String getConfig_v4_ews_username() {
        return config_v4_ews_username;
    }

    public void setConfig_v4_ews_username(String config_v4_ews_username) {
        this.config_v4_ews_username = config_v4_ews_username;
    }

    public String getConfig_v4_ews_password() {
        return config_v4_ews_password;
    }

    public void setConfig_v4_ews_password(String config_v4_ews_password) {
        this.config_v4_ews_password = config_v4_ews_password;
    }

    public String getConfig_v4_ews_resource_email() {
        return config_v4_ews_resource_email;
    }

    public void setConfig_v4_ews_resource_email(String config_v4_ews_resource_email) {
        this.config_v4_ews_resource_email = config_v4_ews_resource_email;
    }

    public Boolean getConfig_v4_ews_http() {
        return config_v4_ews_http;
    }

    public void setConfig_v4_ews_http(Boolean config_v4_ews_http) {
        this.config_v4_ews_http = config_v4_ews_http;
    }

    public Boolean getConfig_v4_ews_2007() {
        return config_v4_ews_2007;
    }

    public void setConfig_v4_ews_2007(Boolean config_v4_ews_2007) {
        this.config_v4_ews_2007 = config_v4_ews_2007;
    }

    public Boolean getConfig_v4_networkcheck_enabled() {
        return config_v4_networkcheck_enabled;
    }

    public void setConfig_v4_networkcheck_enabled(Boolean config_v4_networkcheck_enabled) {
        this.config_v4_networkcheck_enabled = config_v4_networkcheck_enabled;
    }

    public Boolean getConfig_v4_autostart_enabled() {
        return config_v4_autostart_enabled;
    }

    public void setConfig_v4_autostart_enabled(Boolean config_v4_autostart_enabled) {
        this.config_v4_autostart_enabled = config_v4_autostart_enabled;
    }

    public Boolean getConfig_v4_hiddenmenu_enabled() {
        return config_v4_hiddenmenu_enabled;
    }

    public void setConfig_v4_hiddenmenu_enabled(Boolean config_v4_hiddenmenu_enabled) {
        this.config_v4_hiddenmenu_enabled = config_v4_hiddenmenu_enabled;
    }

    public Boolean getConfig_v4_nightscreen_enabled() {
        return config_v4_nightscreen_enabled;
    }

    public void setConfig_v4_nightscreen_enabled(Boolean config_v4_nightscreen_enabled) {
        this.config_v4_nightscreen_enabled = config_v4_nightscreen_enabled;
    }

    public Long getConfig_v4_nightscreen_start() {
        return config_v4_nightscreen_start;
    }

    public void setConfig_v4_nightscreen_start(Long config_v4_nightscreen_start) {
        this.config_v4_nightscreen_start = config_v4_nightscreen_start;
    }

    public Long getConfig_v4_nightscreen_end() {
        return config_v4_nightscreen_end;
    }

    public void setConfig_v4_nightscreen_end(Long config_v4_nightscreen_end) {
        this.config_v4_nightscreen_end = config_v4_nightscreen_end;
    }

    public Boolean getConfig_v4_bootup_enabled() {
        return config_v4_bootup_enabled;
    }

    public void setConfig_v4_bootup_enabled(Boolean config_v4_bootup_enabled) {
        this.config_v4_bootup_enabled = config_v4_bootup_enabled;
    }

    public Boolean getConfig_v4_update_enabled() {
        return config_v4_update_enabled;
    }

    public void setConfig_v4_update_enabled(Boolean config_v4_update_enabled) {
        this.config_v4_update_enabled = config_v4_update_enabled;
    }

    public String getConfig_v4_roomname() {
        return config_v4_roomname;
    }

    public void setConfig_v4_roomname(String config_v4_roomname) {
        this.config_v4_roomname = config_v4_roomname;
    }

    public Boolean getConfig_v4_show_title() {
        return config_v4_show_title;
    }

    public void setConfig_v4_show_title(Boolean config_v4_show_title) {
        this.config_v4_show_title = config_v4_show_title;
    }

    public Boolean getConfig_v4_show_organizer() {
        return config_v4_show_organizer;
    }

    public void setConfig_v4_show_organizer(Boolean config_v4_show_organizer) {
        this.config_v4_show_organizer = config_v4_show_organizer;
    }

    public Float getConfig_v4_textscale() {
        return config_v4_textscale;
    }

    public void setConfig_v4_textscale(Float config_v4_textscale) {
        this.config_v4_textscale = config_v4_textscale;
    }

    public String getConfig_v4_background_url() {
        return config_v4_background_url;
    }

    public void setConfig_v4_background_url(String config_v4_background_url) {
        this.config_v4_background_url = config_v4_background_url;
    }

    public String getConfig_v4_logo_url() {
        return config_v4_logo_url;
    }

    public void setConfig_v4_logo_url(String config_v4_logo_url) {
        this.config_v4_logo_url = config_v4_logo_url;
    }

    public Long getConfig_v4_booking_available_from() {
        return config_v4_booking_available_from;
    }

    public void setConfig_v4_booking_available_from(Long config_v4_booking_available_from) {
        this.config_v4_booking_available_from = config_v4_booking_available_from;
    }

    public Long getConfig_v4_booking_available_to() {
        return config_v4_booking_available_to;
    }

    public void setConfig_v4_booking_available_to(Long config_v4_booking_available_to) {
        this.config_v4_booking_available_to = config_v4_booking_available_to;
    }

    public Boolean getConfig_v4_showinput() {
        return config_v4_showinput;
    }

    public void setConfig_v4_showinput(Boolean config_v4_showinput) {
        this.config_v4_showinput = config_v4_showinput;
    }

    public Boolean getConfig_v4_requireinput() {
        return config_v4_requireinput;
    }

    public void setConfig_v4_requireinput(Boolean config_v4_requireinput) {
        this.config_v4_requireinput = config_v4_requireinput;
    }

    public Boolean getConfig_v4_pending_enabled() {
        return config_v4_pending_enabled;
    }

    public void setConfig_v4_pending_enabled(Boolean config_v4_pending_enabled) {
        this.config_v4_pending_enabled = config_v4_pending_enabled;
    }

    public Integer getConfig_v4_pending_before() {
        return config_v4_pending_before;
    }

    public void setConfig_v4_pending_before(Integer config_v4_pending_before) {
        this.config_v4_pending_before = config_v4_pending_before;
    }

    public Integer getConfig_v4_pending_after() {
        return config_v4_pending_after;
    }

    public void setConfig_v4_pending_after(Integer config_v4_pending_after) {
        this.config_v4_pending_after = config_v4_pending_after;
    }

    public String getConfig_v4_settings_pin() {
        return config_v4_settings_pin;
    }

    public void setConfig_v4_settings_pin(String config_v4_settings_pin) {
        this.config_v4_settings_pin = config_v4_settings_pin;
    }

    public Integer getConfig_v4_settings_version() {
        return config_v4_settings_version;
    }

    public void setConfig_v4_settings_version(Integer config_v4_settings_version) {
        this.config_v4_settings_version = config_v4_settings_version;
    }

    public Boolean getConfig_v4_quickbook_enabled() {
        return config_v4_quickbook_enabled;
    }

    public void setConfig_v4_quickbook_enabled(Boolean config_v4_quickbook_enabled) {
        this.config_v4_quickbook_enabled = config_v4_quickbook_enabled;
    }

    public Boolean getConfig_v4_screenprotection_enabled() {
        return config_v4_screenprotection_enabled;
    }

    public void setConfig_v4_screenprotection_enabled(Boolean config_v4_screenprotection_enabled) {
        this.config_v4_screenprotection_enabled = config_v4_screenprotection_enabled;
    }

    public Boolean getConfig_v4_repair_enabled() {
        return config_v4_repair_enabled;
    }

    public void setConfig_v4_repair_enabled(Boolean config_v4_repair_enabled) {
        this.config_v4_repair_enabled = config_v4_repair_enabled;
    }

    public Boolean getConfig_v4_delete_enabled() {
        return config_v4_delete_enabled;
    }

    public void setConfig_v4_delete_enabled(Boolean config_v4_delete_enabled) {
        this.config_v4_delete_enabled = config_v4_delete_enabled;
    }

    public Boolean getConfig_v4_endearly_enabled() {
        return config_v4_endearly_enabled;
    }

    public void setConfig_v4_endearly_enabled(Boolean config_v4_endearly_enabled) {
        this.config_v4_endearly_enabled = config_v4_endearly_enabled;
    }

    public Boolean getConfig_v4_extend_enabled() {
        return config_v4_extend_enabled;
    }

    public void setConfig_v4_extend_enabled(Boolean config_v4_extend_enabled) {
        this.config_v4_extend_enabled = config_v4_extend_enabled;
    }

    public Long getConfig_v4_license_expire() {
        return config_v4_license_expire;
    }

    public void setConfig_v4_license_expire(Long config_v4_license_expire) {
        this.config_v4_license_expire = config_v4_license_expire;
    }

    public Boolean getConfig_v4_translation_default() {
        return config_v4_translation_default;
    }

    public void setConfig_v4_translation_default(Boolean config_v4_translation_default) {
        this.config_v4_translation_default = config_v4_translation_default;
    }

    public Boolean getConfig_v4_title_focus() {
        return config_v4_title_focus;
    }

    public void setConfig_v4_title_focus(Boolean config_v4_title_focus) {
        this.config_v4_title_focus = config_v4_title_focus;
    }

    public Boolean getConfig_v4_minimize_logo() {
        return config_v4_minimize_logo;
    }

    public void setConfig_v4_minimize_logo(Boolean config_v4_minimize_logo) {
        this.config_v4_minimize_logo = config_v4_minimize_logo;
    }

    public Boolean getConfig_v4_defaultfont() {
        return config_v4_defaultfont;
    }

    public void setConfig_v4_defaultfont(Boolean config_v4_defaultfont) {
        this.config_v4_defaultfont = config_v4_defaultfont;
    }

    public Boolean getConfig_v5_one_time_pin_enabled() {
        return config_v5_one_time_pin_enabled;
    }

    public void setConfig_v5_one_time_pin_enabled(Boolean config_v5_one_time_pin_enabled) {
        this.config_v5_one_time_pin_enabled = config_v5_one_time_pin_enabled;
    }

    public String getConfig_push_id() {
        return config_push_id;
    }

    public void setConfig_push_id(String config_push_id) {
        this.config_push_id = config_push_id;
    }

    public Boolean getConfig_v5_amenities_enabled() {
        return config_v5_amenities_enabled;
    }

    public void setConfig_v5_amenities_enabled(Boolean config_v5_amenities_enabled) {
        this.config_v5_amenities_enabled = config_v5_amenities_enabled;
    }

    public Boolean getConfig_v5_amenities_seat_enabled() {
        return config_v5_amenities_seat_enabled;
    }

    public void setConfig_v5_amenities_seat_enabled(Boolean config_v5_amenities_seat_enabled) {
        this.config_v5_amenities_seat_enabled = config_v5_amenities_seat_enabled;
    }

    public Integer getConfig_v5_amenities_seat_amount() {
        return config_v5_amenities_seat_amount;
    }

    public void setConfig_v5_amenities_seat_amount(Integer config_v5_amenities_seat_amount) {
        this.config_v5_amenities_seat_amount = config_v5_amenities_seat_amount;
    }

    public Boolean getConfig_v5_amenities_equipment_button_1() {
        return config_v5_amenities_equipment_button_1;
    }

    public void setConfig_v5_amenities_equipment_button_1(Boolean config_v5_amenities_equipment_button_1) {
        this.config_v5_amenities_equipment_button_1 = config_v5_amenities_equipment_button_1;
    }

    public Boolean getConfig_v5_amenities_equipment_button_2() {
        return config_v5_amenities_equipment_button_2;
    }

    public void setConfig_v5_amenities_equipment_button_2(Boolean config_v5_amenities_equipment_button_2) {
        this.config_v5_amenities_equipment_button_2 = config_v5_amenities_equipment_button_2;
    }

    public Boolean getConfig_v5_amenities_equipment_button_3() {
        return config_v5_amenities_equipment_button_3;
    }

    public void setConfig_v5_amenities_equipment_button_3(Boolean config_v5_amenities_equipment_button_3) {
        this.config_v5_amenities_equipment_button_3 = config_v5_amenities_equipment_button_3;
    }

    public Boolean getConfig_v5_amenities_equipment_button_4() {
        return config_v5_amenities_equipment_button_4;
    }

    public void setConfig_v5_amenities_equipment_button_4(Boolean config_v5_amenities_equipment_button_4) {
        this.config_v5_amenities_equipment_button_4 = config_v5_amenities_equipment_button_4;
    }

    public Boolean getConfig_v5_amenities_equipment_button_5() {
        return config_v5_amenities_equipment_button_5;
    }

    public void setConfig_v5_amenities_equipment_button_5(Boolean config_v5_amenities_equipment_button_5) {
        this.config_v5_amenities_equipment_button_5 = config_v5_amenities_equipment_button_5;
    }

    public Boolean getConfig_v5_amenities_equipment_button_6() {
        return config_v5_amenities_equipment_button_6;
    }

    public void setConfig_v5_amenities_equipment_button_6(Boolean config_v5_amenities_equipment_button_6) {
        this.config_v5_amenities_equipment_button_6 = config_v5_amenities_equipment_button_6;
    }

    public Boolean getConfig_v5_amenities_equipment_button_7() {
        return config_v5_amenities_equipment_button_7;
    }

    public void setConfig_v5_amenities_equipment_button_7(Boolean config_v5_amenities_equipment_button_7) {
        this.config_v5_amenities_equipment_button_7 = config_v5_amenities_equipment_button_7;
    }

    public Boolean getConfig_v5_amenities_equipment_button_8() {
        return config_v5_amenities_equipment_button_8;
    }

    public void setConfig_v5_amenities_equipment_button_8(Boolean config_v5_amenities_equipment_button_8) {
        this.config_v5_amenities_equipment_button_8 = config_v5_amenities_equipment_button_8;
    }

    public Boolean getConfig_v5_amenities_service_button_1() {
        return config_v5_amenities_service_button_1;
    }

    public void setConfig_v5_amenities_service_button_1(Boolean config_v5_amenities_service_button_1) {
        this.config_v5_amenities_service_button_1 = config_v5_amenities_service_button_1;
    }

    public Boolean getConfig_v5_amenities_service_button_2() {
        return config_v5_amenities_service_button_2;
    }

    public void setConfig_v5_amenities_service_button_2(Boolean config_v5_amenities_service_button_2) {
        this.config_v5_amenities_service_button_2 = config_v5_amenities_service_button_2;
    }

    public Boolean getConfig_v5_smtp_enabled() {
        return config_v5_smtp_enabled;
    }

    public void setConfig_v5_smtp_enabled(Boolean config_v5_smtp_enabled) {
        this.config_v5_smtp_enabled = config_v5_smtp_enabled;
    }

    public Boolean getConfig_v5_smtp_auth_enabled() {
        return config_v5_smtp_auth_enabled;
    }

    public void setConfig_v5_smtp_auth_enabled(Boolean config_v5_smtp_auth_enabled) {
        this.config_v5_smtp_auth_enabled = config_v5_smtp_auth_enabled;
    }

    public String getConfig_v5_smtp_username() {
        return config_v5_smtp_username;
    }

    public void setConfig_v5_smtp_username(String config_v5_smtp_username) {
        this.config_v5_smtp_username = config_v5_smtp_username;
    }

    public String getConfig_v5_smtp_password() {
        return config_v5_smtp_password;
    }

    public void setConfig_v5_smtp_password(String config_v5_smtp_password) {
        this.config_v5_smtp_password = config_v5_smtp_password;
    }

    public String getConfig_v5_smtp_host() {
        return config_v5_smtp_host;
    }

    public void setConfig_v5_smtp_host(String config_v5_smtp_host) {
        this.config_v5_smtp_host = config_v5_smtp_host;
    }

    public String getConfig_v5_smtp_port() {
        return config_v5_smtp_port;
    }

    public void setConfig_v5_smtp_port(String config_v5_smtp_port) {
        this.config_v5_smtp_port = config_v5_smtp_port;
    }

    public String getConfig_v5_smtp_from() {
        return config_v5_smtp_from;
    }

    public void setConfig_v5_smtp_from(String config_v5_smtp_from) {
        this.config_v5_smtp_from = config_v5_smtp_from;
    }

    public Boolean getConfig_v5_smtp_ssl_enabled() {
        return config_v5_smtp_ssl_enabled;
    }

    public void setConfig_v5_smtp_ssl_enabled(Boolean config_v5_smtp_ssl_enabled) {
        this.config_v5_smtp_ssl_enabled = config_v5_smtp_ssl_enabled;
    }

    public Boolean getConfig_v5_smtp_tls_enabled() {
        return config_v5_smtp_tls_enabled;
    }

    public void setConfig_v5_smtp_tls_enabled(Boolean config_v5_smtp_tls_enabled) {
        this.config_v5_smtp_tls_enabled = config_v5_smtp_tls_enabled;
    }

    public String getConfig_v5_amenities_smtp_equipment_receiver() {
        return config_v5_amenities_smtp_equipment_receiver;
    }

    public void setConfig_v5_amenities_smtp_equipment_receiver(String config_v5_amenities_smtp_equipment_receiver) {
        this.config_v5_amenities_smtp_equipment_receiver = config_v5_amenities_smtp_equipment_receiver;
    }

    public String getConfig_v5_amenities_smtp_service_receiver() {
        return config_v5_amenities_smtp_service_receiver;
    }

    public void setConfig_v5_amenities_smtp_service_receiver(String config_v5_amenities_smtp_service_receiver) {
        this.config_v5_amenities_smtp_service_receiver = config_v5_amenities_smtp_service_receiver;
    }

    public String getConfig_v5_background_color_available() {
        return config_v5_background_color_available;
    }

    public void setConfig_v5_background_color_available(String config_v5_background_color_available) {
        this.config_v5_background_color_available = config_v5_background_color_available;
    }

    public String getConfig_v5_background_color_pending() {
        return config_v5_background_color_pending;
    }

    public void setConfig_v5_background_color_pending(String config_v5_background_color_pending) {
        this.config_v5_background_color_pending = config_v5_background_color_pending;
    }

    public String getConfig_v5_background_color_busy() {
        return config_v5_background_color_busy;
    }

    public void setConfig_v5_background_color_busy(String config_v5_background_color_busy) {
        this.config_v5_background_color_busy = config_v5_background_color_busy;
    }

    public Boolean getConfig_v4_hide_menu_button() {
        return config_v4_hide_menu_button;
    }

    public void setConfig_v4_hide_menu_button(Boolean config_v4_hide_menu_button) {
        this.config_v4_hide_menu_button = config_v4_hide_menu_button;
    }

    public Boolean getConfig_v4_ews_impersonation_enabled() {
        return config_v4_ews_impersonation_enabled;
    }

    public void setConfig_v4_ews_impersonation_enabled(Boolean config_v4_ews_impersonation_enabled) {
        this.config_v4_ews_impersonation_enabled = config_v4_ews_impersonation_enabled;
    }

    public String getConfig_v4_ews_impersonated_user() {
        return config_v4_ews_impersonated_user;
    }

    public void setConfig_v4_ews_impersonated_user(String config_v4_ews_impersonated_user) {
        this.config_v4_ews_impersonated_user = config_v4_ews_impersonated_user;
    }

    /**
     * Serializes all non-static, non-transient fields, including the nested bookOtherRooms
     * entries, with a default Gson that has no ConfigDataAdapterFactory registered. The output
     * that fromJson reads can therefore be shaped differently from what this method writes.
     */
    public String toJson() {
        // This fallback is returned only when Gson throws, so a failure gives an empty JSON object
        // instead of null or an exception.
        String ret = "{}";
        try {
            Gson g = new Gson();
            ret = g.toJson(this);
        } catch (Throwable ex) {
            // The failure is only printed. The caller gets "{}" and cannot tell it apart from a
            // real object with every field unset.
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Unlike toJson, this method catches nothing, so malformed JSON reaches the caller as a Gson
     * exception. When json is null or an empty document, Gson returns null instead of an object,
     * so callers must check the result before use.
     */
    public static ConfigData fromJson(String json) {
        // The factory is registered on a fresh builder on every call, so it takes part in reading
        // ConfigData here and in no other Gson instance.
        Gson g = new GsonBuilder()
                .registerTypeAdapterFactory(new ConfigDataAdapterFactory())
                .create();
        // Fields missing from the JSON keep what the constructor gave them: null for the boxed
        // settings and an empty map for bookOtherRooms. The adapter factory can change this.
        return g.fromJson(json, ConfigData.class);
    }

    /**
     * Rebuilds the license digest and compares it with the stored app_license_data. It returns
     * false when any of the three string inputs is null. The checks are joined with &&, so
     * MCrypt.md5 runs only after all three null tests pass. For app_licensekey "K", mac_address
     * "M" and config_v4_license_expire 123, the digested text is "KM123". With the expiry null it
     * is "KM". Reordering the pieces would make every stored app_license_data fail to match.
     */
    public boolean confirmData() {
        boolean ret = false;
        if (                mac_address != null &&
                            app_licensekey != null &&
                            app_license_data != null &&
                            MCrypt.md5(app_licensekey + mac_address + ( config_v4_license_expire != null ? Long.toString(config_v4_license_expire) : "")).equals(app_license_data)) {
            // Reached only when all four conditions hold. Every other path leaves the initial
            // false in place.
            ret = true;
        }
        return ret;
    }

    /**
     * Returns Object's class-and-hash text, not the settings. Use toJson to see the field values.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Converts "HH:mm" text into seconds after midnight. For example, "08:30" gives 8*3600 + 30*60
     * = 30600. On a ParseException, such as "abc", it returns null instead of throwing, so callers
     * must check for null.
     */
    public static Long parseTimeToLong(String time) {
        Long ret = null;
        try {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between threads. The formatter is lenient by default, so an out-of-range hour
            // carries into the next day. For example, "25:10" parses as 01:10 on the following day
            // and gives 4200.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date d = sdf.parse(time);

            // The Calendar and the formatter both use the default time zone, so the hour and
            // minute read back here are the ones that were parsed.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            // Only the hour and minute are used, so the result is always between 0 and 86340. This
            // range fits in an int before it is boxed as a Long.
            ret = Long.valueOf(calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60);
        }
        catch (ParseException ex) {
        }
        // Stays null when parsing failed, because the catch block does nothing.
        return ret;
    }

    /**
     * Builds a new object that holds only eight copied fields. Every other setting is null and
     * bookOtherRooms is a new empty map. The copy keeps mac_address, app_licensekey,
     * app_license_data and config_v4_license_expire, which are all the inputs confirmData reads.
     * So confirmData gives the same answer on the copy as on the source. A null argument throws
     * NullPointerException.
     */
    public static ConfigData stripSettings(ConfigData configData) {
        ConfigData outData = new ConfigData();
        outData.mac_address = configData.mac_address;
        outData.app_licensekey = configData.app_licensekey;
        outData.app_license_data = configData.app_license_data;
        outData.config_v4_roomname = configData.config_v4_roomname;
        outData.config_v4_license_expire = configData.config_v4_license_expire;
        outData.config_v4_major_version = configData.config_v4_major_version;
        // Both passwords are copied in whatever form they currently have, hidden or readable,
        // because nothing here calls hidePassword or showPassword.
        outData.config_v4_ews_password = configData.config_v4_ews_password;
        outData.config_v5_smtp_password = configData.config_v5_smtp_password;
        return outData;
    }

    /**
     * Changes only config_v4_ews_password in place. The text goes to UTF-8 bytes, then Base64
     * text, then mCrypt.encrypt, then hex text through MCrypt.bytesToHex. Calling it twice wraps
     * an already-hidden value again, and then one showPassword call no longer gives back the
     * readable password.
     */
    public void hidePassword() {
        try {
            MCrypt mCrypt = new MCrypt();
            // A null or empty password is left as it is, so an empty value stays empty and not a
            // hex string.
            if (config_v4_ews_password != null && !config_v4_ews_password.isEmpty()) {
                // Base64.DEFAULT adds line breaks to the encoded text. showPassword decodes with
                // the same flag, and that decoding accepts those line breaks.
                String base64_root_password = Base64.encodeToString(config_v4_ews_password.getBytes("UTF-8"), Base64.DEFAULT);
                // The field is assigned only after encryption succeeds. If any step throws, the
                // password keeps its previous form.
                config_v4_ews_password = MCrypt.bytesToHex(mCrypt.encrypt(base64_root_password));
            }
        }
        catch (Throwable ex) {
            // Failures are printed and swallowed, so the caller cannot tell whether the password
            // was transformed.
            ex.printStackTrace();
        }
    }

    /**
     * Reverses hidePassword step by step: the hex text goes to mCrypt.decrypt, the resulting bytes
     * become a string, Base64 decoding is applied, and the result is read as UTF-8. It expects a
     * value that hidePassword produced. On any exception the field is left unchanged and the error
     * is only printed.
     */
    public void showPassword() {
        try {
            MCrypt mCrypt = new MCrypt();
            // The same null and empty guard as hidePassword, so an empty password passes through
            // both methods unchanged.
            if (config_v4_ews_password != null && !config_v4_ews_password.isEmpty()) {
                // Builds the string with the platform default charset. This is fine here because
                // the decrypted bytes are Base64 text.
                String decoded_root_password = new String(mCrypt.decrypt(config_v4_ews_password));
                // This second decode gives back the original UTF-8 password bytes that
                // hidePassword encoded.
                decoded_root_password = new String(Base64.decode(decoded_root_password, Base64.DEFAULT), "UTF-8");
                config_v4_ews_password = decoded_root_password;
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing ConfigData. It is not a
     * field of ConfigData, so toJson does not serialize it.
     */
    class SpecialField {
        byte[] field;

        /**
         * Returns the array itself, not a copy, so changes the caller makes to it affect this
         * object.
         */
        public byte[] getRawData() {
            return field;
        }

        /**
         * Gives the stored bytes as text through MCrypt.bytesToHex, the same helper hidePassword
         * uses.
         */
        public String getData() {
            return MCrypt.bytesToHex(field);
        }

        public void setData(String s) {
        }
    }
}
