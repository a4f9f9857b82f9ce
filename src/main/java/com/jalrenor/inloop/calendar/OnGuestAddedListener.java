/*
 * Callback pair that reports either an updated event listing with its RSS results, or a failure.
 */
package com.jalrenor.inloop.calendar;

import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.RSSResults;

public interface OnGuestAddedListener
{
    void onGuestAdded( EventListing eventList, RSSResults results );   
    void onGuestAddError( Throwable error );    
}
