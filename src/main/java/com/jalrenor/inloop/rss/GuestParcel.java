package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Guest;

/**
 * Guest class for data parcel
 */
public class GuestParcel implements Parcelable {
    /**
     * key enumeration for parcelled object
     */
    private enum ParcelFlags {
        /**
         * Ordinals index the flag array, so reordering entries swaps which field each stored flag
         * sets. Adding one changes the array length, and parcels written with the old length no
         * longer read.
         */
        Verified,
        Notifications
    }

    public Guest Guest;

    /**
     * default constructor for parcelled object
     */
    public GuestParcel() {
        Guest = new Guest();
    }

    /**
     * Initialize with a Guest Data Model object
     *
     * @param oGuest Guest object
     */
    public GuestParcel(Guest oGuest) {
        Guest = oGuest;
    }

    /**
     * Return description of the guest
     *
     * @return guest description
     */
    @Override
    public String toString() {
        return Guest.toString();
    }

    /**
     * Guest reconstructor from parcel
     *
     * @param oSource Parcel
     */
    private GuestParcel(Parcel oSource) {
        this();
        // The version string is consumed but not checked, so every field below is read the same
        // way for all versions.
        oSource.readString();
        // restore guest properties
        boolean[] aFlags = new boolean[ParcelFlags.values().length];
        // The length is fixed at the enum size, two, and must match the array the writer stored.
        oSource.readBooleanArray(aFlags);
        Guest.Verified = aFlags[ParcelFlags.Verified.ordinal()];
        Guest.Notifications = aFlags[ParcelFlags.Notifications.ordinal()];
        // There are no presence flags for these values, so the ID and all six strings are always
        // read, in the writer's order.
        Guest.GuestID = oSource.readInt();
        Guest.FirstName = oSource.readString();
        Guest.LastName = oSource.readString();
        Guest.Email = oSource.readString();
        Guest.Password = oSource.readString();
        Guest.Linked = oSource.readString();
        Guest.GuestCode = oSource.readString();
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
        boolean[] aFlags = new boolean[ParcelFlags.values().length];
        aFlags[ParcelFlags.Verified.ordinal()] = Guest.Verified;
        aFlags[ParcelFlags.Notifications.ordinal()] = Guest.Notifications;
        dest.writeBooleanArray(aFlags);
        // The ID and the six strings must stay in the same order as the reads in the parcel
        // constructor.
        dest.writeInt(Guest.GuestID);
        dest.writeString(Guest.getFirstName());
        dest.writeString(Guest.getLastName());
        dest.writeString(Guest.getEmail());
        dest.writeString(Guest.getPassword());
        dest.writeString(Guest.getLinked());
        dest.writeString(Guest.getCode());
    }

    /**
     * interface the generates instances of your Parcelable class from a Parcel
     */
    public static final Parcelable.Creator<GuestParcel> CREATOR = new Parcelable.Creator<GuestParcel>() {

        @Override
        public GuestParcel createFromParcel(Parcel source) {
            return new GuestParcel(source);
        }

        @Override
        public GuestParcel[] newArray(int size) {
            return new GuestParcel[size];
        }
    };

}
