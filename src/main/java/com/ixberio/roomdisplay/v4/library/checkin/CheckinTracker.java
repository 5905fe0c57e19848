/*
 * Keeps per-event check-in records in a local SQLite table of event id, checked-in flag, and start
 * and end times in milliseconds. doCheckIn asks isInDatabase first, then updates the existing row
 * or inserts a new one; reads use the first matching row. Each method opens the database, does its
 * work and closes it. Errors are logged rather than thrown, so reads fall back to false and writes
 * to 0. deleteOldCheckIns prunes rows by end time.
 */
package com.ixberio.roomdisplay.v4.library.checkin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

/**
 * One row per event_id is intended, but the schema has no unique constraint. doCheckIn keeps it
 * that way by updating when a row already exists. The public methods are synchronized: they share
 * this helper's one database, which each of them closes when done.
 */
public class CheckinTracker extends SQLiteOpenHelper {
	private static final String LOG = "CheckinTracker";

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "CheckinDatabase";

	// Table Names
	private static final String TABLE_CHECKIN = "checkin_table";

	// Common column names
	public static final String ROWID = "row_id";
	public static final String EVENTID = "event_id";
	public static final String IS_CHECKEDIN = "is_checkedin";
	public static final String TIMESTAMP_START = "timestamp_start";
	public static final String TIMESTAMP_END = "timestamp_end";

	// Table Create Statements
	// Create table
	private static final String CREATE_TABLE_CHECKIN = "CREATE TABLE "
			+ TABLE_CHECKIN + "(" + ROWID + " INTEGER PRIMARY KEY," + EVENTID
			+ " TEXT," + IS_CHECKEDIN + " INTEGER," + TIMESTAMP_START + " INTEGER" + ","
			+ TIMESTAMP_END + " INTEGER" + ")";

	/**
	 * Shared by isCheckedIn and isInDatabase; the event id is bound as an argument rather than
	 * concatenated into the SQL.
	 */
	private static final String SELECT_EVENT_CHECKIN = "SELECT * FROM "
			+ TABLE_CHECKIN + " WHERE " + EVENTID + " = ?";

	// Constructor
	public CheckinTracker(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CHECKIN);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table discards every stored check-in, and the recreated table starts empty.
		if (oldVersion < newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKIN);
			onCreate(db);
		}
	}

	public boolean isCheckedIn(CalendarEvent event) {
		return isCheckedIn(event.getEventID());
	}
	
	// Get the checked-in state of an event
	public synchronized boolean isCheckedIn(String event_id) {
		boolean check_value = false;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery(SELECT_EVENT_CHECKIN, new String[] { event_id });
			if (c != null && c.moveToFirst()) {
				// Only a stored 1 counts. A row written with 0, as doCheckIn(event, false) does,
				// or no matching row at all, leaves the result false.
				int is_checkedin = c.getInt(c.getColumnIndex(IS_CHECKEDIN));
				if (is_checkedin == 1)
					check_value = true;
				else
					check_value = false;
			}
		} catch (Throwable ex) {
			InformationHandler.logException(null, LOG, "isCheckedIn", ex);
		} finally {
			if (c != null)
				c.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return check_value;
	}
	
	public boolean isInDatabase(CalendarEvent event){
		return this.isInDatabase(event.getEventID());
	}
	
	public synchronized boolean isInDatabase(String eventId){
		boolean inDatabase = false;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery(SELECT_EVENT_CHECKIN, new String[] { eventId });

			// Counts every row with this id, so duplicate rows still report true.
			int count = c.getCount();
			if (count > 0)
				inDatabase = true;
			else
				inDatabase = false;
		} catch (Throwable ex) {
			InformationHandler.logException(null, LOG, "isInDatabase", ex);
		} finally {
			if (c != null)
				c.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return inDatabase;
	}

	public long doCheckIn(CalendarEvent event) {
		return this.doCheckIn(event, true);
	}
	
	/**
	 * The nested isInDatabase call takes the same monitor again, which Java's reentrant locks
	 * allow, so the check and the write happen under one lock. The return value is a changed-row
	 * count after an update but a new row id after an insert.
	 */
	public synchronized long doCheckIn(CalendarEvent event, boolean checkedin) {
		if (isInDatabase(event)){
			return updateCheckInEvent(event, checkedin);
		} else {
			return insertCheckInEvent(event, checkedin);
		}
	}
	
	private long updateCheckInEvent(CalendarEvent event, boolean checkedin){
		long result = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		try {

			String where = EVENTID + " = ?";
			String[] whereArgs = { event.getEventID() };

			ContentValues values = new ContentValues();
			values.put(EVENTID, event.getEventID());
			// Begin and end are stored as epoch milliseconds from Date.getTime(), the unit
			// deleteOldCheckIns compares against.
			values.put(TIMESTAMP_START, event.getBegin().getTime());
			values.put(TIMESTAMP_END, event.getEnd().getTime());
			values.put(IS_CHECKEDIN, checkedin ? 1 : 0);

			result = db.update(TABLE_CHECKIN, values, where, whereArgs);
		} catch (Throwable ex) {
			InformationHandler.logException(null, LOG, "doCheckIn", ex);
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
		return result;
	}
	
	private long insertCheckInEvent(CalendarEvent event, boolean checkedin){
		long result = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// creating content values
			ContentValues values = new ContentValues();
			values.put(EVENTID, event.getEventID());
			values.put(TIMESTAMP_START, event.getBegin().getTime());
			values.put(TIMESTAMP_END, event.getEnd().getTime());
			values.put(IS_CHECKEDIN, checkedin ? 1 : 0);

			// insert row
			result = db.insert(TABLE_CHECKIN, null, values);
		} catch (Throwable ex) {
			InformationHandler.logException(null, LOG, "doCheckIn", ex);
			if (db != null && db.isOpen())
				db.close();
			// If insert throws, the write is retried as an update on a freshly opened database;
			// that update returns 0 when no row matches.
			return updateCheckInEvent(event, checkedin);
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
		return result;
	}

	// Try to delete booked events that are no longer used (+7 days)
	public synchronized void deleteOldCheckIns() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Removes rows whose end lies more than 604800000 ms before now. For example, at now =
			// 1,000,000,000,000, any row ending before 999,395,200,000 is deleted.
			db.delete(TABLE_CHECKIN, TIMESTAMP_END + " < ?",
					new String[] { Long.toString(System.currentTimeMillis() - 604800000) });
		} catch (Throwable ex) {
			InformationHandler.logException(null, LOG, "deleteOldCheckIns", ex);
		}
		// Reached even when delete throws, because the catch above swallows the exception.
		db.close();
	}

}
