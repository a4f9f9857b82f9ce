/*
 * Tracks the listing being browsed, the selected event and its position, so screens can step
 * through events and pass the state on. Selecting a listing clears the event, and setEvent
 * resolves the event's index in that listing. nextEvent and prevEvent move the index and load the
 * event at it. Most accessors synchronize on the instance. The parcel format is a version string,
 * a two-flag boolean array, the index, then the listing and the event, each written only when its
 * flag is true.
 */
package com.jalrenor.inloop.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.inloop.rss.EventListParcel;
import com.jalrenor.inloop.rss.EventParcel;
import com.jalrenor.inloop.rss.RSSConnection;

public class CurrentInfo implements Parcelable, Cloneable {

	private EventListing CurrentListing;
	private Event CurrentEvent;
	/**
	 * A value of -1 means no event is selected, and the navigation checks then return false.
	 */
	private int currentEventIndex;
	
	public CurrentInfo() {
		currentEventIndex = -1;
	}
	
	/**
	 * A shallow copy that shares the same listing and event references; a null source gives an
	 * empty selection.
	 */
	public CurrentInfo(CurrentInfo source) {
		if (null != source) {
			CurrentEvent = source.CurrentEvent;
			CurrentListing = source.CurrentListing;
			currentEventIndex = source.currentEventIndex;
		} else {
			currentEventIndex = -1;
		}
	}
	
	@Override
	public String toString() {
		Event myEvent = getEvent();
		if (null == myEvent) {
			return "No Event Selected";
		}
		return "Event=" + myEvent + ", Index=" + getCurrentIndex();
	}

	@Override
	public Object clone() {
		return new CurrentInfo(this);
	}

	public synchronized void clear() {
		CurrentListing = null;
		CurrentEvent = null;
		currentEventIndex = -1;
	}
	
	public synchronized EventListing getCurrentListing() {
		return CurrentListing;
	}
	
	public synchronized void setCurrentListing(EventListing listing) {
		this.CurrentListing = listing;
		// The previous event and index would not belong to the new listing.
		this.CurrentEvent = null; //you must re-select an event!
		this.currentEventIndex = -1;
	}

	public synchronized Event getEvent() {
		return CurrentEvent;
	}
	
	public synchronized void setEvent(Event event) {
		this.CurrentEvent = event;
		// A listing must be set first. An event not found in the listing gives index -1, which
		// disables navigation.
		this.currentEventIndex = this.CurrentListing.Events.indexOf(event);
	}
	public synchronized Event nextEvent() {
		if (hasNextEvent()) {
			this.CurrentEvent = this.CurrentListing.Events.get(++currentEventIndex);
		} else {
			return null;
		}
		return this.CurrentEvent;
	}
	public synchronized boolean hasNextEvent() {
		// For example, with 5 events, index 3 has a next event and index 4 does not.
		return (this.currentEventIndex > -1 && this.currentEventIndex < this.CurrentListing.getEventCount() - 1);
	}
	public synchronized Event prevEvent() {
		if (hasPrevEvent()) {
			this.CurrentEvent = this.CurrentListing.Events.get(--currentEventIndex);
		} else {
			return null;
		}
		return this.CurrentEvent;
	}
	public synchronized boolean hasPrevEvent() {
		// Index 0 has no previous event, and -1 fails the first test as well.
		return (this.currentEventIndex > 0 && this.currentEventIndex < this.CurrentListing.getEventCount());
	}
	public synchronized int getCurrentIndex() {
		return this.currentEventIndex;
	}
	public synchronized int getEventCount() {
		if (null == this.CurrentListing) return 0;
		return this.CurrentListing.getEventCount();
	}
	
    private CurrentInfo(Parcel source) {
        //Reconstruct from parcel
    	source.readString();
    	boolean flags[] = new boolean[2];
    	source.readBooleanArray(flags);
    	this.currentEventIndex = source.readInt();
    	// Reads must follow the write order exactly: flags, index, listing, event.
    	if (flags[ParcelFlags.CurrentListing.ordinal()]) {
    		EventListParcel listParcel =  source.readParcelable(EventListParcel.class.getClassLoader());
    		this.CurrentListing = listParcel.EventList;
    	}
    	if (flags[ParcelFlags.CurrentEvent.ordinal()]) {
    		EventParcel eventParcel = source.readParcelable(EventParcel.class.getClassLoader());
    		this.CurrentEvent = eventParcel.Event;
    	}
    }
	
	public int describeContents() {
		return 0;
	}
    public void writeToParcel(Parcel dest, int flags) {
        /*
         * First, we must let the caller know the current version of this Parcelable.
         */
    	dest.writeString(RSSConnection.Version.toString());
    	/* Flags must match Enum ParcelFlags below. */

        boolean flag[] = new boolean[2];
        // Enum ordinals pick the array slots, so reordering ParcelFlags changes how stored flags
        // are read.
        flag[ParcelFlags.CurrentListing.ordinal()] = (null != this.CurrentListing);
        flag[ParcelFlags.CurrentEvent.ordinal()] = (null != this.CurrentEvent);
    	dest.writeBooleanArray(flag);
    	dest.writeInt(currentEventIndex);
    	if (this.CurrentListing != null) {
    		dest.writeParcelable(new EventListParcel(this.CurrentListing), 0);
    	}
    	if (this.CurrentEvent != null) {
    		dest.writeParcelable(new EventParcel(this.CurrentEvent), 0);
    	}
    }
    
    private static enum ParcelFlags {
    	CurrentListing, CurrentEvent
    }
	
    public static final Parcelable.Creator<CurrentInfo> CREATOR = new Parcelable.Creator<CurrentInfo>() {
        public CurrentInfo createFromParcel(Parcel source) {
            return new CurrentInfo(source);
        }

        public CurrentInfo[] newArray(int size) {
            return new CurrentInfo[size];
        }
    };
	
}
