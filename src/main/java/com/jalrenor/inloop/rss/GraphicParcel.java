package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Graphic;

import java.net.URL;

/**
 * Graphic class for data parcel
 */
public class GraphicParcel implements Parcelable {

    public Graphic Graphic;

    /**
     * default constructor for parcelled object
     */
    public GraphicParcel() {
        Graphic = new Graphic();
    }

    /**
     * Initialize with a Graphic Data Model object
     *
     * @param oGraphic Graphic object
     */
    public GraphicParcel(Graphic oGraphic) {
        Graphic = oGraphic;
    }

    /**
     * Return description of the graphic
     *
     * @return graphic description
     */
    @Override
    public String toString() {
        return Graphic.getFilename();
    }

    /**
     * Graphic reconstructor from parcel
     *
     * @param oSource Parcel
     */
    private GraphicParcel(Parcel oSource) {
        this();
        // This reader does not vary by version, but the string must still be consumed to reach the
        // URL.
        oSource.readString();
        // restore graphic properties
        String sURL = oSource.readString();
        Graphic.Filename = oSource.readString();
        // An empty URL leaves Graphic.URL unset. A null or malformed string throws inside the try
        // and is swallowed, with the same result.
        if (!"".equals(sURL))
            try {
                Graphic.URL = new URL(sURL);
            } catch (Exception ignore) {
            }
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
        // The URL comes before the filename, matching the order of the reads.
        dest.writeString(Graphic.getURL());
        dest.writeString(Graphic.getFilename());
    }

    /**
     * interface the generates instances of your Parcelable class from a Parcel
     */
    public static final Parcelable.Creator<GraphicParcel> CREATOR = new Parcelable.Creator<GraphicParcel>() {

        @Override
        public GraphicParcel createFromParcel(Parcel source) {
            return new GraphicParcel(source);
        }

        @Override
        public GraphicParcel[] newArray(int size) {
            return new GraphicParcel[size];
        }
    };
}
