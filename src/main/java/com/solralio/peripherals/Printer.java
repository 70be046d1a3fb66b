/*
 * Holds a printer record (local id, name, address, driver, default and favorite flags, update
 * time) and converts it to and from a Parcel. writeToParcel and the private Parcel constructor
 * must use the same field order: four strings, two ints standing for booleans, then one string.
 */
package com.solralio.peripherals;

import android.os.Parcel;
import android.os.Parcelable;

public class Printer implements android.os.Parcelable
{
	private String mLocalId;
	private String mName;
	private String mAddress;
	private String mDriver;
	private boolean mIsDefault;
	private boolean mIsFavorite;
	private String mUpdatedAt;

	private static final String TAG = "PrinterParcel";

	/**
	 * Android rebuilds Printer objects from a Parcel through this creator; newArray supplies typed
	 * arrays.
	 */
	public static final Parcelable.Creator<Printer> CREATOR = new Parcelable.Creator<Printer>() {

		@Override
		public Printer createFromParcel(Parcel source)
		{
			return new Printer(source);
		}

		@Override
		public Printer[] newArray(int size)
		{
			return new Printer[size];
		}
	};

	private Printer(Parcel in)
	{
		this.setLocalId(in.readString());
		this.setName(in.readString());
		this.setAddress(in.readString());
		this.setDriver(in.readString());
		// Only 1 reads back as true, matching the 1 or 0 that writeToParcel writes.
		this.setDefault(in.readInt() == 1);
		this.setFavorite(in.readInt() == 1);
		this.setUpdatedAt(in.readString());
	}

	/**
	 * All strings start null and both flags false; a null string is written and read back as null.
	 */
	public Printer()
	{
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.getLocalId());
		dest.writeString(this.getName());
		dest.writeString(this.getAddress());
		dest.writeString(this.getDriver());
		// Booleans go out as ints, and this position must match the constructor's reads.
		dest.writeInt(this.isDefault() ? 1 : 0);
		dest.writeInt(this.isFavorite() ? 1 : 0);
		dest.writeString(this.getUpdatedAt());
	}

	public String getLocalId() {
		return mLocalId;
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getDriver() {
		return mDriver;
	}

	public boolean isDefault() {
		return mIsDefault;
	}

	public boolean isFavorite() {
		return mIsFavorite;
	}

	public String getUpdatedAt() { return mUpdatedAt; }

	public void setDefault(boolean aDefault) {
		mIsDefault = aDefault;
	}

	public void setLocalId(String mLocalId) {
		this.mLocalId = mLocalId;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public void setDriver(String mDriver) {
		this.mDriver = mDriver;
	}

	public void setFavorite(boolean favorite) {
		mIsFavorite = favorite;
	}

	public void setUpdatedAt(String mUpdatedAt) {
		this.mUpdatedAt = mUpdatedAt;
	}
}
