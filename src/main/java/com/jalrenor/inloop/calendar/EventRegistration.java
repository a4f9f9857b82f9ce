/*
 * Keeps the user's profile and that guest's event history, loading the history from the connection
 * or the local cache and handing results to listeners. Storing a guest that differs from the
 * previous one clears the history and reloads it on a background thread. addGuest, rankEvent and
 * updateEventStats send their requests on the caller's thread, or on a new thread that logs
 * failures when AsyncLoading is set. getGuest throws NotRegisteredException without a registered
 * profile, so every caller of it except updateEventStats fails for an unregistered user. A history
 * reload after addGuest reports through the guest-added listener rather than the events-loaded
 * listener.
 */
package com.jalrenor.inloop.calendar;

import android.util.Log;

import com.jalrenor.android.LocalCache;
import com.jalrenor.datamodel.ConnectionException;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.GuestList;
import com.jalrenor.datamodel.IConnection;
import com.jalrenor.datamodel.Profile;
import com.jalrenor.datamodel.Promoter;
import com.jalrenor.datamodel.RSSResults;
import com.jalrenor.datamodel.rss.RSSFile;

import java.util.List;

public class EventRegistration 
{
  /**
   * Number of history events requested from the connection.
   */
  public int MaxEvents = 30;
  public boolean AsyncLoading = false;
  
  private Profile profile;
  /**
   * Null means not loaded yet; getEventHistory loads it on demand.
   */
  private EventListing eventHistory;
  /**
   * The single background history loader; while it is set, loadEventHistoryAsync does not start
   * another.
   */
  private Thread thread;
  
  private static final String tag = EventRegistration.class.getSimpleName();
  private IConnection conn;
  private OnEventsLoadedListener listener;
  private OnGuestAddedListener addedListener;
  
  public void setEventsLoadedListener(OnEventsLoadedListener listener)
  {
    this.listener = listener;
  }
  
  public void setGuestAddedListener(OnGuestAddedListener listener)
  {
    this.addedListener = listener;
  }
  
  public EventRegistration(IConnection conn, Profile profile)
  {
    this.conn = conn;
    this.profile = profile;
  }
  
  public IConnection getConnection()
  {
    return conn;
  }
  
  /**
   * The guest replaces the profile's guest, so values hasChanged ignores (notifications, verified)
   * are kept too. Only a changed guest clears the history and reloads it in the background,
   * whatever AsyncLoading says.
   */
  public synchronized void setRegistration(Guest guest)
  {
    if (profile == null)
      profile = new Profile();
    Guest current = profile.Guest;
    profile.Guest = guest;
    if (guest.hasChanged(current))
    {
      clearEventHistory();
      loadEventHistoryAsync();
    }
  }
  
  /**
   * The guest is stored only after the connection call returns, so a failing request leaves the
   * profile as it was.
   */
  public RSSResults registerGuest(Guest guest) throws ConnectionException
  {
    RSSResults res = conn.registerGuest(guest);
    setRegistration(guest);
    return res;
  }
  
  /**
   * Clears both the in-memory history and the cached history file.
   */
  public void clearEventHistory()
  {
    setEventHistory(null);
    LocalCache.RSS.clearHistory();
  }
  
  /**
   * With AsyncLoading set this returns null and the reloaded history arrives through the listener.
   */
  public EventListing refreshEventHistory() throws ConnectionException
  {
    setEventHistory(null);
    return getEventHistory();
  }
  
  /**
   * A synchronous load runs while holding this object's lock, so other synchronized calls wait for
   * the connection.
   */
  public synchronized EventListing getEventHistory() throws ConnectionException
  {
    if (eventHistory == null)
    {
      if (AsyncLoading)
        loadEventHistoryAsync();
      else
        loadEventHistory();
    }
    
    return eventHistory;
  }

  public synchronized List<String> getHistoryImageFiles()
  {
    return eventHistory == null ? null : eventHistory.getImageFiles();
  }
  
