package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Profile;
import com.jalrenor.utils.Version;

import java.util.ArrayList;

/**
 * Profile class for data parcel
 */
public class ProfileParcel implements Parcelable {
    /**
     * key enumeration for parcelled object
     */
    private enum ParcelFlags {
        /**
         * TOSRead and PrivacyRead stay last because parcels before 1.2.1 carry only the first four
         * flags. Moving them would shift the Locations to Settings ordinals that older parcels
         * rely on.
         */
        Locations,
        Genres,
        Guest,
        Settings,
        TOSRead,
        PrivacyRead
    }

    public Profile Profile;

    /**
     * default constructor for parcelled object
     */
    public ProfileParcel() {
        Profile = new Profile();
    }

    /**
     * Initialize with a Profile Data Model object
     *
     * @param oProfile Profile object
     */
    public ProfileParcel(Profile oProfile) {
        Profile = oProfile;
    }

    /**
     * Return description of the profile
     *
     * @return profile description
     */
    @Override
    public String toString() {
        return Profile.toString();
    }

    /**
     * Profile reconstructor from parcel
     *
     * @param oSource Parcel
     */
    private ProfileParcel(Parcel oSource) {
        this();
        Version oVersion = new Version(oSource.readString());
        Version oV121 = new Version(1, 2, 1);
        // restore profile properties
        boolean[] aFlags = new boolean[oVersion.compareTo(oV121) < 0 ? 4 : 6];
        // The array is sized 4 before 1.2.1 and 6 after. These are literals rather than the enum
        // size, so a new flag needs this count changed as well.
        oSource.readBooleanArray(aFlags);
        // Language follows the flags only from 1.2.1 on, which is why it is read inside this guard
        // before any optional part.
        if (oVersion.compareTo(oV121) >= 0) {
            Profile.TOSRead = aFlags[ParcelFlags.TOSRead.ordinal()];
            Profile.PrivacyRead = aFlags[ParcelFlags.PrivacyRead.ordinal()];
            Profile.Language = oSource.readString();
        }
        // Lists and nested objects appear only when their flag is set, so each read is skipped
        // otherwise to keep the stream aligned.
        if (aFlags[ParcelFlags.Locations.ordinal()]) {
            Profile.Locations = new ArrayList<>();
            oSource.readStringList(Profile.Locations);
        }
        if (aFlags[ParcelFlags.Genres.ordinal()]) {
            Profile.Genres = new ArrayList<>();
            oSource.readStringList(Profile.Genres);
        }
        if (aFlags[ParcelFlags.Guest.ordinal()])
            Profile.Guest = ((GuestParcel) oSource.readParcelable(GuestParcel.class.getClassLoader())).Guest;
        if (aFlags[ParcelFlags.Settings.ordinal()])
            Profile.Settings = ((SettingsParcel) oSource.readParcelable(SettingsParcel.class.getClassLoader())).Settings;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel
     *
     * @param dest  Parcel object to write the object data to
     * @param flags additional control flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(RSSConnection.Version.toString());
        // create flags array
        boolean[] aFlags = new boolean[ParcelFlags.values().length];
        aFlags[ParcelFlags.Locations.ordinal()] = Profile.Locations != null;
        aFlags[ParcelFlags.Genres.ordinal()] = Profile.Genres != null;
        aFlags[ParcelFlags.Guest.ordinal()] = Profile.Guest != null;
        aFlags[ParcelFlags.Settings.ordinal()] = Profile.Settings != null;
        aFlags[ParcelFlags.TOSRead.ordinal()] = Profile.TOSRead;
        aFlags[ParcelFlags.PrivacyRead.ordinal()] = Profile.PrivacyRead;
        dest.writeBooleanArray(aFlags);
        // Language is written right after the flags, before the optional parts, where a 1.2.1 or
        // later reader expects it.
        dest.writeString(Profile.getLanguage());
        if (Profile.Locations != null) dest.writeStringList(Profile.Locations);
        if (Profile.Genres != null) dest.writeStringList(Profile.Genres);
        if (Profile.Guest != null) dest.writeParcelable(new GuestParcel(Profile.Guest), flags);
        if (Profile.Settings != null)
            dest.writeParcelable(new SettingsParcel(Profile.Settings), flags);
    }

    /**
     * interface the generates instances of your Parcelable class from a Parcel
     */
    public static final Parcelable.Creator<ProfileParcel> CREATOR = new Parcelable.Creator<ProfileParcel>() {

        @Override
        public ProfileParcel createFromParcel(Parcel oSource) {
            return new ProfileParcel(oSource);
        }

        @Override
        public ProfileParcel[] newArray(int iSize) {
            return new ProfileParcel[iSize];
        }
    };

}
