package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.RSSConfigItem;

/**
 * RSSConfigItem class for data parcel
 */
public class RSSConfigItemParcel implements Parcelable {

    public RSSConfigItem ConfigItem;

    /**
     * default constructor for parcelled object
     */
    public RSSConfigItemParcel() {
        ConfigItem = new RSSConfigItem();
    }

    /**
     * Initialize with an RSSConfigItem Data Model object
     *
     * @param oConfigItem RSSConfigItem object
     */
    public RSSConfigItemParcel(RSSConfigItem oConfigItem) {
        ConfigItem = oConfigItem;
    }

    /**
     * Return description of the configuration item
     *
     * @return configuration item description
     */
    @Override
    public String toString() {
        return ConfigItem.toString();
    }

    /**
     * RSSConfigItem reconstructor from parcel
     *
     * @param oSource Parcel
     */
    private RSSConfigItemParcel(Parcel oSource) {
        this();
        // The version string is discarded, and the layout is read the same way for every version.
        oSource.readString();
        // restore config item properties
        ConfigItem.ID = oSource.readInt();
        ConfigItem.Value = oSource.readString();
        ConfigItem.Description = oSource.readString();
        ConfigItem.Code = oSource.readString();
        ConfigItem.Rank = oSource.readInt();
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
        // The version is still written first, so the leading string this reader skips is always
        // present.
        dest.writeString(RSSConnection.Version.toString());
        dest.writeInt(ConfigItem.getID());
        dest.writeString(ConfigItem.getValue());
        dest.writeString(ConfigItem.getDescription());
        dest.writeString(ConfigItem.getCode());
        dest.writeInt(ConfigItem.getRank());
    }

    /**
     * interface the generates instances of your Parcelable class from a Parcel
     */
    public static final Parcelable.Creator<RSSConfigItemParcel> CREATOR = new Parcelable.Creator<RSSConfigItemParcel>() {

        @Override
        public RSSConfigItemParcel createFromParcel(Parcel source) {
            return new RSSConfigItemParcel(source);
        }

        @Override
        public RSSConfigItemParcel[] newArray(int size) {
            return new RSSConfigItemParcel[size];
        }
    };

}
