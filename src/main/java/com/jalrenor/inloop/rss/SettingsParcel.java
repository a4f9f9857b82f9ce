/*
 * Serializes Settings as a version string, a boolean array of flags indexed by ParcelFlags
 * ordinals, then DaysToKeep and DaysToLoad. The writer always stores all eight flags. The reader
 * sizes its array from the stored version: five flags for any version, one more from 1.2.1, two
 * more from 1.3.0, so parcels written by older versions still map onto the same indices. Flags
 * absent from an older parcel keep their values from new Settings().
 */
package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Settings;
import com.jalrenor.utils.Version;

public class SettingsParcel implements Parcelable {

	public Settings Settings;
	
	public SettingsParcel() {
		Settings = new Settings();
	}

	public SettingsParcel(Settings item) {
		Settings = item;
	}
	
	/* ---------- Parcelable ---------- */
	
	public static final Creator<SettingsParcel> CREATOR = new Creator<SettingsParcel>() {
		public SettingsParcel createFromParcel(Parcel in) {
			return new SettingsParcel(in);
		}
		public SettingsParcel[] newArray(int size) {
			return new SettingsParcel[size];
		}
	};
	
	/**
	 * Ordinals are array positions shared by the reader and writer, so a new flag must go at the
	 * end and the reader's count must grow with it.
	 */
	private enum ParcelFlags { // !!! WARNING: do not change the order !!!
		CacheToSD,									// 0.0.0+
		CacheRSS,									// 0.0.0+
		AutoClearCache,							// 0.0.0+
		PreloadEvents,							// 0.0.0+
		ConnectWhileRoaming,				// 0.0.0+
		AddToCalendar,							// 1.2.1+
		SortByRank,									// 1.3.0+
		ShowTips										// 1.3.0+
	}
	
	private SettingsParcel(Parcel in) {
		this();
		Version version = new Version(in.readString());
		// For example, 1.0.0 gives 5, 1.2.5 gives 6 and 1.3.0 gives 8; readBooleanArray expects
		// the stored length to equal this array's length.
		int count = 5; // 0.0.0+
		Version version1_2_1 = new Version(1,2,1);
		if(version.compareTo(version1_2_1)>=0) count++; // 1.2.1+
		Version version1_3_0 = new Version(1,3,0);
		if(version.compareTo(version1_3_0)>=0) count += 2; // 1.3.0+
		boolean[] booleans = new boolean[count];
		in.readBooleanArray(booleans);
		Settings.CacheToSD = booleans[ParcelFlags.CacheToSD.ordinal()];
		Settings.CacheRSS = booleans[ParcelFlags.CacheRSS.ordinal()];
		Settings.AutoClearCache = booleans[ParcelFlags.AutoClearCache.ordinal()];
		Settings.PreloadEvents = booleans[ParcelFlags.PreloadEvents.ordinal()];
		Settings.ConnectWhileRoaming = booleans[ParcelFlags.ConnectWhileRoaming.ordinal()];
		// Only flags the parcel's version wrote are read; indexing beyond count would overrun the
		// array.
		if(version.compareTo(version1_2_1)>=0) // 1.2.1+
			Settings.AddToCalendar = booleans[ParcelFlags.AddToCalendar.ordinal()];
		if(version.compareTo(version1_3_0)>=0) { // 1.3.0+
			Settings.SortByRank = booleans[ParcelFlags.SortByRank.ordinal()];
			Settings.ShowTips = booleans[ParcelFlags.ShowTips.ordinal()];
		}
		// Both ints follow the array in read and write alike, so their order must match
		// writeToParcel.
		Settings.DaysToKeep = in.readInt();
		Settings.DaysToLoad = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(RSSConnection.Version.toString());
		// The size matches the eight ParcelFlags constants, which the 1.3.0 count in the reader
		// also yields.
		boolean[] booleans = new boolean[8];
		booleans[ParcelFlags.CacheToSD.ordinal()] = Settings.CacheToSD;
		booleans[ParcelFlags.CacheRSS.ordinal()] = Settings.CacheRSS;
		booleans[ParcelFlags.AutoClearCache.ordinal()] = Settings.AutoClearCache;
		booleans[ParcelFlags.PreloadEvents.ordinal()] = Settings.PreloadEvents;
		booleans[ParcelFlags.ConnectWhileRoaming.ordinal()] = Settings.ConnectWhileRoaming;
		booleans[ParcelFlags.AddToCalendar.ordinal()] = Settings.AddToCalendar;
		booleans[ParcelFlags.SortByRank.ordinal()] = Settings.SortByRank;
		booleans[ParcelFlags.ShowTips.ordinal()] = Settings.ShowTips;
		dest.writeBooleanArray(booleans);
		dest.writeInt(Settings.DaysToKeep);
		dest.writeInt(Settings.DaysToLoad);
	}

}