  /**
   * Loads from the connection, not the cache. Any failure, including an unregistered guest, is
   * logged and reported with an empty listing. The thread field is cleared in finally so a later
   * call can start a new load.
   */
  public void loadEventHistoryAsync()
  {
    if (thread == null)
    {
      thread = new Thread()
      {
        public void run()
        {
          try
          {
            loadEventHistory();
          }
          catch (Exception ex)
          {
            Log.e(tag, "Error loading event history", ex);
            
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
          finally
          {
            thread = null;
          }
        }
      };
      thread.start();
    }
  }
  
  public void loadEventHistory() throws ConnectionException
  {
    loadEventHistory(false);
  }
  
  public boolean loadEventHistory(boolean loadFromCache) throws ConnectionException
  {
    return loadEventHistory(loadFromCache, null);
  }
  
  /**
   * A non-null results marks a reload after addGuest: the guest-added listener receives the
   * listing and the events' images are fetched. Otherwise the events-loaded listener receives it.
   * Returns true only when a listing was stored.
   */
  private boolean loadEventHistory(boolean loadFromCache, RSSResults results) throws ConnectionException
  {
    EventListing listing = null;
    // Throws NotRegisteredException before any request when there is no registered profile.
    Guest guest = getGuest();
    if (loadFromCache)
    {
      RSSFile file = LocalCache.RSS.getHistoryFile();
      try
      {
        // A cache read failure is logged and leaves the listing null, so the method returns false.
        listing = file.getEvents(guest);
      }
      catch (Exception ex)
      {
        Log.e(tag, "Error loading history from cache", ex);
      }
    }
    else
    {
      listing = conn.getEventHistory(guest, MaxEvents);
    }
    
    // A guest registered during the load gets a load of its own; this one's history is dropped.
    if (getGuest().hasChanged(guest))
      return loadEventHistory(loadFromCache, results);
    
    // The stored history stays as it was, and the events-loaded listener is not called in this
    // case.
    if (listing == null)
    {
      if (results != null)
      {
        OnGuestAddedListener l = addedListener;
        if (l != null)
          l.onGuestAdded(new EventListing(), results);
      }
      return false;
    }
    
    setEventHistory(listing);
    
    if (results != null)
    {
      OnGuestAddedListener l = addedListener;
      if (l != null)
        l.onGuestAdded(listing, results);
      
      if (listing.Events != null)
        LocalCache.Images.loadImages(conn, listing, null);
    }
    else
    {
      OnEventsLoadedListener l = listener;
      if (l != null)
        l.onEventsLoaded(listing);
    }
    
    return true;
  }
  
  public synchronized Profile getProfile()
  {
    return profile; 
  }
  
  public synchronized void setProfile(Profile profile)
  {
    this.profile = profile;
  }
  
  public synchronized void setEventHistory(EventListing listing)
  {
    eventHistory = listing;
  }
  
  /**
   * Returns false for a null profile rather than throwing.
   */
  public synchronized boolean isRegistered()
  {
    Profile p = getProfile();
    return p == null ? false : p.isRegistered();
  }
  
  public synchronized Guest getGuest() throws NotRegisteredException
  {
    Profile p = getProfile();
    if (p != null && p.isRegistered())
    {
      return p.Guest;
    }
    else
    {
      throw new NotRegisteredException("Guest is not registered!");
    }
  }
  
  /**
   * Returns the history's own Event at the matching index. It returns null when the event is
   * absent or when no history is available, as while an async load is still running.
   */
  public Event getRegisteredEvent(Event event) throws ConnectionException
  {
    Event registeredEvent = null;
    EventListing listing = getEventHistory();
    if (listing != null)
    {
      int index = listing.indexOf(event);
      if (index != -1)
        registeredEvent = listing.Events.get(index);
    }
    return registeredEvent;
  }
  
  public boolean isReplyReceived(Event event) throws ConnectionException
  {
    Event registeredEvent = getRegisteredEvent(event);
    // An event missing from the history counts as having no reply.
    return registeredEvent == null ? false : registeredEvent.isReplyReceived();
  }
  
  /**
   * The guest is resolved on the caller's thread, so NotRegisteredException reaches the caller
   * even in async mode. After the request, the history is reloaded from the connection with the
   * results, and async failures go to onGuestAddError.
   */
  public void addGuest(final Event event, final Promoter promoter, final GuestList guestList) throws ConnectionException
  {
    final Guest guest = getGuest();
    if (AsyncLoading)
    {
      Thread t = new Thread()
      {
        public void run()
        {
          try
          {
            RSSResults res = conn.addGuest(guest, event, promoter, guestList);
            loadEventHistory(false, res);
          }
          catch (Exception ex)
          {
            Log.e(tag, "Error registering guest", ex);
            
            try
            {
              OnGuestAddedListener l = addedListener;
              if (l != null)
                l.onGuestAddError(ex);
            }
            catch (Exception ex2)
            {
            }
          }
        }
      };
      t.start();
    }
    else
    {
      RSSResults res = conn.addGuest(getGuest(), event, promoter, guestList);
      loadEventHistory(false, res);
    }
  }
  
  /**
   * Async failures are only logged; no listener is told.
   */
  public void rankEvent(final Event event, final float rank, final String comment) throws ConnectionException
  {
    final Guest guest = getGuest();
    
    if (AsyncLoading)
    {
      Thread t = new Thread()
      {
        public void run()
        {
          try
          {
            conn.rankEvent(event, guest, rank, comment);
          }
          catch (Exception ex)
          {
            Log.e(tag, "Error ranking event", ex);
          }
        }
      };
      t.start();
    }
    else
    {
      conn.rankEvent(event, guest, rank, comment);
    }
  }
  
  public void updateEventStats(final Event event, final int impressions, final int listed, final int tickets) throws ConnectionException
  {
    // Stats are also sent for guests who are not registered
    final Guest guest = isRegistered() ? getGuest() : null;
    
    if (AsyncLoading)
    {
      Thread t = new Thread()
      {
        public void run()
        {
          try
          {
            conn.updateStats(event, guest, impressions, listed, tickets);
          }
          catch (Exception ex)
          {
            Log.e(tag, "Error updating event stats", ex);
          }
        }
      };
      t.start();
    }
    else
    {
      conn.updateStats(event, guest, impressions, listed, tickets);
    }
  }
}
