/*
 * Callback that receives an event listing, one of its events and a count.
 */
package com.jalrenor.inloop.calendar;

import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;

public interface OnImagesLoadedListener
{
	void onImagesLoaded( EventListing eventList, Event event, int count );
}
