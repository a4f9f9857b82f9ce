/*
 * Moves an Admission through a Parcel and tags the data with the writing version, so a reader can
 * tell which fields exist. The writer emits currency, info, description, service charge and price.
 * The reader skips description and service charge when the stored version is below 1.2.1, which
 * matches layouts that lacked them. Null floats are written as 0 and a 0 read back is left
 * unassigned, so a missing amount and an amount of exactly 0 come back the same way.
 */
package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Admission;
import com.jalrenor.utils.Version;

public class AdmissionParcel implements Parcelable
{
    public Admission Admission;
    
    
    // Static --------------------------------------------------------------
    
    public static final Parcelable.Creator<AdmissionParcel> CREATOR = new Parcelable.Creator<AdmissionParcel>()
    {
        public AdmissionParcel createFromParcel( Parcel in )
        {
        	return new AdmissionParcel( in );
        }

        public AdmissionParcel[] newArray( int size )
        {
        	return new AdmissionParcel[size];
        }
    };
        

    // Ctor ----------------------------------------------------------------
    
    public AdmissionParcel()
    {
        Admission = new Admission();
    }
    
    public AdmissionParcel( Admission admission )
    {
        Admission = admission;
    }

    
    // Debug ---------------------------------------------------------------
    
    @Override public String toString()
    {
        return Admission.toString();
    }
    
    
    // Parcel --------------------------------------------------------------

    private AdmissionParcel( Parcel in )
    {
        this();
        
        // Read the stored version to know which fields were written
        Version version = new Version( in.readString() );
        
        // Versions compare part by part, so data stored as 1.2.0 is below this, and its float
        // after Info is taken as the price rather than the service charge.
        Version versionTicket = new Version( 1, 2, 1 );
        
        // -----
        
        Admission.Currency = in.readString();
        Admission.Info = in.readString();

        // -----
        
        if ( version.compareTo( versionTicket ) >= 0 )
        {
            Admission.Description = in.readString();
            
            // A zero service charge stands for no service charge
            float serviceCharge = in.readFloat();
            if ( serviceCharge != 0 ) 
            {
                Admission.ServiceCharge = serviceCharge;
            }
        }
        
        // Price is read after the version-dependent block in both branches, so it is the last
        // value consumed from this object's data.
        float price = in.readFloat();
        if ( price != 0 )
        {
            Admission.Price = price;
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

        out.writeString( Admission.getCurrency() );
        out.writeString( Admission.getInfo() );
        
        // -----

        out.writeString( Admission.getDescription() );

        // Both cases we just make sure that we have the value as float and not null object
        if ( Admission.ServiceCharge != null )
        {
            out.writeFloat( Admission.ServiceCharge );
        } 
        else
        {
            // Writing 0 keeps the float slot filled, since the reader takes one float here
            // whatever the value and would otherwise misread the price.
            out.writeFloat( 0 );
        }
        
        if ( Admission.Price != null )
        {
            out.writeFloat( Admission.Price );
        } 
        else 
        {
            out.writeFloat( 0 );            
        }
    }
}
