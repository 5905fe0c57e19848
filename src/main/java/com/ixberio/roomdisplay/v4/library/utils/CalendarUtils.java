package com.ixberio.roomdisplay.v4.library.utils;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.checkin.CheckinHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Static helpers for events and times. Day, hour and minute fields come from the deprecated Date
 * getters, so they follow the device's default time zone.
 */
public class CalendarUtils {
    /**
     * Gets the start of the day that lies the given number of days after the given date.
     *
     * @return Date at midnight of that day.
     */
    public static Date getNextDay(Date currentDate, int skipDays) {
        Date returnV = null;
        // Adds whole 24-hour blocks, then rebuilds the date from year, month and day to drop the
        // time of day. Example: 10:30 on the 5th with skipDays 1 gives 00:00 on the 6th.
        Date currentD = new Date(currentDate.getTime() + (86400000L * skipDays));
        returnV = new Date(currentD.getYear(), currentD.getMonth(), currentD.getDate());
        return returnV;
    }

    public static long getTimeLeft(Date current, Date next) {
        long returnV = 0;
        // Seconds and milliseconds are dropped on both ends, so the result is whole minutes in
        // milliseconds. Example: 10:00:59 to 10:05:01 gives 300000.
        long start = new Date(current.getYear(), current.getMonth(), current.getDate(), current.getHours(), current.getMinutes()).getTime();
        long end = new Date(next.getYear(), next.getMonth(), next.getDate(), next.getHours(), next.getMinutes()).getTime();
        returnV = end - start;
        return returnV;
    }

    /**
     * Verifies if a calendar event is currently running.
     *
     * @param cal    Calendar event.
     * @param ctTime Date with current time.
     * @return true if the event is currently running.
     */
    public static Boolean isCurrent(CalendarEvent cal, Date ctTime) {
        // A null event or one without a begin gives false.
        Boolean returnV = false;
        if (!isEventNull(cal)) {
            long tn = ctTime.getTime();
            long tb = cal.getBegin().getTime();
            long te = cal.getEnd().getTime();
            // Both bounds are inclusive, so an event whose end equals ctTime still counts as
            // running.
            if (tb <= tn && te >= tn) returnV = true;
            else returnV = false;
        }
        return returnV;
    }

    /**
     * Checks if an event is null. Dependent on CalendarEvent.getBegin not to return null.
     *
     * @param cal The calendar event.
     * @return true if event is null.
     */
    public static Boolean isEventNull(CalendarEvent cal) {
        return cal == null || cal.getBegin() == null;
    }

    /**
     * Returns the first CalendarEvent that overlaps the given event, or null if none is found.
     *
     * @param newEvent The event to check.
     * @param calArray The calendar events.
     * @return The conflicting CalendarEvent or null.
     */
    public static CalendarEvent isConflicting(CalendarEvent newEvent, ArrayList<CalendarEvent> calArray) {
        // newEvent needs a begin and an end; a null calArray gives null. The loop stops at the
        // first event beginning after newEvent and ignores events after it, so the result holds
        // only when calArray is sorted by begin. Events that end at or before newEvent's begin are
        // skipped.
        CalendarEvent returnV = null;
        if (calArray != null) {

            for (CalendarEvent cal : calArray) {
                if (newEvent.getBegin().before(cal.getBegin())) {
                    // Touching ends do not conflict. isEqual compares only day of month, hour and
                    // minute, so an end at 10:00:30 against a begin at 10:00 also counts as
                    // touching.
                    if (newEvent.getEnd().before(cal.getBegin()) || ClockUtil.isEqual(newEvent.getEnd(), cal.getBegin())) {
                        // New event ends before first scheduled meeting.
                        returnV = null;
                    } else {
                        // Conflict found.
                        returnV = cal;
                    }
                    break;
                } else if (newEvent.getBegin().before(cal.getEnd())) {
                    // Event begin is conflicting with current meeting
                    returnV = cal;
                    break;
                }
            }
        }
        return returnV;
    }

