/*
 * Runs event searches from search intents and shows the results in up to three lists: the current
 * week or month, the following week or month, and everything later. A context menu then lets the
 * user act on a chosen event by buying tickets, getting on a guest list, or rating it. doSearch
 * turns an ACTION_SEARCH query or an ACTION_VIEW URI into a call on the application's search
 * object and passes any listing it returns to setEventListAdapter, which splits it by date.
 * Results and registration replies that arrive through the listener callbacks are posted to
 * loadHandler and replyHandler, which change the views. The listeners are attached in onResume
 * only when the application's configuration is loaded, and detached in onPause; currentInfo,
 * fetched in onStart, holds the shown listing and the event last tapped or long-pressed, which
 * every later event action reads.
 */
package com.jalrenor.inloop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.jalrenor.android.AlertDialogHelper;
import com.jalrenor.android.ImageUtils;
import com.jalrenor.android.NetworkUtils;
import com.jalrenor.android.views.EventListAdapter;
import com.jalrenor.android.views.GuestListAdapter;
import com.jalrenor.datamodel.ConnectionException;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.GuestList;
import com.jalrenor.datamodel.Promoter;
import com.jalrenor.datamodel.RSSResults;
import com.jalrenor.datamodel.ResponseException;
import com.jalrenor.inloop.calendar.CurrentInfo;
import com.jalrenor.inloop.calendar.EventSearch;
import com.jalrenor.inloop.calendar.EventSearch.Types;
import com.jalrenor.inloop.calendar.OnEventsLoadedListener;
import com.jalrenor.inloop.calendar.OnGuestAddedListener;
import com.jalrenor.inloop.rss.GuestParcel;
import com.jalrenor.utils.DateUtils;
import com.jalrenor.utils.HTTPUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SearchActivity extends BaseSherlockActivity
implements OnEventsLoadedListener, OnGuestAddedListener {
	/**
	 * Listings with fewer than this many events skip the date split and go whole into the future
	 * list. The same value is also the largest count of dated events, counted before the first
	 * event past the week's end, that switches the split from weeks to months.
	 */
	private static final int MIN_PERIOD_EVENTS = 2;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it on every show; the error and reply ids are both built and updated through
     * AlertDialogHelper.
     */
    static final int DIALOG_ERROR_ID = 0;
    static final int DIALOG_NOT_REGISTERED_ID = 1;
    static final int DIALOG_REPLY_ID = 3;
    static final int DIALOG_PROMOTERS_ID = 4;
	static final int DIALOG_RATE_ID = 5;

    private static final String tag = SearchActivity.class.getSimpleName();
	/**
	 * Set from the application in each onStart, so it is null before then. It holds the listing on
	 * screen and the selected event, which click handlers and the context menu store and the
	 * ticket, guest-list and rating paths read back.
	 */
	private CurrentInfo currentInfo;

    /**
     * Adapters for the current-period, next-period and later lists. Each setter replaces its
     * adapter with a new one on every call instead of updating the old one.
     */
    EventListAdapter eventAdapterThisPeriod;
    EventListAdapter eventAdapterNextPeriod;
    EventListAdapter eventAdapter;
    private Button futureLabel;
    private Button nextPeriodLabel;
    private Button thisPeriodLabel;
    private ListView eventSearch;
    private ListView nextPeriodSearch;
    private ListView thisPeriodSearch;

    /**
     * Non-null only while the registration progress dialog is up. replyHandler, the catch in
     * registerForEvent and onBackPressed all dismiss it and set it back to null.
     */
    private ProgressDialog pd;
	/**
	 * Set by onNewIntent and cleared in onPause, so it is non-null only in the resume that
	 * directly follows a new intent.
	 */
	private Intent newIntent;
	private AlertDialogHelper errorDialog;

    /**
     * Receives the status posted by onEventsLoaded and onEventsLoadError and rebuilds the lists
     * and title from currentInfo, which the callback updated before posting. A status that matches
     * neither case changes nothing on screen.
     */
    private Handler loadHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle data = msg.getData();
            int status = data.getInt("status", 0);
            switch (status) {
	            case EventListAdapter.STATUS_EVENTS_LOADED:
	                Log.d(tag, "Refreshing event listing");
	            	// The loaded path passes cacheData true, so these adapters get AsyncImageLoad
	            	// set, unlike lists shown straight from doSearch or onRefresh.
	            	setSearchTitle(currentInfo.getCurrentListing());
	        		setEventListAdapter(currentInfo.getCurrentListing(), true);
	            	break;
	            	
	            case EventListAdapter.STATUS_EVENTS_ERROR:
	            	Log.w(tag, "Error refreshing events");
	            	setSearchTitle(null);
	        		// An empty listing rather than null, so the future adapter's Loading flag is
	        		// false and the list shows as empty instead of loading.
	        		setEventListAdapter(new EventListing());
	            	Toast.makeText(SearchActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
	            	break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Home icon and up navigation are off and only the title shows, which setSearchTitle later
        // sets to a result count or an empty-result message.
        ActionBar actionBar = getSherlock().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        setContentView(R.layout.search);

        // The three list views and their label buttons come from the search layout;
        // setEventListAdapter sets the period labels' text later.
        eventSearch = (ListView) findViewById(R.id.eventSearch);
        thisPeriodSearch = (ListView) findViewById(R.id.thisPeriodSearch);
        nextPeriodSearch = (ListView) findViewById(R.id.nextPeriodSearch);
        futureLabel = (Button) findViewById(R.id.labelFuture);
        thisPeriodLabel = (Button) findViewById(R.id.labelThisPeriod);
        nextPeriodLabel = (Button) findViewById(R.id.labelNextPeriod);
    	
       	errorDialog = new AlertDialogHelper(this);
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
        // Fetched on every start rather than once in onCreate, so the activity uses whatever
        // object getCurrentSearch returns at that start.
        InLoopApplication app = (InLoopApplication)getApplication();
    	currentInfo = app.getCurrentSearch();
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        InLoopApplication app = (InLoopApplication)getApplication();
        // Detaches this activity from the search and registration objects; onResume attaches it
        // again, so the callbacks are registered only between onResume and onPause.
        app.getSearch().setEventsLoadedListener(null);
        app.getRegistration().setGuestAddedListener(null);
        // Clearing this makes the next onResume run doSearch on getIntent(), so returning from
        // another activity repeats the last search.
        newIntent = null;
    }
    
    /**
     * ACTION_SEARCH carries free text, while ACTION_VIEW carries a URI whose path picks the search
     * type. Both branches first clear currentInfo's listing, show the lists in their loading state
     * with the default title, and then call getEventSearch. A non-null listing is stored and
     * shown, while null leaves the loading state in place. An exception is logged and reported
     * with a toast, and the screen keeps whatever it showed at that point.
     */
    private void doSearch(Intent intent){
        // Get the intent, verify the action and get the query
        if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Starting value of the tickets flag; in the ACTION_VIEW branch a "tickets" path
            // segment can still force it on.
            boolean tickets = SearchSuggestionsProvider.pulseWithTickets();
            try {
            	currentInfo.setCurrentListing(null);
            	setEventListAdapter(null);
            	setSearchTitle(null);
                InLoopApplication app = (InLoopApplication)getApplication();
                Log.d(tag, "Searching InLoop: " + query);
            	EventListing listing = app.getSearch().getEventSearch(query, Types.Query, tickets);
            	if(listing != null){
					setSearchTitle(listing);
            		currentInfo.setCurrentListing(listing);
		    		setEventListAdapter(listing);
            	}
            } catch (Exception ex) {
                Log.e(tag, "Error displaying search results", ex);
                Toast.makeText(this, "Error displaying search results", Toast.LENGTH_SHORT).show();
            }
        }else
        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            boolean tickets = SearchSuggestionsProvider.pulseWithTickets();
            // Segment 0 is never read and segment 1 is the type. A leading "tickets" segment sets
            // the flag and moves the type one segment on, and the segment after the type, if any,
            // is the query. For segments [x, tickets, venues, Foo] this gives type venues, query
            // Foo and tickets true. For [x, tickets] the type stays "tickets" and the query is
            // empty, which reaches the all-tickets branch below.
            List<String> segments = HTTPUtils.getUriSegments(uri.toString());
            // With fewer than two segments nothing is searched and the screen keeps what it
            // showed.
            if(segments.size() < 2){
                Log.w(tag, "Invalid number of segments in search Uri: " + uri);
            }else{
            	int index = 1;
            	String query = "";
            	String type = segments.get(index++).trim();
            	if("tickets".equals(type)){
            		tickets = true;
            		if(index < segments.size())
            			type = segments.get(index++).trim();
            	}
            	if(index < segments.size())
            		query = segments.get(index++).trim();

            	try {
            		currentInfo.setCurrentListing(null);
	            	setEventListAdapter(null);
	            	setSearchTitle(null);
                    InLoopApplication app = (InLoopApplication)getApplication();
                    EventListing listing;
                    // Plural and singular names are distinct types: "events" and "promoters" map
                    // to Events and Promoters, while "event" and "promoter" map to Event and
                    // Promoter, which the logs call ID searches.
                    if("artists".equals(type)){
                        Log.d(tag, "Searching by artist: " + query);
                    	listing = app.getSearch().getEventSearch(query, Types.Artists, tickets);
                    }else if("venues".equals(type)){
                        Log.d(tag, "Searching by venue: " + query);
                    	listing = app.getSearch().getEventSearch(query, Types.Venues, tickets);
                    }else if("events".equals(type)){
                        Log.d(tag, "Searching by event: " + query);
                    	listing = app.getSearch().getEventSearch(query, Types.Events, tickets);
                    }else if("promoters".equals(type)){
                        Log.d(tag, "Searching by promoter: " + query);
                    	listing = app.getSearch().getEventSearch(query, Types.Promoters, tickets);
                    }else if("event".equals(type)){
                        Log.d(tag, "Searching by event ID: " + query);
                    	listing = app.getSearch().getEventSearch(query, Types.Event, tickets);
                    }else if("promoter".equals(type)){
                        Log.d(tag, "Searching by promoter ID: " + query);
                    	listing = app.getSearch().getEventSearch(query, Types.Promoter, tickets);
                    }else if(tickets) {
                        Log.d(tag, "Searching all tickets.");
                    	listing = app.getSearch().getEventSearch(query, Types.Events, tickets);
                	}else{
                		Log.w(tag, "Unknown search type: " + type);
                		listing = new EventListing();
                	}
                	if(listing != null){
						setSearchTitle(listing);
		        		currentInfo.setCurrentListing(listing);
			    		setEventListAdapter(listing);
                	}
                } catch (Exception ex) {
                    Log.e(tag, "Error displaying search results", ex);
                    Toast.makeText(this, "Error displaying search results", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * The search runs at once, and the intent is recorded so that the following onResume does not
     * search again. It also becomes getIntent(), which a later onResume searches again.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        newIntent = intent;
        doSearch(intent);
    }
    
    /**
     * A resume without loaded configuration finishes this activity and opens the splash screen,
     * skipping both the listener setup and the search. Otherwise every resume searches getIntent()
     * again, unless onNewIntent has just searched it.
     */
    @Override
    protected void onResume(){
        super.onResume();
        InLoopApplication app = (InLoopApplication)getApplication();
        if(app.isConfigLoaded()){
            app.getSearch().setEventsLoadedListener(this);
            app.getRegistration().setGuestAddedListener(this);
        }else{
        	finish();
        	startSplashActivity();
        	return;
        }
		if(newIntent == null)
			doSearch(getIntent());
    }

	/**
	 * Stores the listing in currentInfo before posting, because loadHandler reads it from there
	 * rather than from the message. The views change only when the handler processes the message.
	 */
	@Override
	public void onEventsLoaded(EventListing listing) {
		Log.d(tag, "onEventsLoaded called: " + listing.getEventCount() + " events");
		currentInfo.setCurrentListing(listing);
		
        // Message.obtain reuses a pooled message; loadHandler reads only the status from its data
        // bundle.
        Message myMessage = Message.obtain();
        Bundle resBundle = new Bundle();
        resBundle.putInt("status", EventListAdapter.STATUS_EVENTS_LOADED);
        myMessage.setData(resBundle);
        
        loadHandler.sendMessage(myMessage);		
	}

	/**
	 * Keeps the listing passed with the error in currentInfo, but the handler's error path shows
	 * an empty listing and the default title, not this listing.
	 */
	@Override
	public void onEventsLoadError(EventListing listing, Throwable ex) {
		Log.d(tag, "onEventsLoadError called: " + ex.getMessage());
		currentInfo.setCurrentListing(listing);
		
        Message myMessage = Message.obtain();
        Bundle resBundle = new Bundle();
        resBundle.putInt("status", EventListAdapter.STATUS_EVENTS_ERROR);
        resBundle.putString("message", ex.getMessage());
        myMessage.setData(resBundle);
        
        loadHandler.sendMessage(myMessage);		
	}
	
	/**
	 * Callers of this form pass cacheData false, so their adapters don't get AsyncImageLoad.
	 */
	private void setEventListAdapter(EventListing eventList){
		setEventListAdapter(eventList, false);
	}

	/**
	 * Walks the listing in its own order and splits it into a current bucket, a next bucket and a
	 * future bucket. Boundaries only move forward, so an event dated earlier than one already
	 * placed goes into whichever bucket is open. Events without a date are skipped and not
	 * counted. A null, empty or under-two-event listing is shown whole in the future list with
	 * both period lists hidden, and a null listing also puts that list in its loading state.
	 */
	private void setEventListAdapter(EventListing eventList, boolean cacheData){
        if(eventList == null || eventList.isEmpty() || eventList.Events.size() < MIN_PERIOD_EVENTS){
        	setEventListAdapterFuture(eventList, cacheData);
        	setEventListAdapterThisPeriod(null, cacheData);
        	setEventListAdapterNextPeriod(null, cacheData);
        }else{
			// Determine boundaries 
            Calendar eventCal = DateUtils.startOfWeek();
            // End of this week is the start of the week plus seven days. Date.after is strict, so
            // an event exactly on the boundary still counts as this week.
            eventCal.add(Calendar.DAY_OF_MONTH, 7);
            CharSequence dateStr = DateUtils.getDateSimpleString(eventCal.getTime());
            Log.d(tag, "Compiling this week's events: " + dateStr);

            // currentWeek stays true until the split switches to months, and currentWeekOrMonth
            // stays true while events still go into the first bucket. periodCount counts every
            // dated event already placed, in any bucket.
            boolean currentWeek = true;
            boolean currentWeekOrMonth = true;
            EventListing periodEventList = new EventListing();
            EventListing futureEventList = null;
            EventListing nextPeriodEventList = new EventListing();
            int periodCount = 0;

            for (Event event : eventList.Events) {
                Date eventDate = event.getEventDate();
                if(eventDate != null){
                    // Once the future list exists no boundary is checked again, and every later
                    // dated event goes straight into it.
                    if(futureEventList == null){        	            
	                    // The first event past the end of this week decides the period. If
	                    // periodCount is at most MIN_PERIOD_EVENTS (at most 2 dated events this
	                    // week), the split switches to months. Otherwise next week becomes the
	                    // second bucket. Once next week has started, the next event past its end
	                    // opens the future list. E.g. with 3 events this week, periodCount is 3 at
	                    // the fourth event, so that event goes into next week, or into the future
	                    // list if it is past next week's end. With only 2, the third event starts
	                    // month mode.
	                    if(currentWeek && eventDate.after(eventCal.getTime())){
	                    	if(periodCount <= MIN_PERIOD_EVENTS){
		                    	currentWeek = false;
	                            eventCal = DateUtils.startOfMonth();
	                            eventCal.add(Calendar.MONTH, 1);
	                            dateStr = DateUtils.getDateSimpleString(eventCal.getTime());
	                            Log.d(tag, "Compiling this month's events: " + dateStr);
	                    	}else 
	                    	if(!currentWeekOrMonth){
	                    		futureEventList = new EventListing();
	                    	}else{
		                    	currentWeekOrMonth = false;
	                            eventCal.add(Calendar.DAY_OF_MONTH, 7);
	                            dateStr = DateUtils.getDateSimpleString(eventCal.getTime());
	                            Log.d(tag, "Compiling next week's events: " + dateStr);
	                            if(eventDate.after(eventCal.getTime())){
	                            	futureEventList = new EventListing();
	                            }
	                    	}
	                    }

	                    // Month mode, with the event past the current month boundary. Example: two
	                    // events this week and a third later this month. At the third event
	                    // periodCount is 2, so month mode starts with the boundary at the start of
	                    // next month. The third event is not past it, so it joins the first bucket
	                    // and the labels read this month and next month.
	                    if(!currentWeek && eventDate.after(eventCal.getTime())){
	        	        	if(!currentWeekOrMonth){
		                    	if(periodCount <= MIN_PERIOD_EVENTS){
		        	        		futureEventList = nextPeriodEventList;
		        	        		nextPeriodEventList = null;
		                    	}else{
		                    		futureEventList = new EventListing();
		                    	}
		        	        }else
		                    if(periodCount <= MIN_PERIOD_EVENTS){
		                    	// Month mode with at most two events before the first event past
		                    	// the month: the split is dropped and the whole listing goes to
		                    	// the future list, as for short listings. E.g. two events this
		                    	// week and a third next month: the third event switches to month
		                    	// mode and at once lands past the month's end, so nothing is
		                    	// split.
		                    	setEventListAdapterFuture(eventList, cacheData);
		                    	setEventListAdapterThisPeriod(null, cacheData);
		                    	setEventListAdapterNextPeriod(null, cacheData);
		                    	return;
		                    }else{
		                    	// Month mode with at least 3 events this month: next month becomes
		                    	// the second bucket, ending one month after the current boundary.
		                    	// An event past next month's end opens the future list.
		                    	currentWeekOrMonth = false;
		                        eventCal.add(Calendar.MONTH, 1);
		                        dateStr = DateUtils.getDateSimpleString(eventCal.getTime());
		                        Log.d(tag, "Compiling next month's events: " + dateStr);
		                        if(eventDate.after(eventCal.getTime())){
		                        	futureEventList = new EventListing();
		                        }
		                    }
	                    }
                    }
                    
                    // Placement rule: the future list once it is open, else the first bucket until
                    // currentWeekOrMonth turns false, else the next-period bucket.
                    if(futureEventList != null){
                    	futureEventList.addEvent(event);
                    }else
                    if(currentWeekOrMonth){
                    	periodEventList.addEvent(event);
                    }else{
                    	nextPeriodEventList.addEvent(event);
                    }
                    periodCount++;
                }
            }
                        
            // Week labels are used unless month mode began during the walk, in which case the
            // month labels replace them.
            if(currentWeek){
        		thisPeriodLabel.setText(getResources().getString(R.string.label_this_week));        				
        		nextPeriodLabel.setText(getResources().getString(R.string.label_next_week));        				
            }else{
        		thisPeriodLabel.setText(getResources().getString(R.string.label_this_month));        				
        		nextPeriodLabel.setText(getResources().getString(R.string.label_next_month));        				
            }
            setEventListAdapterThisPeriod(periodEventList, cacheData);
            setEventListAdapterNextPeriod(nextPeriodEventList, cacheData);
            // label false hides the future header and list when no event reached the future
            // bucket, instead of showing an empty section as the two-argument form does.
            setEventListAdapterFuture(futureEventList, cacheData, false);
        }
	}

	private void setEventListAdapterFuture(EventListing eventList, boolean cacheData){
		setEventListAdapterFuture(eventList, cacheData, true);
	}

	/**
	 * Builds a fresh adapter for the future list. A null or empty listing gives an empty adapter,
	 * and label decides whether the section stays visible. Loading is true only for null, so null
	 * reads as loading while an empty listing reads as no results. A tapped row stores its event
	 * in currentInfo and opens VenueActivity; rows whose event is null or empty ignore taps.
	 */
	private void setEventListAdapterFuture(EventListing eventList, boolean cacheData, boolean label){
        // Check to make sure we have a valid list from the server
        if(eventList == null || eventList.isEmpty()){
            eventAdapter = new EventListAdapter(SearchActivity.this);
        	if(label){
        		eventSearch.setVisibility(View.VISIBLE);
        		futureLabel.setVisibility(View.VISIBLE);
        	}else{
        		eventSearch.setVisibility(View.GONE);
        		futureLabel.setVisibility(View.GONE);
        	}
        }else{
            eventAdapter = new EventListAdapter(SearchActivity.this, eventList.Events);
        	eventSearch.setVisibility(View.VISIBLE);
    		futureLabel.setVisibility(View.VISIBLE);
        }
        
        eventAdapter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
		    	EventListAdapter.ViewHolder holder = (EventListAdapter.ViewHolder)v.getTag();
		    	Event event = holder.Event;
		    	if(event != null && !event.isEmpty()){
		            Log.d(tag, "Event clicked: " + event.toString());
		    		currentInfo.setEvent(event);
		    		startVenueActivity();
		    	}
			}
        });
        
		// onCreateContextMenu reads the long-pressed row's ViewHolder tag to find its event.
		// AsyncImageLoad follows cacheData, which is true only for lists rebuilt by loadHandler.
		eventAdapter.ContextMenu = true;
		eventAdapter.Loading = eventList == null;
		eventAdapter.AsyncImageLoad = cacheData;
        eventAdapter.ShowDaysLeft = false;
        eventAdapter.ShowDate = true;
        eventAdapter.notifyDataSetChanged();
        eventSearch.setAdapter(eventAdapter);
	}

	/**
	 * Same as the future setter, except that a null or empty listing always hides the section, so
	 * this list never appears empty or loading.
	 */
	private void setEventListAdapterThisPeriod(EventListing eventList, boolean cacheData){
        // Check to make sure we have a valid list from the server
        if(eventList == null || eventList.isEmpty()){
            eventAdapterThisPeriod = new EventListAdapter(SearchActivity.this);
    		thisPeriodSearch.setVisibility(View.GONE);
    		thisPeriodLabel.setVisibility(View.GONE);
        }else{
            eventAdapterThisPeriod = new EventListAdapter(SearchActivity.this, eventList.Events);
    		thisPeriodSearch.setVisibility(View.VISIBLE);
    		thisPeriodLabel.setVisibility(View.VISIBLE);
       }
        
        eventAdapterThisPeriod.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
		    	EventListAdapter.ViewHolder holder = (EventListAdapter.ViewHolder)v.getTag();
		    	Event event = holder.Event;
		    	if(event != null && !event.isEmpty()){
		            Log.d(tag, "Event clicked: " + event.toString());
		    		currentInfo.setEvent(event);
		    		startVenueActivity();
		    	}
			}
        });
        
		eventAdapterThisPeriod.ContextMenu = true;
		eventAdapterThisPeriod.Loading = eventList == null;
		eventAdapterThisPeriod.AsyncImageLoad = cacheData;
        eventAdapterThisPeriod.ShowDaysLeft = false;
        eventAdapterThisPeriod.ShowDate = true;
        eventAdapterThisPeriod.notifyDataSetChanged();
        thisPeriodSearch.setAdapter(eventAdapterThisPeriod);
	}

	/**
	 * Mirrors setEventListAdapterThisPeriod for the next-week or next-month list and its label.
	 */
	private void setEventListAdapterNextPeriod(EventListing eventList, boolean cacheData){
        // Check to make sure we have a valid list from the server
        if(eventList == null || eventList.isEmpty()){
            eventAdapterNextPeriod = new EventListAdapter(SearchActivity.this);
    		nextPeriodSearch.setVisibility(View.GONE);
    		nextPeriodLabel.setVisibility(View.GONE);
        }else{
            eventAdapterNextPeriod = new EventListAdapter(SearchActivity.this, eventList.Events);
    		nextPeriodSearch.setVisibility(View.VISIBLE);
    		nextPeriodLabel.setVisibility(View.VISIBLE);
        }
        
        eventAdapterNextPeriod.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
		    	EventListAdapter.ViewHolder holder = (EventListAdapter.ViewHolder)v.getTag();
		    	Event event = holder.Event;
		    	if(event != null && !event.isEmpty()){
		            Log.d(tag, "Event clicked: " + event.toString());
		    		currentInfo.setEvent(event);
		    		startVenueActivity();
		    	}
			}
        });
        
		eventAdapterNextPeriod.ContextMenu = true;
		eventAdapterNextPeriod.Loading = eventList == null;
		eventAdapterNextPeriod.AsyncImageLoad = cacheData;
        eventAdapterNextPeriod.ShowDaysLeft = false;
        eventAdapterNextPeriod.ShowDate = true;
        eventAdapterNextPeriod.notifyDataSetChanged();
        nextPeriodSearch.setAdapter(eventAdapterNextPeriod);
	}

	/**
	 * Null gives the default search title, and a non-empty listing gives "1 event found" or "N
	 * events found". An empty listing gives a message chosen from the application's search object,
	 * that is, from the type and tickets flag of the last search run. Event and Promoter searches
	 * say no events found; other types say tickets not available when the tickets flag was on.
	 */
	private void setSearchTitle(EventListing eventList){
        if(eventList == null){
            setTitle(getResources().getString(R.string.app_search));
        }else if(!eventList.isEmpty()){
            int count = eventList.Events.size();
            if(count == 1)
            	setTitle(count + " event found");
            else if(count > 1)
            	setTitle(count + " events found");
            else
                setTitle(getResources().getString(R.string.app_search));
        }else{
            InLoopApplication app = (InLoopApplication)getApplication();
            EventSearch search = app.getSearch();
            switch(search.getSearchType()){
            case Event:
                setTitle("No events found");
                break;
            case Promoter:
                setTitle("No events found");
                break;
            default:
            	if(!search.getWithTickets())
                    setTitle("No events found");
            	else
                    setTitle("Tickets not available");
                break;
        }

        }
	}
	
    /**
     * Shows the lists as loading with the default title, then asks the search object to rerun. No
     * listing is returned here, so the screen changes again only when a load callback posts to
     * loadHandler or another search runs.
     */
    private void onRefresh() {
        try {
            setSearchTitle(null);
        	setEventListAdapter(null);
        	
            InLoopApplication app = (InLoopApplication)getApplication();
            EventSearch search = app.getSearch();
            search.refreshSearch();
        } catch (Exception ex) {
            Log.e(tag, "Error refreshing event search", ex);
            Toast.makeText(this, "Refresh failed", Toast.LENGTH_SHORT).show();
        }
    }

	private void startBrowserActivity(String url)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Callers store the tapped event in currentInfo before this, so the intent carries no event,
	 * only the listing type.
	 */
	private void startVenueActivity()
	{
        Intent i = new Intent(this, VenueActivity.class);
	    i.putExtra("LISTING_TYPE", "SEARCH");
	    startActivity(i);
	}
	
	private void startProfileActivity()
	{
        Intent i = new Intent(this, ProfileActivity.class);
        startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu is inflated and then loses its My Events entry, so the history case in
		// onOptionsItemSelected is not offered from this menu.
		getSherlock().getMenuInflater().inflate(R.menu.options_menu, menu);
		menu.removeItem(R.id.menu_history);
		return true;
	}

    private void startHistoryActivity()
    {
        Intent i = new Intent(this, HistoryActivity.class);
        i.setAction("REFRESH");
        startActivity(i);
    }
	
    private void startRegistrationActivity() {
    	Intent i = new Intent(this, RegistrationActivity.class);
    	InLoopApplication app = (InLoopApplication)getApplication();
        // Hands over a new Guest built from the profile's guest and wrapped in a parcel, so the
        // profile's Guest object itself is not passed.
        i.putExtra("GUEST", new GuestParcel(new Guest(app.getProfile().Guest)));
        startActivity(i);
	}
    
	/**
	 * A long press sets the selected event in currentInfo, and the context item handlers then act
	 * on it. Items are trimmed by state. A live event loses rank, loses guestlist if not yet
	 * opened or attend if opened, and loses tickets if it has none. An expired event loses hype,
	 * tickets, attend and guestlist. Rows without an event get no event items.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
    	EventListAdapter.ViewHolder holder = (EventListAdapter.ViewHolder)v.getTag();
    	Event event = holder.Event;
    	if(event != null && !event.isEmpty()){
            Log.d(tag, "Event context menu: " + event.toString());
    		currentInfo.setEvent(event);
    		getMenuInflater().inflate(R.menu.eventlist_menu, menu);
    		menu.setHeaderTitle(event.getName());

    		if(!event.isExpired()){
                if(!event.isOpened()){
                	menu.removeItem(R.id.popup_guestlist);
                }else{
                	menu.removeItem(R.id.popup_attend);
                }

    			if(!event.hasTickets())
    	    		menu.removeItem(R.id.popup_tickets);
    			
    			menu.removeItem(R.id.popup_rank);
    		} else {
	    		menu.removeItem(R.id.popup_hype);
	    		menu.removeItem(R.id.popup_tickets);
	    		menu.removeItem(R.id.popup_attend);
	    		menu.removeItem(R.id.popup_guestlist);
    		}
    		
			if(!event.hasTickets())
	    		menu.removeItem(R.id.popup_tickets);
    	}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Rank and hype share the rating dialog, which picks its wording by expiry; attend and
	    // guestlist share the guest-list flow.
	    switch (item.getItemId()) {
	        case R.id.popup_tickets:
	            onGetTickets();
	            break;
	        case R.id.popup_attend:
	        case R.id.popup_guestlist:
	        	onGetListed();
	        	break;
	        case R.id.popup_rank:
	        case R.id.popup_hype:
				doRank();
	        	break;
	        default:
	        	return super.onContextItemSelected(item);
	    }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_tickets:
    		Log.d(tag, "Tickets clicked");
            // The tickets entry sets the provider's static SearchWithTickets flag before opening
            // search; Find leaves the flag as it is.
            SearchSuggestionsProvider.SearchWithTickets = true;
            onSearchRequested();
	        return true;
	    case R.id.menu_find:
    		Log.d(tag, "Find clicked");
	        onSearchRequested();
	        return true;
	    case R.id.menu_refresh:
    		Log.d(tag, "Refresh clicked");
	        onRefresh();
	        return true;
	    case R.id.menu_history:
    		Log.d(tag, "My Events clicked");
	    	// My Events requires registration; an unregistered user instead gets the dialog that
	    	// offers the registration screen.
	    	InLoopApplication app = (InLoopApplication)getApplication();
	    	if(!app.getProfile().isRegistered()){
	            showDialog(DIALOG_NOT_REGISTERED_ID);
	    	}else{
	    		startHistoryActivity();
	    	}
	        return true;
	    case R.id.menu_preferences:
    		Log.d(tag, "Preferences clicked");
            startProfileActivity();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Sends the three counts for the event only when a network connection is present. Without one,
	 * or if the call throws, the stats are dropped and only the exception is logged. Callers pass
	 * (0,0,1) for a ticket request and (0,1,0) for a listing request.
	 */
	private void updateEventStats(Event e, int impressions, int listed, int tickets){
        try {
        	InLoopApplication app = (InLoopApplication)getApplication();
        	if(NetworkUtils.hasNetworkConnection(app)){
        		app.getRegistration().updateEventStats(e, impressions, listed, tickets);
        	}
        } catch (Exception ex) {
            Log.e(tag, "Error updating event stats", ex);
        }
	}

	/**
	 * Reads the selected event from currentInfo, which the context menu set before the tickets
	 * item could be chosen.
	 */
	private boolean canGetTickets(){
    	Event event = currentInfo.getEvent();
		return event.hasTickets() && !event.isExpired();
	}
	
	private void onGetTickets(){
		Log.d(tag, "Buy Tickets clicked");
        // The ticket stat is sent for any non-expired event, before checking for tickets or a URL;
        // the browser opens only for a non-empty ticket URL.
        if(!currentInfo.getEvent().isExpired()){
        	updateEventStats(currentInfo.getEvent(), 0, 0, 1);				
        }
        if(canGetTickets()){
	        String ticketUrl = currentInfo.getEvent().getTicketURL();
	        if(!"".equals(ticketUrl))
	        	startBrowserActivity(ticketUrl);
        }
	}		
	
	/**
	 * Only expiry blocks listing; onGetListed checks registration afterwards.
	 */
	private boolean canGetListed(){
    	Event event = currentInfo.getEvent();
        if(event.isExpired()){
            Log.d(tag, "Event already expired");
            return false;
        }else{
        	return true;
        }
	}		

	/**
	 * Expired events stop here, and an unregistered user gets the not-registered dialog. Otherwise
	 * the listing stat is sent and the registered event is fetched if no reply has been received
	 * yet, with errors only logged. The user then picks one of several guest lists in the
	 * promoters dialog, or, with one or none, is registered on the event's own guest list.
	 */
	private void onGetListed(){
        InLoopApplication app = (InLoopApplication)getApplication();
    	Log.d(tag, "Get Listed clicked");
        if(canGetListed()){
	    	if(!app.getProfile().isRegistered()){
	            showDialog(DIALOG_NOT_REGISTERED_ID);
	    	}else{
	        	updateEventStats(currentInfo.getEvent(), 0, 1, 0);				
	            try {
	            	Event event = currentInfo.getEvent();
	            	if(!event.isReplyReceived())
	            		app.getRegistration().getRegisteredEvent(event);
	            } catch (Exception ex) {
	                Log.e(tag, ex.getMessage(), ex);                
	            }
				// Read again after getRegisteredEvent, so the guest-list count comes from
				// currentInfo as it stands after that call.
				Event event = currentInfo.getEvent();
				if(event.getGuestListCount() > 1){
			        showDialog(DIALOG_PROMOTERS_ID);
				}else{
					registerForEvent(event, event.Promoter, event.getGuestList());
				}
	    	}
        }
	}		

	/**
	 * Registration is required before the rate dialog opens.
	 */
	private void doRank(){
        InLoopApplication app = (InLoopApplication)getApplication();
    	Log.d(tag, "Rank clicked");
        if(!app.getProfile().isRegistered()){
            showDialog(DIALOG_NOT_REGISTERED_ID);
        }else{
    	   	showDialog(DIALOG_RATE_ID);
        }
	}		

	/**
	 * The progress dialog cannot be cancelled by touch. It is dismissed by replyHandler when
	 * onGuestAdded or onGuestAddError posts, by the catch below when addGuest throws at once, or
	 * by the back key, whose cancel goes to onBackPressed.
	 */
	private void registerForEvent(Event event, Promoter promoter, GuestList guestList){
	    // pd is set before addGuest so that replyHandler, which handles any posted reply only
	    // after this method returns to the message loop, finds the dialog to dismiss.
	    pd = showRegisteringProgress();
        InLoopApplication app = (InLoopApplication)getApplication();
        try {
        	app.getRegistration().addGuest(event, promoter, guestList);
        } catch (Exception e) {
        	pd.dismiss();
        	pd = null;
            Log.e(tag, e.getMessage(), e);
        	errorDialog.showDialog(DIALOG_ERROR_ID, "Registration Failed", e.getMessage());
        }
		
	}
	
    /**
     * Called only the first time each id is shown; later shows reuse the dialog and go through
     * onPrepareDialog, so per-event content must be set there. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
        case DIALOG_ERROR_ID:
        case DIALOG_REPLY_ID:
        	dialog = errorDialog.buildAlertDialog(args);
            break;
            
        case DIALOG_NOT_REGISTERED_ID:
            dialog = buildNotRegisteredDialog();
            break;
            
        case DIALOG_PROMOTERS_ID:
            dialog = buildPromotersDialog(args);
            break;
            
        case DIALOG_RATE_ID:
            dialog = buildRateDialog(args);
            break;
            
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case DIALOG_ERROR_ID:
        case DIALOG_REPLY_ID:
        	AlertDialogHelper.updateAlertDialog(dialog, args);
            break;
        case DIALOG_PROMOTERS_ID:
        	updatePromotersDialog(dialog, args);
            break;
        case DIALOG_RATE_ID:
        	updateRateDialog(dialog, args);
            break;
        }
    }
    
    /**
     * Relies on buildPromotersDialog having already set promoterList and promotersListener, which
     * holds because onCreateDialog runs before the first onPrepareDialog. Each show gets a new
     * adapter over the selected event's guest lists.
     */
    private void updatePromotersDialog(Dialog dialog, Bundle args){
        GuestListAdapter guestListAdapter = new GuestListAdapter(this, currentInfo.getEvent().GuestLists);
        guestListAdapter.setOnClickListener(promotersListener);
        promoterList.setAdapter(guestListAdapter);
    }
	
    /**
     * Repeats the build-time setup for the event now selected. It uses rate wording for expired
     * events and hype wording otherwise. It shows the guest's earlier rank and comment when
     * attending, or zero and an empty comment when not. The widgets are found through the
     * rateEvent view inside the dialog.
     */
    private void updateRateDialog(Dialog dialog, Bundle args){
        View layout = dialog.findViewById(R.id.rateEvent);
        RatingBar rating = (RatingBar)layout.findViewById(R.id.ratingBar);
        EditText rateComment = (EditText)layout.findViewById(R.id.rateComment);
        TextView rateLabel = (TextView)layout.findViewById(R.id.rateMessage);
        Event event = currentInfo.getEvent();

        if(event.isExpired()){
            dialog.setTitle(R.string.label_rate_event);
            rateLabel.setText(getResources().getString(R.string.label_rate_message));
            rateComment.setHint(getResources().getString(R.string.label_rate_comment));
        }else{
            dialog.setTitle(R.string.label_hype_event);
            rateLabel.setText(getResources().getString(R.string.label_hype_message));
            rateComment.setHint(getResources().getString(R.string.label_hype_comment));
        }
        if(event.isGuestAttending()){
        	rating.setRating(event.GuestRank);         
        	rateComment.setText(event.getGuestComment());
        }else{
        	rating.setRating(0);         
        	rateComment.setText("");
        }
    }
    
    private Dialog buildPromotersDialog(Bundle args){
        AlertDialog.Builder builder;
         
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_guestlists);
        
		Event event = currentInfo.getEvent();

		promoterList = new ListView(this);
		// A divider colour with alpha 0, so rows are separated by a transparent gap.
		promoterList.setDivider(new ColorDrawable(0x00ffffff));
		promoterList.setDividerHeight((int)ImageUtils.getPixels(getResources(), 0.5f));
		promoterList.setFooterDividersEnabled(true);
		
        GuestListAdapter guestListAdapter = new GuestListAdapter(this, event.GuestLists);
        promoterList.setAdapter(guestListAdapter);
                    
        builder.setView(promoterList);
 
         
        final AlertDialog alert = builder.create();
        // Kept in promotersListener so updatePromotersDialog can attach it to each new adapter. On
        // a tap it registers the event selected in currentInfo at that moment, not the event
        // present at build time, on the tapped row's guest list, then closes the dialog.
        guestListAdapter.setOnClickListener(promotersListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
		    	GuestListAdapter.ViewHolder holder = (GuestListAdapter.ViewHolder)v.getTag();
		    	Event event = currentInfo.getEvent();
		        
		        registerForEvent(event, event.Promoter, holder.GuestList);
		        alert.dismiss();
			}
        });
        
        // Cancel only closes the dialog; Details opens the guest list screen without registering.
        alert.setButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        });
        
        alert.setButton2(getResources().getString(R.string.button_details), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startGuestListActivity();
			}
        });
        
        return alert;
    }	
    
    private Dialog buildRateDialog(Bundle args){
        AlertDialog.Builder builder;
         
        builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_rate, (ViewGroup)findViewById(R.id.rateEvent));
        RatingBar rating = (RatingBar)layout.findViewById(R.id.ratingBar);
        final EditText rateComment = (EditText)layout.findViewById(R.id.rateComment);
        TextView rateLabel = (TextView)layout.findViewById(R.id.rateMessage);
         
        builder.setView(layout);
 
        final InLoopApplication app = (InLoopApplication)getApplication();
        final Event event = currentInfo.getEvent();
        if(event.isExpired()){
            builder.setTitle(R.string.label_rate_event);
            rateLabel.setText(getResources().getString(R.string.label_rate_message));
            rateComment.setHint(getResources().getString(R.string.label_rate_comment));
        }else{
            builder.setTitle(R.string.label_hype_event);
            rateLabel.setText(getResources().getString(R.string.label_hype_message));
            rateComment.setHint(getResources().getString(R.string.label_hype_comment));
        }
        // A non-attending guest keeps the layout's default rating and comment here;
        // updateRateDialog runs on every show, including the first, and resets them.
        if(event.isGuestAttending()){
        	rating.setRating(event.GuestRank);         
        	rateComment.setText(event.getGuestComment());
        }
         
        final RatingBar ratingBar = rating;
        final AlertDialog alert = builder.create();
        
        // OK submits the rating for the event selected when OK is pressed, with the bar's value
        // and the comment text; a ConnectionException is only logged.
        alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
					try {
						app.getRegistration().rankEvent(currentInfo.getEvent(), ratingBar.getRating(), rateComment.getText().toString());
					} catch (ConnectionException e) {
			            Log.w(tag, "Error submitting rating", e);                
					}
			}
        });
        
        alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        });
        
        return alert;
    }
    
    

    private Dialog buildNotRegisteredDialog(){
        AlertDialog.Builder builder;
         
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_register));
		builder.setMessage(getResources().getString(R.string.message_not_registered));
        
        AlertDialog alert = builder.create();
        // OK opens the registration screen; Cancel only closes the dialog.
        alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
                startRegistrationActivity();
			}
        });
        
        alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        });
        return alert;
    }

    /**
     * Set by buildPromotersDialog and read by updatePromotersDialog; both are null until the
     * promoters dialog has been built once.
     */
    private ListView promoterList = null;
    private OnClickListener promotersListener;
    
	/**
	 * The selected event is looked up by indexOf in the listing returned after a registration.
	 * When found, its attending state is copied onto the selected event, and a status 0 message is
	 * posted with a title and the results' data, so replyHandler shows the reply dialog. When not
	 * found, status 0 is posted without a title or message, which only dismisses the progress
	 * dialog. With no selected event nothing is posted.
	 */
	@Override
	public void onGuestAdded(EventListing listing, RSSResults results) {
		Event currentEvent = currentInfo.getEvent();
		if(currentEvent != null){
			Log.d(tag, "onGuestAdded called: " + listing.getEventCount() + " events");
			Log.d(tag, "CurrentEvent: " + currentEvent);
	        
			int index = listing.indexOf(currentEvent);
	        if(index != -1){
	        	Event event = listing.Events.get(index);
	        	currentEvent.setGuestAttending(event);
	            
	            Message myMessage = Message.obtain();
	            Bundle resBundle = new Bundle();
	            resBundle.putInt("status", 0);
	            resBundle.putBoolean("registered", true);
	            resBundle.putBoolean("listed", currentEvent.isGuestListed());
	            resBundle.putBoolean("opened", currentEvent.isOpened());
	            resBundle.putString("title", getResources().getString(R.string.label_registered));
	            resBundle.putString("message", results.getData());
	            myMessage.setData(resBundle);
	            
	            replyHandler.sendMessage(myMessage);		
	        }else{	            
	            Message myMessage = Message.obtain();
	            Bundle resBundle = new Bundle();
	            resBundle.putInt("status", 0);
	            resBundle.putBoolean("registered", false);
	            resBundle.putBoolean("listed", false);
	            resBundle.putBoolean("opened", currentEvent.isOpened());
	            myMessage.setData(resBundle);
	            
	            replyHandler.sendMessage(myMessage);		
	        }
		}
	}

	/**
	 * Handles both registration outcomes. It first dismisses any progress dialog. For status 0 it
	 * shows the reply dialog only when the message is non-empty, and for status 2 it shows the
	 * error dialog with the posted title and message.
	 */
	private Handler replyHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg)
        {
        	if(pd != null){
	            pd.dismiss();
	            pd = null;
        	}
        	
            Bundle data = msg.getData();
            int status = data.getInt("status", 0);
            switch (status) {
	            case 0:
	            	boolean registered = data.getBoolean("registered");
	            	boolean listed = data.getBoolean("listed");
	            	String title = data.getString("title");
	            	String message = data.getString("message");

	            	Log.d(tag, "Reply recieved: " + 
	            			(registered? "registered" : "not registered") + ", " +
	            			(listed? "listed" : "not listed"));	            	
	            	if(message != null && !"".equals(message)){
	 			    	errorDialog.showDialog(DIALOG_REPLY_ID, title, message);
	            	}
	            	break;
	            	
	            case 2:
	            	title = data.getString("title");
	            	message = data.getString("message");
	            	Log.w(tag, title + ": " + message); 
	            	errorDialog.showDialog(DIALOG_ERROR_ID, title, message);
	            	break;
            }
        }
    };	

	/**
	 * Posts status 2 with a title chosen by error kind: authentication failure or server error for
	 * a ResponseException, otherwise connection error. The message is the exception's own. Nothing
	 * is posted when no event is selected.
	 */
	@Override
	public void onGuestAddError(Throwable error) {
		Event currentEvent = currentInfo.getEvent();
		if(currentEvent != null){
	        Log.d(tag, "onGuestAddError called: " + error.getMessage());        
	        Message myMessage = Message.obtain();
	        Bundle resBundle = new Bundle();
	        resBundle.putInt("status", 2);
	        resBundle.putBoolean("opened", currentEvent.isOpened());
	    	if(error instanceof ResponseException){
	    		ResponseException response = (ResponseException)error;
	    		if(response.getResults().isErrorAuthentication()){
	    			resBundle.putString("title", "Authentication failure");	    			
	    		}else{
	    			resBundle.putString("title", "Server error");	    			
	    		}
	    		resBundle.putString("message", response.getMessage());
	    		resBundle.putString("message1", response.getMessage1());
	    		resBundle.putString("message2", response.getMessage2());
	    	}else{
	    		resBundle.putString("title", "Connection error");	    			
	    		resBundle.putString("message", error.getMessage());
	    	}
	        myMessage.setData(resBundle);
	        replyHandler.sendMessage(myMessage);		
		}
	}
	
	/**
	 * Only closes the dialog and clears pd; nothing here stops the addGuest request. A later reply
	 * still reaches replyHandler, which then skips the dismiss because pd is null.
	 */
	private void cancelRegistration(){
       	pd.dismiss();
    	pd = null;
	}

    @Override
    public void onBackPressed() {
		// Dismiss a pending registration progress dialog before leaving
		if(pd != null){
			cancelRegistration();
		}else{
			super.onBackPressed();
		}
    }
    
    /**
     * CLEAR_TOP plus the SESSION extra; used when onResume finds the configuration not loaded.
     */
    private void startSplashActivity() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SESSION", true);
        startActivity(intent);
	}

	/**
	 * Reached from the promoters dialog's Details button; passes a new Guest built from the
	 * profile and the SEARCH listing type.
	 */
	private void startGuestListActivity()
	{
		Intent i = new Intent(this, GuestListActivity.class);
    	InLoopApplication app = (InLoopApplication)getApplication();
	    i.putExtra("GUEST", new GuestParcel(new Guest(app.getProfile().Guest)));
	    i.putExtra("LISTING_TYPE", "SEARCH");
	    startActivity(i);
	}

}
