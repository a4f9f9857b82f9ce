/*
 * Moves a Banner through a Parcel in a fixed order: version string, a presence flag array for
 * LastUpdated and Image, the URL, the weight, then the optional date and image. A reader compares
 * the stored version with 1.3.0 to decide whether a weight float is present. It uses the flags to
 * skip the optional parts that were null when written. The image travels nested as a
 * GraphicParcel.
 */
package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Banner;
import com.jalrenor.utils.Version;

import java.util.Date;

public class BannerParcel implements Parcelable
{
    public Banner Banner;
    
    
    // Static --------------------------------------------------------------
    
    public static final Parcelable.Creator<BannerParcel> CREATOR = new Parcelable.Creator<BannerParcel>()
    {
        public BannerParcel createFromParcel( Parcel in )
        {
        	return new BannerParcel( in );
        }

        public BannerParcel[] newArray( int size )
        {
        	return new BannerParcel[size];
        }
    };
    
    /**
     * Ordinals index the presence flag array, so reordering these constants would swap which flag
     * guards which field between writer and reader.
     */
    private enum ParcelFlags
    {
        LastUpdated,
        Image;        
    }
        

    // Ctor ----------------------------------------------------------------
    
    public BannerParcel()
    {
        Banner = new Banner();
    }
    
    public BannerParcel( Banner banner )
    {
        Banner = banner;
    }

    
    // Debug ---------------------------------------------------------------
    
    @Override public String toString()
    {
        return Banner.toString();
    }
    
    
    // Parcel --------------------------------------------------------------
    
    private BannerParcel( Parcel in )
    {
        this();
        
        // Read the stored version to know which fields were written
        Version version = new Version( in.readString() );
        
        Version versionWeight = new Version( 1, 3, 0 );
        
        // -----

        boolean[] fields = new boolean[ ParcelFlags.values().length ];
        
        in.readBooleanArray( fields );
        
        // -----
        
        Banner.URL = in.readString();

        // Data stored as, say, 1.2.1 has no weight, so the next value read is the optional date
        // and Weight keeps the new Banner's value.
        if ( version.compareTo( versionWeight ) >= 0 )
        {
            Banner.Weight = in.readFloat();
        }
        
        // -----
        
        if ( fields[ ParcelFlags.LastUpdated.ordinal() ] )
        {
            // readValue pairs with writeValue below, which records the value's type so the result
            // can be cast back to Date.
            Banner.LastUpdated = (Date) in.readValue( Date.class.getClassLoader() );
        }
        
        // -----
        
        if ( fields[ ParcelFlags.Image.ordinal() ] ) 
        {
            GraphicParcel graphicParcel = in.readParcelable( GraphicParcel.class.getClassLoader() );
            // Only the inner Graphic is kept, and the wrapper is discarded.
            Banner.Image = graphicParcel.Graphic;
        }
    }
    
    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel( Parcel out, int flags )
    {
        out.writeString( RSSConnection.Version.toString() );
        
        // -----
        
        boolean[] fields = new boolean[ ParcelFlags.values().length ];

        fields[ ParcelFlags.LastUpdated.ordinal() ] = Banner.LastUpdated != null;
        fields[ ParcelFlags.Image.ordinal() ] = Banner.Image != null;

        out.writeBooleanArray( fields );

        // -----
        
        out.writeString( Banner.getURL() );
        // Weight is written unconditionally, which matches the reader when the stored version is
        // 1.3.0 or later.
        out.writeFloat( Banner.Weight );
        
        // -----

        if ( Banner.LastUpdated != null )
        {
            out.writeValue( Banner.LastUpdated );
        }
        
        // -----

        if ( Banner.Image != null ) {

            out.writeParcelable( new GraphicParcel( Banner.Image ), flags );
        }
    }
}
