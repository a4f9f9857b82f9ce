/*
 * Moves an EventListing through a Parcel as a version string, a presence flag array, page number
 * and total count, the events as nested EventParcel objects, then the optional last-updated and
 * event dates. The writer emits three flags and both integers. For data older than 1.2.1, the
 * reader expects only two flags and no integers or event date. A null page number or total count
 * goes out as 0, and a 0 read back leaves the field unassigned.
 */
package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.utils.Version;

import java.util.ArrayList;
import java.util.Date;

public class EventListParcel implements Parcelable
{
    public EventListing EventList;
    
    
    // Static --------------------------------------------------------------
    
    public static final Parcelable.Creator<EventListParcel> CREATOR = new Parcelable.Creator<EventListParcel>()
    {
        public EventListParcel createFromParcel( Parcel in )
        {
        	return new EventListParcel( in );
        }

        public EventListParcel[] newArray( int size )
        {
        	return new EventListParcel[size];
        }
    };

    /**
     * Ordinals index the flag array, and EventDate sits last so that a two-flag array still lines
     * up with Events and LastUpdated.
     */
    private enum ParcelFlags 
    {
        Events,
        LastUpdated,
        EventDate;
    }

    
    // Ctor ----------------------------------------------------------------

    public EventListParcel()
    {
        EventList = new EventListing();
    }
    
    public EventListParcel( EventListing eventList )
    {
        EventList = eventList;
    }
    
    
    // Parcel --------------------------------------------------------------

    private EventListParcel( Parcel in )
    {
        this(); 
        
        // Read the stored version to know which fields were written
        Version version = new Version( in.readString() );
        
        Version versionEventDate = new Version( 1, 2, 1 );
        
        // Versions before 1.2.1 wrote no EventDate flag
        int numFlags = 2;
        
        // For example, stored version 1.3.0 gives three flags and 1.2.0 gives two, which is the
        // length the reader expects for that version.
        if ( version.compareTo( versionEventDate ) >= 0 ) ++numFlags;

        // -----
        
        boolean[] fields = new boolean[numFlags];
        
        in.readBooleanArray( fields );
        
        // -----
        
        if ( version.compareTo( versionEventDate ) >= 0 )
        {
            // Zero stands for a null page number or total count, so it is not assigned, and a real
            // count of 0 likewise leaves TotalCount as the new listing has it.
            int pageNumber = in.readInt();
            if ( pageNumber != 0 ) EventList.PageNumber = pageNumber;
            
            int totalCount = in.readInt();
            if ( totalCount != 0 ) EventList.TotalCount = totalCount;
        }

        // -----
        
        if ( fields[ ParcelFlags.Events.ordinal() ] )
        {
            // Each element is cast to EventParcel, and the events list is rebuilt as a new
            // ArrayList in the order written.
            Parcelable[] parcelableArray = in.readParcelableArray( EventParcel.class.getClassLoader() );
            ArrayList<Event> events = new ArrayList<Event>();
            for ( Parcelable parcelItem : parcelableArray )
            {
                events.add( ( (EventParcel) parcelItem ).Event );
            }
            
            EventList.Events = events;
        }
        
        // -----

        if ( fields[ ParcelFlags.LastUpdated.ordinal() ] )
        {
            EventList.LastUpdated = (Date) in.readValue( Date.class.getClassLoader() );
        }
        
        // -----

        if ( version.compareTo( versionEventDate ) >= 0 )
        {
            // The extra version check keeps the EventDate index from being used on a two-entry
            // array, where index 2 would be out of bounds.
            if ( fields[ ParcelFlags.EventDate.ordinal() ] )
            {
                EventList.EventDate = (Date) in.readValue( Date.class.getClassLoader() );
            }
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
        
        fields[ ParcelFlags.Events.ordinal() ] = EventList.Events != null;
        fields[ ParcelFlags.LastUpdated.ordinal() ] = EventList.LastUpdated != null;
        fields[ ParcelFlags.EventDate.ordinal() ] = EventList.EventDate != null;
                
        // The flags go out before the integers, and the reader reads them in that same order.
        out.writeBooleanArray( fields );

        // -----
        
        if ( EventList.PageNumber != null )
        {
            out.writeInt( EventList.PageNumber );
        }
        else
        {
            out.writeInt( 0 );
        }

        if ( EventList.TotalCount != null )
        {
            out.writeInt( EventList.TotalCount );
        }
        else
        {
            out.writeInt( 0 );
        }
        
        // -----
        
        if ( EventList.Events != null ) 
        {
            EventParcel[] eventParcels = new EventParcel[ EventList.Events.size() ];
            for ( int i = 0; i < eventParcels.length; ++i ) eventParcels[i] = new EventParcel( EventList.Events.get( i ) );
            
            // This array is written only when its flag is true, so the reader must check the flag
            // before reading it.
            out.writeParcelableArray( eventParcels, 0 );
        }
        
        // -----
        
        if ( EventList.LastUpdated != null )
        {
            out.writeValue( EventList.LastUpdated );
        }
        
        // -----

        if ( EventList.EventDate != null )
        {
            out.writeValue( EventList.EventDate );
        }
    }
}
