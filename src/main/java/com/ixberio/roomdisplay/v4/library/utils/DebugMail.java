package com.ixberio.roomdisplay.v4.library.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for a debug file name and whether that file is in memory or on an SD card.
 */
public class DebugMail implements Parcelable {

	/**
	 * Filename of the debug file. This filename is just the filename. It does
	 * not include the full path!
	 */
	private String _filename;

	/**
	 * Boolean which saves if the debug file is saved in memory or on a SD card.
	 */
	private boolean _fromMemory;

	// The basic constructor, with 0 parameters
	public DebugMail() {
		_filename = "";
		_fromMemory = false;
	}

	// A constructor that receives a parcel and outputs our 'DebugMail' object
	// again.
	public DebugMail(Parcel in) {
		// Fields are read in the same order writeToParcel writes them: the string first, then the
		// byte.
		_filename = in.readString();
		// The boolean travels as a byte. Any non-zero byte reads as true.
		_fromMemory = in.readByte() != 0;
	}

	public void setFilename(String filename) {
		_filename = filename;
	}

	public String getFilename() {
		return _filename;
	}

	public void setFromMemory(boolean value) {
		_fromMemory = value;
	}

	public boolean getFromMemory() {
		return _fromMemory;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Our method to take our objects properties and write them to 'dest'
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_filename);
		dest.writeByte((byte) (_fromMemory ? 1 : 0));
	}

	/**
	 * A mandatory static CREATOR field that generates instances of our
	 * class from a parcel
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel in) {
			return new DebugMail(in);
		}

		@Override
		public Object[] newArray(int size) {
			return new DebugMail[size];
		}
	};

}