    /**
     * Checks whether the 15 minutes starting at the given time are free of meetings.
     *
     * @param beginDate The time to check from.
     * @param calArray  The list of meetings on the calendar.
     * @return true if no meeting is found in those 15 minutes.
     */
    public static boolean isFree(Date beginDate, ArrayList<CalendarEvent> calArray) {
        // a minimum of 15 minutes for a set of results.
        Date endDate = new Date(beginDate.getTime() + (60000 * 15));
        // Same early exit and sorted-order rule as isConflicting, applied to the 15 minutes after
        // beginDate. A null or empty list means free.
        boolean returnV = true;
        if (calArray != null) {

            for (CalendarEvent cal : calArray) {
                if (beginDate.before(cal.getBegin())) {
                    if (endDate.before(cal.getBegin()) || ClockUtil.isEqual(endDate, cal.getBegin())) {
                        // Reservation ends before first scheduled meeting.
                        returnV = true;
                    } else {
                        // Conflict found.
                        returnV = false;
                    }
                    break;
                } else if (beginDate.before(cal.getEnd())) {
                    // Reservation found.
                    returnV = false;
                    break;
                }
            }
        }
        return returnV;
    }


    /**
     * Moves the slot to the end of each conflicting event until nothing conflicts. Example: 30
     * minutes from 10:00 with a meeting from 10:15 to 11:00 retries from 11:00 and returns
     * 11:00-11:30. Each back-to-back conflict adds one level of recursion.
     */
    public static CalendarEvent getFirstAvilableSlot(Date beginDate, int eventMinuteLength, ArrayList<CalendarEvent> calArray) {
        CalendarEvent testSlot = new CalendarEvent();
        testSlot.setBegin(beginDate);
        testSlot.setEnd(new Date(beginDate.getTime() + (60000L * eventMinuteLength)));
        
        CalendarEvent conflict = isConflicting(testSlot, calArray);
        if (conflict != null) {
        	testSlot = getFirstAvilableSlot(conflict.getEnd(), eventMinuteLength, calArray);
        }
        
        return testSlot;
    }
    
    /**
     * True only when nothing conflicts and the slot ends on the same month and day of month as
     * beginDate. Example: 23:30 plus 30 minutes ends at 00:00 the next day and gives false.
     */
    public static boolean getIsAvilableSlot(Date beginDate, int eventMinuteLength, ArrayList<CalendarEvent> calArray) {
        CalendarEvent testSlot = new CalendarEvent();
        testSlot.setBegin(beginDate);
        testSlot.setEnd(new Date(beginDate.getTime() + (60000L * eventMinuteLength)));
        
        CalendarEvent conflict = isConflicting(testSlot, calArray);
        
        Date slotEnd = testSlot.getEnd();
        
        if (conflict == null && (slotEnd.getMonth() == beginDate.getMonth()) && (slotEnd.getDate() == beginDate.getDate()))
        	return true;
        
        return false;
    }

