/*
 * Lets a Region cross Android parcels by writing its fields in a fixed order that the private
 * constructor reads back in the same order. The order is: a version string, ID, value,
 * description, code, rank, then latitude, longitude and radius as floats, where 0 stands for an
 * absent value.
 */
package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Region;

public class RegionParcel implements Parcelable {

	public Region Region;
	
	public RegionParcel() {
		Region = new Region();
	}

	public RegionParcel(Region item) {
		Region = item;
	}

	@Override
	public String toString() {
		return Region.toString();
	}
	
	/* ---------- Parcelable ---------- */
	
	public static final Creator<RegionParcel> CREATOR = new Creator<RegionParcel>() {
		public RegionParcel createFromParcel(Parcel in) {
			return new RegionParcel(in);
		}
		public RegionParcel[] newArray(int size) {
			return new RegionParcel[size];
		}
	};
	
	private RegionParcel(Parcel in) {
		this();
		// The string must still be read to keep the following reads aligned, even though its
		// content is unused.
		in.readString();	// version: ignored
		Region.ID = in.readInt();
		Region.Value = in.readString();
		Region.Description = in.readString();
		Region.Code = in.readString();
		Region.Rank = in.readInt();
		float value = in.readFloat();
		// A stored 0 leaves the field as new Region() set it, so a real coordinate of 0 comes back
		// unset.
		if(value != 0) Region.Latitude = value;
		value = in.readFloat();
		if(value != 0) Region.Longitude = value;
		value = in.readFloat();
		if(value != 0) Region.Radius = value;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The version leads every parcel in this package so readers can pick the layout it was
		// written with.
		dest.writeString(RSSConnection.Version.toString());
		dest.writeInt(Region.getID());
		dest.writeString(Region.getValue());
		dest.writeString(Region.getDescription());
		dest.writeString(Region.getCode());
		dest.writeInt(Region.getRank());
		// A null field is written as 0, which the reading constructor skips.
		if(Region.Latitude!=null) dest.writeFloat(Region.Latitude); else dest.writeFloat(0);
		if(Region.Longitude!=null) dest.writeFloat(Region.Longitude); else dest.writeFloat(0);
		if(Region.Radius!=null) dest.writeFloat(Region.Radius); else dest.writeFloat(0);
	}

}
