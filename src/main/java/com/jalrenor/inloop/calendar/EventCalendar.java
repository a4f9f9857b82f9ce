/*
 * Caches one event listing per day in a table of cells keyed by Date, and loads missing days
 * through the connection, either on the caller's thread or on a background thread recorded in the
 * cell. getEvents looks up the day's last-update time and drops a cached listing older than that.
 * It then loads through tryLoadCalendar, which fills the cell and notifies the listener or reports
 * the error. Setting the genre and region filters narrows each request and clears all cells.
 * preloadCalendarAsync walks a range of days on one thread, reporting cached days and loading the
 * rest.
 */
package com.jalrenor.inloop.calendar;

import android.util.Log;

import com.jalrenor.android.LocalCache;
import com.jalrenor.datamodel.ConnectionException;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.IConnection;
import com.jalrenor.datamodel.RSSConfig;
import com.jalrenor.utils.DateUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class EventCalendar 
{
  /**
   * When true, a getEvents call that needs data starts a background load and returns null, and the
   * listener receives the result.
   */
  public boolean AsyncLoading = false;
  public boolean SortByRank;
  
  /**
   * A null genre or region list means no filter: isValid accepts any id for it, and the null is
   * passed on to the connection.
   */
  private List<Integer> genres;
  private List<Integer> regions;
  /**
   * Maps each event day to the time its data last changed; a cached listing updated before that
   * time counts as stale. The map is synchronized because loader threads read it without holding
   * the calendar lock.
   */
  private Map<Date, Date> lastUpdates;
  
  /**
   * Keys use Date equality, so two Dates a millisecond apart get separate cells.
   */
  private Hashtable<Date, CalendarCell> eventHash = new Hashtable<Date, CalendarCell>();
  
  private static final String tag = EventCalendar.class.getSimpleName();
  private IConnection conn;
  private OnEventsLoadedListener listener;
  
  public void setEventsLoadedListener(OnEventsLoadedListener listener)
  {
    this.listener = listener;
  }
  
  public EventCalendar(IConnection conn)
  {
    this.conn = conn;
    lastUpdates = Collections.synchronizedMap(new HashMap<Date, Date>());
  }
  
  public void clearLastUpdates()
  {
    lastUpdates.clear();
  }
  
  public void addLastUpdate(Date eventDate, Date lastUpdate)
  {
    lastUpdates.put(eventDate, lastUpdate);
  }
  
  /**
   * Replaces every entry with the config's map; a null map leaves the table empty.
   */
  public void setLastUpdates(RSSConfig config)
  {
    lastUpdates.clear();
    if (config.LastUpdates != null)
    {
      for (Map.Entry<Date, Date> entry : config.LastUpdates.entrySet())
        lastUpdates.put(entry.getKey(), entry.getValue());
    }
  }
  
  public List<Integer> getGenres() { return genres; }
  /**
   * Listings cached under the old filter no longer match, so every cell is dropped.
   */
  public void setGenres(List<Integer> g) { genres = g; invalidate(); }

  public List<Integer> getRegions() { return regions; }
  public void setRegions(List<Integer> r) { regions = r; invalidate(); }
  
  /**
   * Creating the cell on first lookup means isValid(dt) returns true for that day from then on,
   * even before any listing arrives, until the day is invalidated.
   */
  public synchronized CalendarCell getCell(Date dt)
  {
    CalendarCell cell = eventHash.get(dt);
    if (cell == null)
    {
      cell = new CalendarCell();
      eventHash.put(dt, cell);
    }
    return cell;
  }
  
  public IConnection getConnection()
  {
    return conn;
  }
  
  /**
   * Passes only when the listing's day has a cell and every event has a venue whose genre and
   * region pass the filters; a null Events list passes.
   */
  public synchronized boolean isValid(EventListing listing)
  {
    if (listing == null || listing.EventDate == null || !isValid(listing.EventDate))
      return false;
    
    if (listing.Events != null)
    {
      for (Event event : listing.Events)
      {
        if (event.Venue == null || !isValid(event.getGenreID(), event.Venue.getRegionID()))
          return false;
      }
    }
    
    return true;
  }
  
  /**
   * The genre check runs first and a miss skips the region check. Example: genres [1, 2] and
   * regions null with genreId 3 gives false; both lists null gives true.
   */
  public boolean isValid(Integer genreId, Integer regionId)
  {
    boolean valid = true;
    if (genres != null && !genres.contains(genreId))
      valid = false;
    else if (regions != null && !regions.contains(regionId))
      valid = false;
    return valid;
  }

  public synchronized boolean isValid(Date eventDt)
  {
    return eventHash.get(eventDt) != null;
  }
  
  public synchronized void invalidate()
  {
    eventHash.clear();
  }
  
  public synchronized void invalidate(Date eventDt)
  {
    eventHash.remove(eventDt);
  }
  
  /**
   * Drops the day's cell and deletes the day's cached RSS file for the current genre and region
   * filters.
   */
  public synchronized void clearCache(Date eventDt)
  {
    invalidate(eventDt);
    tryClearCache(eventDt);
  }
  
  /**
   * Holds one day's listing and the loader thread filling it, both guarded by the cell's own lock
   * rather than the calendar's.
   */
  class CalendarCell
  {
    private EventListing listing;
    private Thread thread;
    
    synchronized EventListing getListing() { return listing; }
    // Drops the cached listing when it is older than lastUpdated
    synchronized EventListing getListing(Date lastUpdated) 
    { 
      EventListing listing = null;
      if (this.listing != null)
      {
        if (lastUpdated == null)
          listing = this.listing;
        else if (this.listing.isUpdatedBefore(lastUpdated))
          this.listing = null;
        else
          listing = this.listing;
      }
      return listing;
    }
    /**
     * A second load for the same day merges into the existing listing through addAll instead of
     * replacing it.
     */
    synchronized void addListing(EventListing listing) 
    { 
      if (this.listing == null)
        this.listing = listing;
      else
        this.listing.addAll(listing);
    }
    synchronized Thread getThread() { return thread; }
    synchronized void setThread(Thread t) { thread = t; }
  }
  
  private void fireEventsLoaded(EventListing listing, OnEventsLoadedListener l)
  {
    if (l != null)
      l.onEventsLoaded(listing);
  }
  
  /**
   * Asks the connection with the loadFromCache flag first; if that result predates the day's last
   * update, the request is repeated through the call without that flag. The day is stamped onto
   * the listing before it is merged into the cell.
   */
  private void loadCalendar(CalendarCell cell, Date eventDt, Date lastUpdateDt, boolean loadFromCache) throws ConnectionException
  {
    EventListing listing = conn.getCalendarEvents(eventDt, SortByRank, genres, regions, loadFromCache);
    if (listing.isUpdatedBefore(lastUpdateDt))
      listing = conn.getCalendarEvents(eventDt, SortByRank, genres, regions);
    listing.EventDate = eventDt;
    cell.addListing(listing);
  }
  
  /**
   * Any exception from the load, including one thrown by the listener's onEventsLoaded, is logged
   * and reported through onEventsLoadError with an empty listing for the day; exceptions from that
   * callback are swallowed.
   */
  private void tryLoadCalendar(CalendarCell cell, Date eventDt, Date lastUpdateDt, boolean loadFromCache, OnEventsLoadedListener l)
  {
    try
    {
      loadCalendar(cell, eventDt, lastUpdateDt, loadFromCache);
      fireEventsLoaded(cell.listing, l);
    }
    catch (Exception ex)
    {
      Log.e(tag, "Error loading calendar: " + DateUtils.getDateString(eventDt), ex);
      if (l != null)
      {
        try
        {
          l.onEventsLoadError(new EventListing(eventDt), ex);
        }
        catch (Exception ex2) { }
      }
    }
  }
  
  private void tryClearCache(Date eventDt)
  {
    LocalCache.RSS.getRSSFile(eventDt, genres, regions).delete();
  }
  
  public EventListing getEvents(Date eventDt) throws ConnectionException
  {
    return getEvents(eventDt, true);
  }
  
  public EventListing getEvents(final Date eventDt, final boolean loadFromCache) throws ConnectionException
  {
    // Read before the cell can be invalidated, so the staleness check below uses the day's
    // recorded update time.
    final Date lastUpdatedDt = lastUpdates.get(eventDt);
    // Dropping the cell forces a fresh load instead of reusing the cached listing.
    if (!loadFromCache)
      invalidate(eventDt);
    final CalendarCell cell = getCell(eventDt);
    
    if (cell.getListing(lastUpdatedDt) == null && conn != null)
    {
      if (AsyncLoading)
      {
        // A loader is already filling this day and will notify the listener itself.
        if (cell.getThread() != null)
          return null;
        Thread loader = new Thread()
        {
          public void run()
          {
            tryLoadCalendar(cell, eventDt, lastUpdatedDt, loadFromCache, listener);
            // Clearing the marker lets a later call start a new load if the listing is still
            // missing or stale.
            cell.setThread(null);
          }
        };
        cell.setThread(loader);
        loader.start();
        return null;
      }
      
      tryLoadCalendar(cell, eventDt, lastUpdatedDt, loadFromCache, listener);
    }
    // Null when the load failed or there is no connection, because the branch above is entered
    // only when the cell held no current listing.
    return cell.getListing();
  }
 
  /**
   * The listing's LastUpdated is raised to the event's time when older, so later staleness checks
   * against lastUpdates see the newest event.
   */
  public void addEvent(Event event)
  {
    Date eventDt = event.getEventDate();
    CalendarCell cell = getCell(eventDt);
    EventListing listing = cell.getListing();
    if (listing == null)
    {
      listing = new EventListing(eventDt);
      cell.addListing(listing);
    }
    
    if (listing.isUpdatedBefore(event.LastUpdated))
      listing.LastUpdated = event.LastUpdated;
    listing.addEvent(event);
  }
  
  /**
   * One thread visits daysToLoad consecutive days starting at startDt; zero or a negative count
   * does nothing. A day with a current listing is reported and a day with a running loader is
   * skipped. Any other day is loaded on this thread with loadFromCache true.
   */
  public void preloadCalendarAsync(Date startDt, int daysToLoad)
  {
    final Date finalStartDt = startDt;
    final int numberOfDays = daysToLoad;
    Thread thread = new Thread()
    {
      public void run()
      {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(finalStartDt);
        // This snapshot is used for cached days, while loads below pass the listener field as it
        // is at that moment.
        OnEventsLoadedListener l = listener;
        for (int i = 0; i < numberOfDays; i++)
        {
          CalendarCell cell = getCell(currentDate.getTime());
          Date lastUpdatedDt = lastUpdates.get(currentDate.getTime());
          EventListing listing = cell.getListing(lastUpdatedDt);
          if (listing != null)
          {
            if (l != null)
              l.onEventsLoaded(cell.getListing());
            currentDate.add(Calendar.DAY_OF_MONTH, 1);
          }
          else if (cell.getThread() != null)
          {
            // An async getEvents load for this day is running and reports the day itself.
            currentDate.add(Calendar.DAY_OF_MONTH, 1);
          }
          else
          {
            // Marking the cell makes a concurrent async getEvents return null instead of starting
            // a second load for the day.
            cell.setThread(this);
            tryLoadCalendar(cell, currentDate.getTime(), lastUpdatedDt, true, listener);
            cell.setThread(null);
            currentDate.add(Calendar.DAY_OF_MONTH, 1);
          }
        }
      }
    };
    thread.start();
  }
}