    /**
     * Gets the minutes available between the end of the given event and the next one. For the last
     * event it counts up to displayEndTime, or to the start of the next day if that is null. Returns
     * zero if the event is not found or less than 15 minutes are available.
     *
     * @param currentEvent   The current event.
     * @param calendar       The events array.
     * @param countInfinite  If the next event is on another day: true counts up to displayEndTime (or the start of the next day if that is null), false gives zero.
     * @param displayEndTime Time to count up to.
     * @return Minutes available.
     */
    public static int getTimeToNextEvent(CalendarEvent currentEvent, ArrayList<CalendarEvent> calendar,
                                         boolean countInfinite, Date displayEndTime) {
        int returnV = 0;
        // currentEvent is matched with equals. A value of -1 also covers a null calendar, so the
        // size checks below never see null.
        int pos = getEventPosition(currentEvent, calendar);
        if (pos != -1) {
            if (pos == calendar.size() - 1) {
                if (displayEndTime != null) {
                    returnV = getMeetingLength(currentEvent.getEnd(), displayEndTime);
                } else {
                    // No more events today.
                    Date endTime = getNextDay(new Date(currentEvent.getBegin().getTime()), 1);
                    // Counts to midnight after the day the event begins. Example: an end at 16:30
                    // gives 450.
                    returnV = getMeetingLength(currentEvent.getEnd(), endTime);

                }
            } else {
                CalendarEvent next = calendar.get(pos + 1);
                // Next event is on another day.
                if (next.getBegin().getDate() != currentEvent.getBegin().getDate()) {
                    // Only the day of month is compared to decide that the next event is on
                    // another day.
                    if (countInfinite) {
                        returnV = getMeetingLength(currentEvent.getEnd(), displayEndTime != null ? displayEndTime
                                : getNextDay(new Date(currentEvent.getBegin().getTime()), 1));
                    } else {
                        returnV = 0;
                    }
                } else {
                    // Overlapping events give a negative gap, which the check below turns into 0.
                    returnV = getMeetingLength(currentEvent.getEnd(), next.getBegin());
                }
            }

            // Negative counts are cleared here too.
            if (returnV < 15) {
                // No point on telling people they can book for 1 minute or 14.
                returnV = 0;
            }
        }
        return returnV;
    }

    /**
     * Gets the position in the given array.
     *
     * @param currentEvent The event to find the position of.
     * @param calArray     The array to check.
     * @return The position of the CalendarEvent in the given array. -1 if not found.
     */
    public static int getEventPosition(CalendarEvent currentEvent, ArrayList<CalendarEvent> calArray) {
        // Returns the first match, so a duplicate later in the list is never reported. Null inputs
        // give -1.
        int returnV = -1;
        if (currentEvent != null && calArray != null) {
            int counter = 0;
            for (CalendarEvent c : calArray) {
                if (c.equals(currentEvent)) {
                    returnV = counter;
                    break;
                }
                counter++;
            }
        }
        return returnV;
    }

    /**
     * Rounds the end time to a quarter hour when it lies within 7 minutes of one. So if a meeting
     * ends on 1:53 it will return 2:00. Times already on a quarter hour are returned unchanged.
     *
     * @param endTimeIn End time to check.
     * @return The recalculated end time.
     */
    public static Date findCloses15(Date endTimeIn) {
        // Works on a copy, so the caller's Date is left unchanged. Seconds and milliseconds are
        // kept.
        Date endTime = new Date(endTimeIn.getTime());
        int minutes = endTime.getMinutes();
        if (minutes != 0) {
            // Check if even 15
            minutes = minutes % 15;
            // minutes % 15 is 0 to 14, so the zero test alone catches :15, :30 and :45.
            if (minutes == 0 || minutes == 15){
                // Even time, no worries about it.
                return endTime;
            }

            // Candidates are tried in the order 15, 30, 45, 60, then 0 of the same hour, and the
            // first within 7 minutes wins. Every minute lies within 7 of some quarter, so a
            // rounding always happens. Minute 7 goes down to :00 and minute 8 goes up to :15.
            // Example: at 1:53 the distances are 38, 23, 8 and 7 minutes, so :60 wins and the
            // result is 2:00.
            Date newEndTime = (Date) endTime.clone();
            newEndTime.setMinutes(15);
            if (Math.abs(endTime.getTime() - newEndTime.getTime()) / 60000 <= 7) {
                endTime.setMinutes(15);
            } else {
                newEndTime = (Date) endTime.clone();
                newEndTime.setMinutes(30);
                if (Math.abs(endTime.getTime() - newEndTime.getTime()) / 60000 <= 7) {
                    endTime.setMinutes(30);
                } else {
                    newEndTime = (Date) endTime.clone();
                    newEndTime.setMinutes(45);
                    if (Math.abs(endTime.getTime() - newEndTime.getTime()) / 60000 <= 7) {
                        endTime.setMinutes(45);
                    } else {
                        newEndTime = (Date) endTime.clone();
                        newEndTime.setMinutes(60);
                        if (Math.abs(endTime.getTime() - newEndTime.getTime()) / 60000 <= 7) {
                            // Round up to the next full hour.
                            endTime.setMinutes(0);
                            // Zeroing the minutes and then adding one hour reaches the next full
                            // hour, also across midnight.
                            endTime = new Date(endTime.getTime() + 3600000);
                        } else {
                            newEndTime = (Date) endTime.clone();
                            newEndTime.setMinutes(0);
                            if (Math.abs(endTime.getTime() - newEndTime.getTime()) / 60000 <= 7) {
                                endTime.setMinutes(0);
                            }
                        }
                    }
                }
            }
        }
        return endTime;
    }

