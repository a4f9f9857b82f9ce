package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Promoter;
import com.jalrenor.utils.Version;

/**
 * Promoter class for data parcel
 */
public class PromoterParcel implements Parcelable {

    public Promoter Promoter;

    /**
     * default constructor for parcelled object
     */
    public PromoterParcel() {
        Promoter = new Promoter();
    }

    /**
     * Initialize with a Promoter Data Model object
     *
     * @param oPromoter Promoter object
     */
    public PromoterParcel(Promoter oPromoter) {
        Promoter = oPromoter;
    }

    /**
     * Return description of the promoter
     *
     * @return promoter description
     */
    @Override
    public String toString() {
        return Promoter.toString();
    }

    /**
     * Promoter reconstructor from parcel
     *
     * @param oSource Parcel
     */
    private PromoterParcel(Parcel oSource) {
        this();
        // Only Rank depends on the version. A parcel from before 1.3.0 ends after PaymentInfo, and
        // Rank stays as the new Promoter left it.
        Version oVersion = new Version(oSource.readString());
        Version oV130 = new Version(1, 3, 0);
        // restore promoter properties
        Promoter.PromoterID = oSource.readString();
        Promoter.Name = oSource.readString();
        Promoter.Email = oSource.readString();
        Promoter.Phone = oSource.readString();
        Promoter.Message = oSource.readString();
        Promoter.MessageGlobal = oSource.readString();
        Promoter.ListType = oSource.readString();
        Promoter.GuestlistType = oSource.readString();
        Promoter.PaymentInfo = oSource.readString();
        if (oVersion.compareTo(oV130) >= 0)
            Promoter.Rank = oSource.readFloat();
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
        // Rank is always written last. Any new field must go after it, with a matching version
        // guard in the reader so older parcels still read.
        dest.writeString(RSSConnection.Version.toString());
        dest.writeString(Promoter.PromoterID);
        dest.writeString(Promoter.getName());
        dest.writeString(Promoter.getEmail());
        dest.writeString(Promoter.getPhone());
        dest.writeString(Promoter.getMessage());
        dest.writeString(Promoter.getMessageGlobal());
        dest.writeString(Promoter.getListType());
        dest.writeString(Promoter.getGuestlistType());
        dest.writeString(Promoter.getPaymentInfo());
        dest.writeFloat(Promoter.Rank);
    }

    /**
     * interface the generates instances of your Parcelable class from a Parcel
     */
    public static final Parcelable.Creator<PromoterParcel> CREATOR = new Parcelable.Creator<PromoterParcel>() {

        @Override
        public PromoterParcel createFromParcel(Parcel oSource) {
            return new PromoterParcel(oSource);
        }

        @Override
        public PromoterParcel[] newArray(int iSize) {
            return new PromoterParcel[iSize];
        }
    };

}
