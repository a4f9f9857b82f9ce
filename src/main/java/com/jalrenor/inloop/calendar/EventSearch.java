/*
 * Holds one current search, made up of text, type, ticket flag and filters, together with its
 * result listing. The listing is reused until any parameter changes or it is three hours old.
 * getEventSearch decides whether the cached listing still applies and otherwise runs
 * loadEventSearch on the caller's thread or on a new one. loadEventSearch picks a connection
 * method by type and passes the result to the listener. setEventSearch writes all current-search
 * fields together and timestamps them, and changing genres or regions clears the search.
 */
package com.jalrenor.inloop.calendar;

import android.util.Log;

import com.jalrenor.datamodel.ConnectionException;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.IConnection;
import com.jalrenor.utils.DateUtils;

import java.util.Date;
import java.util.List;

public class EventSearch 
{
  /**
   * Query is the default branch; Event looks up by ID alone, without dates, ticket flag or
   * filters.
   */
  public static enum Types { Query, Venues, Events, Artists, Promoters, Event, Promoter };
  public boolean AsyncLoading = false;
  
  private Types searchType = Types.Query;
  private String currentSearch;
  private EventListing eventListing;
  private List<Integer> genres;
  private List<Integer> regions;
  private boolean withTickets = false;
  
  /**
   * Set by every setEventSearch call, clears included, so a clear restarts the three-hour age.
   */
  private Date lastSearchTime;
  
  private static final String tag = EventSearch.class.getSimpleName();
  private IConnection conn;
  private OnEventsLoadedListener listener;
  
  // Cached results expire after three hours
  private static final int SearchInterval = 180 * 60 * 1000;
  
  public EventSearch(IConnection conn)
  {
    this.conn = conn;
  }
  
  public Types getSearchType()
  {
    return searchType;
  }
  
  /**
   * Never returns null.
   */
  public String getSearch()
  {
    return currentSearch == null ? "" : currentSearch;
  }
  
  public boolean getWithTickets()
  {
    return withTickets;
  }

  public void setEventsLoadedListener(OnEventsLoadedListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * Searches start from today with no end date.
   */
  public Date getFromDate()
  {
    return DateUtils.today().getTime();
  }
  
  public Date getToDate()
  {
    return null;
  }
  
  public List<Integer> getGenres() { return genres; }
  public void setGenres(List<Integer> g) { genres = g; clearEventSearch(); }

  public List<Integer> getRegions() { return regions; }
  public void setRegions(List<Integer> r) { regions = r; clearEventSearch(); }
  
  public IConnection getConnection()
  {
    return conn;
  }
  
  public void clearEventSearch()
  {
    setEventSearch(null, Types.Query, false, null);
  }
  
  public EventListing getEventSearch(String search) throws ConnectionException
  {
    return getEventSearch(search, Types.Query, false);
  }
  
  /**
   * The age starts at SearchInterval, so the first search always clears. Example: same parameters
   * searched two hours ago give an age of 7,200,000, below 10,800,000, so a stored listing is
   * returned. search must not be null because search.equals is called. With AsyncLoading, each
   * call that finds no listing starts a new thread and returns null.
   */
  public synchronized EventListing getEventSearch(String search, Types type, boolean withTickets) throws ConnectionException
  {
    long interval = SearchInterval;
    if (lastSearchTime != null)
      interval = new Date().getTime() - lastSearchTime.getTime();
    if (interval >= SearchInterval || !search.equals(currentSearch) || type != searchType || withTickets != this.withTickets)
      clearEventSearch();
    
    if (eventListing == null)
    {
      if (AsyncLoading)
        loadEventSearchAsync(search, type, withTickets);
      else
        loadEventSearch(search, type, withTickets);
    }
        
    return eventListing;
  }
  
  /**
   * Failures are logged and reported with an empty listing; exceptions from that callback are
   * swallowed.
   */
  public void loadEventSearchAsync(final String search, final Types type, final boolean withTickets)
  {
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          loadEventSearch(search, type, withTickets);
        }
        catch (Exception ex)
        {
          Log.e(tag, "Error loading search results", ex);
          
          try
          {
            OnEventsLoadedListener l = listener;
            if (l != null)
              l.onEventsLoadError(new EventListing(), ex);
          }
          catch (Exception ex2)
          {
          }
        }
      }
    };
    t.start();
  }
  
  public void loadEventSearch(String searchStr) throws ConnectionException
  {
    loadEventSearch(searchStr, Types.Query, false);
  }
  
  public void loadEventSearch(String searchStr, Types searchType) throws ConnectionException
  {
    loadEventSearch(searchStr, searchType, false);
  }
  
  /**
   * Stores the parameters with a null listing before the request, then stores the result unless
   * the filters changed meanwhile. The timestamp is set at both steps, so the three-hour age counts
   * from arrival.
   */
  public void loadEventSearch(String searchStr, Types searchType, boolean withTickets) throws ConnectionException
  {
    setEventSearch(searchStr, searchType, withTickets, null);
    // The list references are captured so that the identity check after the request can tell
    // whether a setter replaced them.
    List<Integer> searchGenres = genres, searchRegions = regions;
    
    EventListing listing = null;
    switch (searchType)
    {
      case Venues:
        listing = conn.searchEventsByVenue(searchStr, getFromDate(), getToDate(), withTickets, genres, regions);
        break;
      case Events:
        listing = conn.searchEventsByName(searchStr, getFromDate(), getToDate(), withTickets, genres, regions);
        break;
      case Artists:
        listing = conn.searchEventsByArtist(searchStr, getFromDate(), getToDate(), withTickets, genres, regions);
        break;
      case Promoters:
        listing = conn.searchEventsByPromoter(searchStr, getFromDate(), getToDate(), withTickets, genres, regions);
        break;
      case Event:
        listing = conn.searchEventsByID(searchStr);
        break;
      case Promoter:
        listing = conn.searchEventsByPromoterID(searchStr, getFromDate(), getToDate(), withTickets, genres, regions);
        break;
      default:
        listing = conn.searchEvents(searchStr, getFromDate(), getToDate(), withTickets, genres, regions);
        break;
    }
    
    // A genre or region change during the request has cleared the search, so this result is not
    // kept as current.
    if (searchGenres == genres && searchRegions == regions)
      setEventSearch(searchStr, searchType, withTickets, listing);
    
    // The listener receives the result even when it was not kept as current, and is called outside
    // the lock.
    OnEventsLoadedListener l = listener;
    if (l != null)
      l.onEventsLoaded(listing);
  }
  
  public synchronized void setEventSearch(String searchStr, Types searchType, boolean withTickets, EventListing listing)
  {
    currentSearch = searchStr;
    this.searchType = searchType;
    eventListing = listing;
    this.withTickets = withTickets;
    lastSearchTime = new Date();
  }
  
  /**
   * Repeats the last search after clearing it. Empty text without tickets is not rerun and leaves
   * no result; with tickets, even empty text is rerun, e.g. "" with tickets calls
   * getEventSearch("", type, true).
   */
  public void refreshSearch() throws ConnectionException
  {
    String search = currentSearch;
    Types type = searchType;
    boolean searchWithTickets = withTickets;
    clearEventSearch();
    
    if (search == null)
      search = "";
        
    if (!searchWithTickets)
    {
      if (!"".equals(search))
        getEventSearch(search, type, false);
    }
    else
    {
      getEventSearch(search, type, true);
    }
  }
}