    /**
     * Checks if now is within given span of minutes.
     *
     * @param current   Where in time to check.
     * @param eventTime Time of event to be checked.
     * @param max       span to check in minutes.
     * @param before    Check before or after time.
     * @return True if it's within span.
     */
    public static boolean isWithinSpan(Date current, Date eventTime, int max, boolean before) {
        boolean returnV = false;
        if (before) {
            // With before set, any time at or after eventTime minus max counts, with no upper
            // bound. With before cleared, any time at or before eventTime plus max counts, with no
            // lower bound.
            Date limit = new Date(eventTime.getTime() - (max * 60000L));
            if (current.equals(limit) || current.after(limit)) {
                returnV = true;
            }
        } else {
            Date limit = new Date(eventTime.getTime() + (max * 60000L));
            if (current.equals(limit) || current.before(limit)) {
                returnV = true;
            }
        }
        return returnV;
    }

    public static boolean isInCheckinSpan(Calendar current, Calendar eventTime, CheckinHandler checkinHandler) {
        // Clones keep eventTime unchanged. The window runs inclusive from getPendingBefore minutes
        // before to getPendingAfter minutes after.
        Calendar before = (Calendar) eventTime.clone();
        before.add(Calendar.MINUTE, 0 - checkinHandler.getPendingBefore());
        Calendar after = (Calendar) eventTime.clone();
        after.add(Calendar.MINUTE, checkinHandler.getPendingAfter());
        return current.compareTo(before) >= 0 && current.compareTo(after) <= 0;
    }

    public static Calendar dateToCalendar(Date date){
        // Uses the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }


    public static boolean isWithinIgnoreSpan(Date current, Date eventTime, int max) {
        boolean returnV = false;
        Date limit = new Date(eventTime.getTime() + (60000L * max));
        // Strictly after the limit, so a time exactly eventTime plus max gives false.
        if (current.after(limit)) {
            returnV = true;
        }
        return returnV;
    }

    /**
     * Gets the meeting length.
     *
     * @param startDate From date.
     * @param endDate   Until date.
     * @return The difference in minutes between two dates.
     */
    public static int getMeetingLength(Date startDate, Date endDate) {
        // Integer division truncates toward zero: 89 seconds gives 1 and -89 seconds gives -1.
        return (int) ((endDate.getTime() - startDate.getTime()) / 1000 / 60);
    }

    /**
     * Returns a new date shifted by the given time zone offset. The whole part of the offset is
     * added as hours, then the fractional part as that share of an hour (0.5 adds 30 minutes).
     *
     * @param time     Original time.
     * @param timeZone Time to add.
     * @return New adjusted time.
     */
    public static Date addTimeZoneOffset(Date time, double timeZone) {
        Date returnV = null;
        // The cast truncates toward zero. Example: 5.5 gives ipart 5 and fpart 0.5, and -3.5 gives
        // -3 and -0.5.
        long ipart = (long) timeZone;
        double fpart = timeZone - ipart;
        // work the hours.
        long l = time.getTime() + (3600000L * (int) ipart);
        Date nDate = new Date(l);
        // now minutes
        l = nDate.getTime() + (60000L * Math.round(fpart * 60));
        nDate = new Date(l);
        returnV = nDate;
        return returnV;
    }
}
