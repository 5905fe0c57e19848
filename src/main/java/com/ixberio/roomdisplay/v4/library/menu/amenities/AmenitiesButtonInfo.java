/*
 * Describes the amenity buttons of the room display menu. The nested enum lists ten amenities and
 * maps each one to its button and row view ids, its display label, its kind (equipment or service)
 * and the preference key that switches it on. AmenitiesClass walks the enum in declaration order
 * to build the menu, and AmenitiesMailInfo uses the label and kind to word its mail. The outer
 * class is an immutable holder of four resource ints and an enabled flag.
 */
package com.ixberio.roomdisplay.v4.library.menu.amenities;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

public class AmenitiesButtonInfo {

    private final int _button;
    private final int _item;
    private final int _title;
    private final int _catagory;
    private final boolean _enabled;

    /**
     * Shortcut for the full constructor with enabled set to true.
     */
    public AmenitiesButtonInfo(final int button, final int item, final int title, final int catagory) {
        this(button, item, title, catagory, true);
    }

    public AmenitiesButtonInfo(final int button, final int item, final int title, final int catagory, final boolean enabled) {
        _button = button;
        _item = item;
        _title = title;
        _catagory = catagory;
        _enabled = enabled;
    }

    public int getButton() {
        return _button;
    }

    public int getItem() {
        return _item;
    }

    public int getTitle() {
        return _title;
    }

    public int getCatagory() {
        return _catagory;
    }

    public boolean getEnabled() {
        return _enabled;
    }

    /**
     * Declaration order matters here. AmenitiesClass iterates values() in this order, so rows are
     * shown, hidden and swapped in this sequence, and AmenitiesMailInfo rebuilds an entry from a
     * parcel by indexing values() with the stored number.
     */
    public enum AmenitiesButtons{
        /**
         * Each value number equals the constant's position (0 to 9). Adding or reordering
         * constants must keep them equal, or a parcelled entry comes back as a different amenity.
         */
        PROJECTOR(0),
        PHONE(1),
        SCREEN(2),
        WHITEBOARD(3),
        WIFI(4),
        AC(5),
        PRINTER(6),
        ORDER(7),
        COFFEE(8),
        VIDEO_CONFERENCE(9);

        /**
         * These kinds mirror AmenitiesClass.EQUIPMENT and SERVICE, which callers compare getType()
         * against, so the two pairs must keep the same numbers.
         */
        public static final int EQUIPMENT = 1;
        public static final int SERVICE = 2;

        private int value;

