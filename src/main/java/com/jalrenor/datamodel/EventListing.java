/*
 * Holds one page of events for a date or search, with the time it was last refreshed and an
 * optional server-side total. Events starts null and is created on the first add, so every reader
 * treats a null list as empty. Callers fill it with addEvent or addSortedByRank, merge further
 * pages with addAll, then split it into future and past events or collect flyer file names.
 * Freshness checks compare LastUpdated with a date the caller supplies.
 */
package com.jalrenor.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Event Results from an EventListing
 *
 */

public class EventListing {
    public List<Event> Events;
    public Date LastUpdated;
    public Date EventDate;
    public Integer PageNumber = 1;
    public Integer TotalCount;

    public EventListing(Date dt) {
        EventDate = dt;
    }

    public EventListing() {
    }

    public List<Event> getEvents() {
        return Events;
    }

    public Date getEventDate() {
        // Falls back to the first event's date when no date was given, so a listing built with the
        // no-argument constructor still reports one once it holds events.
        return EventDate != null ? EventDate : (Events != null && !Events.isEmpty() ? Events.get(0).getEventDate() : null);
    }

    public void setEvents(List<Event> l) {
        Events = l;
    }

    public boolean isEmpty() {
        return getEventCount() == 0;
    }

    public int getEventCount() {
        return Events != null ? Events.size() : 0;
    }

    public int getTotalCount() {
        return TotalCount == null ? getEventCount() : TotalCount;
    }

    public int getPageNumber() {
        return PageNumber;
    }

    public boolean isComplete() {
        // A missing total counts as complete; e.g. TotalCount 50 with 20 events loaded stays
        // incomplete until 50 are held.
        return TotalCount == null || TotalCount <= getEventCount();
    }

    public void addEvent(Event e) {
        if(Events == null) {
            Events = new ArrayList<Event>();
        }
        Events.add(e);
    }

    /**
     * Keeps Events in descending rank order by inserting before the first lower rank; equal ranks
     * keep arrival order, e.g. inserting 3 into [5, 3, 1] gives [5, 3, new 3, 1].
     */
    public void addSortedByRank(Event e) {
        if(Events == null) {
            Events = new ArrayList<Event>();
        }
        float r = e.getRank();
        for(int i = 0; i < Events.size(); i++) {
            if(r > Events.get(i).getRank()) {
                Events.add(i, e); // Add to current position
                return;
            }
        }
        Events.add(e); // Never greater than existing, append to end
    }

    public boolean isUpdatedBefore(Date d) {
        // Check if EventListing is out of date
        boolean before = false;
        // A null comparison date means nothing is out of date, so the result stays false.
        if(d != null) {
            if(LastUpdated == null) { // If field missing, then never downloaded
                before = true;
            } else if(LastUpdated.before(d)) { // If date before comparison, then out of date
                before = true;
            }
        }
        return before;
    }

    public boolean isUpdatedAfter(Date d) {
        // Check if EventListing is up to date
        return !isUpdatedBefore(d);
    }

    /**
     * LastUpdated only moves forward: if the other listing's date is null or not later, this one's
     * is kept. Events are appended without any duplicate check.
     */
    public void addAll(EventListing listing) {
        if(isUpdatedBefore(listing.LastUpdated)) { // Ensure list is newer
            // Update Date to the latest
            LastUpdated = listing.LastUpdated;
        }

        // Add all Events
        if(Events == null)
            Events = new ArrayList<Event>();
        if(listing.Events != null)
            Events.addAll(listing.Events);
    }

    public List<Event> getFutureEvents() {
        return getFutureEvents(false);
    }

    public List<Event> getFutureEvents(boolean reverseOrder) {
        ArrayList<Event> array = new ArrayList<Event>();
        if(Events != null) {
            for(Event e: Events) {
                if(e.isFuture()) {
                    // Prepending reverses the stored order, e.g. A, B, C becomes C, B, A.
                    if(reverseOrder)
                        array.add(0, e);
                    else
                        array.add(e);
                }
            }
        }
        return array;
    }

    public List<String> getImageFiles() {
        List<String> array = null;
        // Returns null rather than an empty list when there are no events, but an empty list when
        // every event has no flyer or only the default one.
        if(Events != null && Events.size() != 0) {
            array = new ArrayList<String>();
            for(Event e: Events) {
                if(e.Flyer != null && !e.Flyer.isDefault())
                    array.add(e.Flyer.Filename);
            }
        }
        return array;
    }

    public List<Event> getPastEvents() {
        return getPastEvents(false);
    }

    public List<Event> getPastEvents(boolean reverseOrder) {
        ArrayList<Event> array = new ArrayList<Event>();
        if(Events != null) {
            for(Event e: Events) {
                if(!e.isFuture()) {
                    if(reverseOrder)
                        array.add(0, e);
                    else
                        array.add(e);
                }
            }
        }
        return array;
    }

    public int indexOf(Event e) {
        return Events == null ? -1 : Events.indexOf(e);
    }
}
