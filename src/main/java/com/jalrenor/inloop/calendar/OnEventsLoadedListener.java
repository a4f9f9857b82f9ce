/*
 * Receives a loaded event listing, or a listing and its cause on failure.
 */
package com.jalrenor.inloop.calendar;

import com.jalrenor.datamodel.EventListing;

public interface OnEventsLoadedListener 
{
  void onEventsLoaded(EventListing listing);
  void onEventsLoadError(EventListing listing, Throwable ex);
}
