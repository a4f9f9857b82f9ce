/*
 * Serializes a Venue as a version string, a three-slot boolean array, ID, name, phone and website,
 * then nested parcels for the address and region when they are present. The array holds IsPrivate
 * plus presence markers that tell the reader whether each nested parcel follows. The reader
 * follows the stored version: phone and website exist from 1.2.1, and the region is a RegionParcel
 * from 1.2.3, before which it is an RSSConfigItemParcel converted to a Region.
 */
package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Region;
import com.jalrenor.datamodel.Venue;
import com.jalrenor.utils.Version;

public class VenueParcel implements Parcelable {

	public Venue Venue;
	
	public VenueParcel() {
		Venue = new Venue();
	}

	public VenueParcel(Venue item) {
		Venue = item;
	}
	
	@Override
	public String toString() {
		return Venue.toString();
	}
	
	/* ---------- Parcelable ---------- */
	
	public static final Creator<VenueParcel> CREATOR = new Creator<VenueParcel>() {
		public VenueParcel createFromParcel(Parcel in) {
			return new VenueParcel(in);
		}
		public VenueParcel[] newArray(int size) {
			return new VenueParcel[size];
		}
	};
	
	/**
	 * Only IsPrivate is a venue value; Address and Region record whether a nested parcel follows.
	 */
	private enum ParcelFlags { // !!! WARNING: do not change the order !!!
		IsPrivate,
		Address,
		Region
	}
	
	private VenueParcel(Parcel in) {
		this();
		Version version = new Version(in.readString());
		Version version1_2_1 = new Version(1,2,1);
		Version version1_2_3 = new Version(1,2,3);
		// The array has three slots in every version, so no version check is needed here.
		boolean[] booleans = new boolean[3];
		in.readBooleanArray(booleans);
		Venue.IsPrivate = booleans[ParcelFlags.IsPrivate.ordinal()];
		Venue.VenueID = in.readString();
		Venue.Name = in.readString();
		// Older parcels lack these two strings, and skipping them keeps the later reads aligned.
		if(version.compareTo(version1_2_1)>=0) { // 1.2.1+
			Venue.Phone = in.readString();
			Venue.Website = in.readString();
		}
		// A nested parcel is read only when its marker is set, mirroring the conditional writes at
		// the end of writeToParcel.
		if(booleans[ParcelFlags.Address.ordinal()]) {
			AddressParcel addressParcel = in.readParcelable(AddressParcel.class.getClassLoader());
			Venue.Address = addressParcel.Address;
		}
		if(version.compareTo(version1_2_3)>=0) {
			if(booleans[ParcelFlags.Region.ordinal()]) { // 1.2.3+
				RegionParcel regionParcel = in.readParcelable(RegionParcel.class.getClassLoader());
				Venue.Region = regionParcel.Region;
			}
		} else {
			// Parcels before 1.2.3 stored the region as a config item, rebuilt here through the
			// Region(ConfigItem) constructor.
			if(booleans[ParcelFlags.Region.ordinal()]) { // 0.0.0 - 1.2.2
				RSSConfigItemParcel itemParcel = in.readParcelable(RSSConfigItemParcel.class.getClassLoader());
				Venue.Region = new Region(itemParcel.ConfigItem);
			}
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(RSSConnection.Version.toString());
		boolean[] booleans = new boolean[3];
		booleans[ParcelFlags.IsPrivate.ordinal()] = Venue.IsPrivate;
		booleans[ParcelFlags.Address.ordinal()] = Venue.Address!=null;
		booleans[ParcelFlags.Region.ordinal()] = Venue.Region!=null;
		dest.writeBooleanArray(booleans);
		dest.writeString(Venue.VenueID);
		dest.writeString(Venue.getName());
		// Phone and website are always written, since a reader of the current version expects
		// them.
		dest.writeString(Venue.getPhone());
		dest.writeString(Venue.getWebsite());
		if(Venue.Address!=null) dest.writeParcelable(new AddressParcel(Venue.Address), flags);
		if(Venue.Region!=null) dest.writeParcelable(new RegionParcel(Venue.Region), flags);
	}

}
