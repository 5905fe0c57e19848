/*
 * Stores a hashed PIN for each calendar event in a local SQLite table. It answers whether an event
 * has a PIN, whether a typed PIN matches, and whether the stored PIN is blank. insertPin writes
 * the MCrypt.md5 hash together with the event's end time, the check methods hash the user's input
 * the same way and compare, and deleteOldPins purges rows whose end time has passed. Every public
 * method opens the database itself and closes it before returning, so calls need no particular
 * order and keep no connection between them.
 */
package com.ixberio.roomdisplay.v4.library.pin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;

public class PinDBHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "pinDatabase";


    // Table Names
    private static final String TABLE_PINS = "goget_eventpins";


    // Common column names
    public static final String ROWID = "row_id";
    public static final String EVENTID = "event_id";
    public static final String TIMESTAMP_END = "timestamp_end";
    public static final String PIN_NUMBER = "pin_number";

    private static final String LOG = "PinDBHelper";

    // Query table
    private static final String SELECT_EVENT_PIN = "SELECT * FROM " + TABLE_PINS + " WHERE " + EVENTID + " = ?";


    // Table Create Statements
    // Pin table create statement
    private static final String CREATE_TABLE_PINS = "CREATE TABLE "

            + TABLE_PINS
            + "("

            + ROWID + " INTEGER PRIMARY KEY,"
            + EVENTID + " TEXT,"
            + TIMESTAMP_END + " INTEGER,"
            + PIN_NUMBER + " INTEGER"
            + ")";

    public PinDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_TABLE_PINS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version increase drops the pin table and recreates it empty, so all stored event
        // PINs are lost on upgrade.
        if (oldVersion < newVersion) {

            // on upgrade drop older tables
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PINS);

            // create new tables
            onCreate(db);
        }
    }

    public boolean checkPin(final CalendarEvent event, String userInput) {

        return checkPin(event.getEventID(), userInput);
    }

    /**
     * Compares only the first returned row's stored hash with the hash of userInput. It returns
     * false when the event has no row or when the query throws.
     */
    public boolean checkPin(final String event_id, String userInput) {

        boolean returnVal = false;

        final SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(SELECT_EVENT_PIN, new String[]{event_id});
            if (c != null && c.moveToFirst()) {
                // The stored value is the md5 string written by insertPin, so the input is hashed
                // the same way before the string comparison.
                final String hash = c.getString(c.getColumnIndex(PIN_NUMBER));
                returnVal = hash.equals(MCrypt.md5(userInput));
            }
        } catch (Throwable ex) {
            InformationHandler.logException(null, LOG, "checkPin", ex);
        } finally {
            if (c != null)
                c.close();
            if (db != null && db.isOpen())
                db.close();
        }

        return returnVal;
    }

    public boolean isPinNull(final CalendarEvent event) {

        return isPinNull(event.getEventID());
    }

    /**
     * True when the event has no row, or when its stored hash equals the hash of an empty entry.
     * hasPin and checkPin each open and close the database separately.
     */
    public boolean isPinNull(final String event_id) {

        return !hasPin(event_id) || checkPin(event_id, "");
    }

    public boolean bookedOnScreen(final CalendarEvent event) {

        return hasPin(event);
    }

    public boolean bookedOnScreen(final String event_id) {

        return hasPin(event_id);
    }

    public boolean hasPin(final CalendarEvent event) {

        return hasPin(event.getEventID());
    }

    /**
     * Counts matching rows without reading them. A failing query is logged and reported as false,
     * and the finally block still closes the cursor and the database.
     */
    public boolean hasPin(final String event_id) {

        final SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = null;
        try {
            boolean returnVal = false;

            try {
                c = db.rawQuery(SELECT_EVENT_PIN, new String[]{event_id});
                final int count = c.getCount();
                if (count > 0) {
                    returnVal = true;
                }
            } catch (Throwable ex) {
                InformationHandler.logException(null, LOG, "hasPin", ex);
            }
            return returnVal;
        } finally {
            if (c != null)
                c.close();
            if (db != null && db.isOpen())
                db.close();
        }
    }

    /**
     * Adds a row rather than replacing one, so repeated calls for the same event leave several
     * rows, and checkPin reads only the first of them. Returns the new row id, -1 if SQLite
     * rejects the insert, or 0 if an exception is caught.
     */
    public long insertPin(final CalendarEvent event, String pin) {

        final SQLiteDatabase db = this.getWritableDatabase();

        long result = 0;
        final String eventid = event.getEventID();


        try {
            final ContentValues values = new ContentValues();
            values.put(EVENTID, eventid);
            // Stored as epoch milliseconds so that deleteOldPins can compare it directly with
            // System.currentTimeMillis().
            values.put(TIMESTAMP_END, event.getEnd().getTime());
            values.put(PIN_NUMBER, MCrypt.md5(pin));

            result = db.insert(TABLE_PINS, null, values);
        } catch (Throwable ex) {
            InformationHandler.logException(null, LOG, "insertPin", ex);
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }

        return result;
    }

    public void deleteOldPins() {
        final SQLiteDatabase db = this.getWritableDatabase();
        final long millis = System.currentTimeMillis();
        // Removes pins whose event has ended. With an end of 1000 and a current time of 2000, 1000
        // < 2000 deletes the row; an event ending exactly now is kept until the next call.
        db.delete(TABLE_PINS, TIMESTAMP_END + " < ?", new String[]{Long.toString(millis)});
        db.close();
    }
}
