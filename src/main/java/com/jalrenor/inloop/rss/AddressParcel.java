/*
 * Wraps an Address so Android can pass it through a Parcel. writeToParcel writes a version string
 * followed by five address strings. The private Parcel constructor, reached through CREATOR, reads
 * them back in the same order into a fresh Address. The read order must match the write order
 * exactly, because a Parcel carries no field names and a shifted read would put, say, the city
 * into the street field.
 */
package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Address;

public class AddressParcel implements Parcelable
{
    public Address Address;
    
    
    // Static --------------------------------------------------------------
    
    public static final Parcelable.Creator<AddressParcel> CREATOR = new Parcelable.Creator<AddressParcel>()
    {
        public AddressParcel createFromParcel( Parcel in )
        {
        	return new AddressParcel( in );
        }

        public AddressParcel[] newArray( int size )
        {
        	return new AddressParcel[size];
        }
    };
        

    // Ctor ----------------------------------------------------------------
    
    public AddressParcel()
    {
        Address = new Address();
    }
    
    public AddressParcel( Address address )
    {
        Address = address;
    }

    
    // Debug ---------------------------------------------------------------
    
    @Override public String toString()
    {
        return Address.toString();
    }
    
    
    // Parcel --------------------------------------------------------------

    private AddressParcel( Parcel in )
    {
        // Starts from a new Address so the reads below have an object to fill.
        this();
        
        // Skip the stored version
        in.readString();
        
        // -----
        
        Address.Address = in.readString();
        Address.City = in.readString();
        Address.State = in.readString();
        Address.Zip = in.readString();
        Address.Country = in.readString();
    }
    
    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel( Parcel out, int flags )
    {
        // The version goes first to keep the layout in step with the other parcels, but this
        // reader discards it because the address layout does not depend on it.
        out.writeString( RSSConnection.Version.toString() );
        
        // -----

        out.writeString( Address.getAddress() );
        out.writeString( Address.getCity() );
        out.writeString( Address.getState() );
        out.writeString( Address.getZip() );
        out.writeString( Address.getCountry() );
    }
}
