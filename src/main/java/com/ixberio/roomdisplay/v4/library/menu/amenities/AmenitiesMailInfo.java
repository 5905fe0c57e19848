/*
 * Carries the details of one amenity request and turns them into the subject and body of a mail.
 * The fragment fills it with the room name, organizer, meeting title and pressed amenity, and the
 * amenity's kind then picks either error-report or service-request wording. It is Parcelable: it
 * writes the amenity number followed by the three strings, and the parcel constructor reads them
 * back in that order.
 */
package com.ixberio.roomdisplay.v4.library.menu.amenities;

import android.os.Parcel;
import android.os.Parcelable;

public class AmenitiesMailInfo implements Parcelable {
    private String _roomname, _organizer, _meetingtitle;
    private AmenitiesButtonInfo.AmenitiesButtons _buttondata;

    /**
     * Strings start empty so getMail's length checks have a value to test when a setter is never
     * called. The amenity stays null until setMailInfo is called.
     */
    public AmenitiesMailInfo(){
        _roomname = "";
        _organizer = "";
        _meetingtitle = "";
    }

    public AmenitiesMailInfo(Parcel source){
        // The read order must match writeToParcel. The stored number is used as an index into
        // values(), which works because each amenity's value equals its position.
        _buttondata = AmenitiesButtonInfo.AmenitiesButtons.values()[source.readInt()];
        _roomname = source.readString();
        _organizer = source.readString();
        _meetingtitle = source.readString();
    }

    public void setRoomName(String roomname){
        _roomname = roomname;
    }

    public void setOrganizer(String organizer){
        _organizer = organizer;
    }

    public void setMeetingTitle(String meetingtitle){
        _meetingtitle = meetingtitle;
    }

    public void setMailInfo(AmenitiesButtonInfo.AmenitiesButtons buttondata){
        _buttondata = buttondata;
    }

    /**
     * Equipment buttons produce an error-report body. Every other case produces a service-request
     * body. Both list only the non-empty room, organizer and title; without button data the
     * service-request body leaves out the button line.
     */
    public String getMail(){
        return _buttondata != null && _buttondata.getType() == AmenitiesClass.EQUIPMENT? new StringBuilder().append("Hello!\n")
                .append("An error report has been sent from the following meeting rooms:\t\n\t\n")
                .append(_roomname.length() > 0 ? String.format("Room Name: %s\t\n\t\n", _roomname) : "")
                .append(_organizer.length() > 0 ? String.format("Organizer: %s\t\n", _organizer) : "")
                .append(_meetingtitle.length() > 0 ? String.format("Meeting title: %s\t\n", _meetingtitle) : "")
                .append(String.format("Error report for equipment type: %s\t\n", _buttondata.toString()))
                .append("Requesting immediate room assistance please.\t\n\t\n")
                .append("Please consider as urgent!")
                .toString()
        : new StringBuilder().append("Hello!\n")
                .append("A service request has been sent from the following meeting rooms:\t\n\t\n")
                .append(_roomname.length() > 0 ? String.format("Room Name: %s\t\n\t\n", _roomname) : "")
                .append(_organizer.length() > 0 ? String.format("Organizer: %s\t\n", _organizer) : "")
                .append(_meetingtitle.length() > 0 ? String.format("Meeting title: %s\t\n", _meetingtitle) : "")
                .append(_buttondata != null ? String.format("Message: %s button pressed\t\n", _buttondata.toString()) : "")
                .append("Requesting immediate room assistance please.\t\n\t\n")
                .append("Please consider as urgent!")
                .toString();
    }

    public String getSubject(){
        // For example, PRINTER is equipment and gives the error-report subject, while COFFEE, or
        // no amenity at all, gives the service-request subject.
        return _buttondata != null && _buttondata.getType() == AmenitiesClass.EQUIPMENT? "Error report from meeting room" : "Service request from meeting room";
    }

    public AmenitiesButtonInfo.AmenitiesButtons getMailInfo(){
        return _buttondata;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_buttondata.getValue());
        dest.writeString(_roomname);
        dest.writeString(_organizer);
        dest.writeString(_meetingtitle);
    }

    /**
     * Used by the Android framework to rebuild instances from a parcel. It is declared without a
     * type argument, so both methods return Object.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new AmenitiesMailInfo(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new AmenitiesMailInfo[size];
        }
    };
}