        private AmenitiesButtons(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps each amenity to its clickable button view in the amenities layout, numbered from
         * one in declaration order; for example WIFI (value 4) gets button 5. The -1 default is
         * reached only by a constant that has no case.
         */
        public int getButtonId(){
            switch (this){
                case PROJECTOR:
                    return R.id.v4_amenities_button_1;
                case PHONE:
                    return R.id.v4_amenities_button_2;
                case SCREEN:
                    return R.id.v4_amenities_button_3;
                case WHITEBOARD:
                    return R.id.v4_amenities_button_4;
                case WIFI:
                    return R.id.v4_amenities_button_5;
                case AC:
                    return R.id.v4_amenities_button_6;
                case PRINTER:
                    return R.id.v4_amenities_button_7;
                case ORDER:
                    return R.id.v4_amenities_button_8;
                case COFFEE:
                    return R.id.v4_amenities_button_9;
                case VIDEO_CONFERENCE:
                    return R.id.v4_amenities_button_10;
                default:
                    return -1;
            }
        }

        /**
         * Same mapping as getButtonId, but for the row container that AmenitiesClass shows, hides
         * or moves.
         */
        public int getItemId(){
            switch (this){
                case PROJECTOR:
                    return R.id.v4_amenities_item_1;
                case PHONE:
                    return R.id.v4_amenities_item_2;
                case SCREEN:
                    return R.id.v4_amenities_item_3;
                case WHITEBOARD:
                    return R.id.v4_amenities_item_4;
                case WIFI:
                    return R.id.v4_amenities_item_5;
                case AC:
                    return R.id.v4_amenities_item_6;
                case PRINTER:
                    return R.id.v4_amenities_item_7;
                case ORDER:
                    return R.id.v4_amenities_item_8;
                case COFFEE:
                    return R.id.v4_amenities_item_9;
                case VIDEO_CONFERENCE:
                    return R.id.v4_amenities_item_10;
                default:
                    return -1;
            }
        }

        @Override
        public String toString(){
            switch (this){
                case PROJECTOR:
                    return "Projector";
                case PHONE:
                    return "Conference phone";
                case SCREEN:
                    return "TV/Monitor";
                case WHITEBOARD:
                    return "Whiteboard";
                case WIFI:
                    return "Wifi";
                case AC:
                    return "Climate";
                case PRINTER:
                    return "Printer";
                case ORDER:
                    return "Order";
                case COFFEE:
                    return "Coffee";
                case VIDEO_CONFERENCE:
                    return "Video Conference";
                default:
                    return "Unknown";
            }
        }

        /**
         * Derived from getType, so a change to the grouping there also changes this text; an
         * unknown kind yields an empty string.
         */
        public String getTypeString(){
            switch (getType()){
                case EQUIPMENT:
                    return "Equipment";
                case SERVICE:
                    return "Service";
                default:
                    return "";
            }
        }

        /**
         * Eight amenities count as equipment, and only ORDER and COFFEE are services. The kind
         * decides which receiver setting gates the button and whether the mail is an error report
         * or a service request.
         */
        public int getType(){
            switch (this){
                case PROJECTOR:
                case PHONE:
                case SCREEN:
                case WHITEBOARD:
                case WIFI:
                case AC:
                case PRINTER:
                case VIDEO_CONFERENCE:
                    return EQUIPMENT;
                case ORDER:
                case COFFEE:
                    return SERVICE;
                default:
                    return -1;
            }
        }

        /**
         * Reads this amenity's on/off setting through PreferenceWrapper, passing false as the
         * fallback. Equipment and service keys are numbered separately: ORDER and COFFEE use
         * service keys 1 and 2, and VIDEO_CONFERENCE, declared last, uses equipment key 8 after
         * PRINTER's 7. The Activity supplies the key strings from its resources.
         */
        public boolean getEnabled(final SharedPreferences prefs, final Activity main){
            switch (this){
                case PROJECTOR:
                    return PreferenceWrapper.getBoolean(prefs, main.getString(R.string.config_v5_amenities_equipment_button_1), false);
                case PHONE:
                    return PreferenceWrapper.getBoolean(prefs, main.getString(R.string.config_v5_amenities_equipment_button_2), false);
                case SCREEN:
                    return PreferenceWrapper.getBoolean(prefs, main.getString(R.string.config_v5_amenities_equipment_button_3), false);
                case WHITEBOARD:
                    return PreferenceWrapper.getBoolean(prefs, main.getString(R.string.config_v5_amenities_equipment_button_4), false);
                case WIFI:
                    return PreferenceWrapper.getBoolean(prefs, main.getString(R.string.config_v5_amenities_equipment_button_5), false);
                case AC:
                    return PreferenceWrapper.getBoolean(prefs, main.getString(R.string.config_v5_amenities_equipment_button_6), false);
                case PRINTER:
                    return PreferenceWrapper.getBoolean(prefs, main.getString(R.string.config_v5_amenities_equipment_button_7), false);
                case ORDER:
                    return PreferenceWrapper.getBoolean(prefs, main.getString(R.string.config_v5_amenities_service_button_1), false);
                case COFFEE:
                    return PreferenceWrapper.getBoolean(prefs, main.getString(R.string.config_v5_amenities_service_button_2), false);
                case VIDEO_CONFERENCE:
                    return PreferenceWrapper.getBoolean(prefs, main.getString(R.string.config_v5_amenities_equipment_button_8), false);
                default:
                    return false;
            }
        }

    }
}
