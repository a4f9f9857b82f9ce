/*
 * Moves a BannerList through a Parcel as a version string, a one-entry presence flag array and,
 * when the list is non-null, an array of BannerParcel objects. Reading rebuilds a new ArrayList of
 * Banner from those wrapped parcels. When the flag is false, Banners is left as the fresh
 * BannerList has it.
 */
package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Banner;
import com.jalrenor.datamodel.BannerList;

import java.util.ArrayList;

public class BannerListParcel implements Parcelable
{
    public BannerList BannerList;
    
    
    // Static --------------------------------------------------------------
    
    public static final Parcelable.Creator<BannerListParcel> CREATOR = new Parcelable.Creator<BannerListParcel>()
    {
        public BannerListParcel createFromParcel( Parcel in )
        {
        	return new BannerListParcel( in );
        }

        public BannerListParcel[] newArray( int size )
        {
        	return new BannerListParcel[size];
        }
    };

    /**
     * Each constant's ordinal indexes the boolean array written before the data, so adding a
     * constant changes the array length that both sides use.
     */
    private enum ParcelFlags 
    { 
        Banners;
    }

        
    // Ctor ----------------------------------------------------------------
    
    public BannerListParcel()
    {
        BannerList = new BannerList();
    }
    
    public BannerListParcel( BannerList bannerList )
    {
        BannerList = bannerList;
    }

    
    // Parcel --------------------------------------------------------------

    private BannerListParcel( Parcel in )
    {
        this();

        // Skip the stored version
        in.readString();
        
        // readBooleanArray fills an array of the given length, so this size, taken from the same
        // enum, must equal the length writeToParcel wrote.
        boolean[] fields = new boolean[ ParcelFlags.values().length ];
        in.readBooleanArray( fields );
                
        if ( fields[ ParcelFlags.Banners.ordinal() ] )
        {
            Parcelable[] parcelableArray = in.readParcelableArray( BannerParcel.class.getClassLoader() );
            ArrayList<Banner> banners = new ArrayList<Banner>();
            for ( Parcelable parcelItem : parcelableArray )
            {
                // Each element is cast back to BannerParcel, so the array must be the BannerParcel
                // array written by writeToParcel.
                banners.add( ( (BannerParcel) parcelItem ).Banner );
            }
            
            BannerList.Banners = banners;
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
        
        fields[ ParcelFlags.Banners.ordinal() ] = BannerList.Banners != null;

        out.writeBooleanArray( fields );
        
        // -----
        
        if ( BannerList.Banners != null ) 
        {
            BannerParcel[] bannerParcels = new BannerParcel[ BannerList.Banners.size() ];
            // Each banner is wrapped so that its own writeToParcel handles its fields inside the
            // array.
            for ( int i = 0; i < bannerParcels.length; ++i ) bannerParcels[i] = new BannerParcel( BannerList.Banners.get( i ) );
            
            out.writeParcelableArray( bannerParcels, 0 );
        }
    }
}
