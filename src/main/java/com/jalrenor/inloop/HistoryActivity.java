/*
 * Shows the event history as two lists, upcoming and past, built from an EventListing kept in the
 * application's shared CurrentInfo. A listing comes straight from refreshEventHistory when the
 * intent action is REFRESH or the refresh item is picked. It can also arrive later through the
 * OnEventsLoadedListener callbacks, which post a status message to loadHandler so that
 * handleMessage rebuilds the lists. setEventListAdapters sends a listing, or null for a loading
 * state, to one setter per list, and tapping an event stores it in CurrentInfo and opens
 * VenueActivity. The listener is registered in onResume and cleared in onPause.
 */
package com.jalrenor.inloop;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalrenor.android.AlertDialogHelper;
import com.jalrenor.android.views.EventListAdapter;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.inloop.calendar.CurrentInfo;
import com.jalrenor.inloop.calendar.EventRegistration;
import com.jalrenor.inloop.calendar.OnEventsLoadedListener;

import java.util.List;

public class HistoryActivity extends BaseSherlockActivity implements OnEventsLoadedListener {
	private static final String tag = HistoryActivity.class.getSimpleName();
		
	private ListView eventViewFuture;
	private ListView eventViewPast;
	
	private AlertDialogHelper errorDialog;
	private Button labelFuture;
	private Button labelPast;
	
	EventListAdapter eventAdapterFuture;
	EventListAdapter eventAdapterPast;
	
	/**
	 * Fetched from InLoopApplication in onStart, which runs before onResume, so it is set by the
	 * time onResume and the load callbacks use it.
	 */
	private CurrentInfo currentInfo;
	
	/**
	 * Never reassigned in this class, so both adapters always get promoter message mode turned on.
	 */
	private boolean promoterMessageMode = true;
	
	
	/**
	 * Id handled by both onCreateDialog and onPrepareDialog for the error alert built by
	 * errorDialog.
	 */
	static final int DIALOG_ERROR_ID = 0;
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        
        setContentView(R.layout.history);     
        
        eventViewFuture = (ListView) findViewById(R.id.eventHistoryFuture);
        eventViewPast = (ListView) findViewById(R.id.eventHistoryPast);
        
        labelFuture = (Button) findViewById(R.id.labelFuture);
        labelPast = (Button) findViewById(R.id.labelPast);
        
        errorDialog = new AlertDialogHelper(this);
        
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	InLoopApplication app = (InLoopApplication)getApplication();       
        currentInfo = app.getCurrentHistory();        
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	InLoopApplication app = (InLoopApplication)getApplication();
    	EventRegistration registration = app.getRegistration();
    	// Detaching stops load callbacks from reaching this activity while it is not in the
    	// foreground; onResume registers it again.
    	registration.setEventsLoadedListener(null);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	InLoopApplication app = (InLoopApplication)getApplication();
    	// Without loaded configuration the activity closes itself and restarts through the splash
    	// screen instead of showing any lists.
    	if (!app.isConfigLoaded()) {
    		//Hidden splash screen
	    	finish();
	    	startSplashActivity();
    	} else {
    		//Normal operation.
    		app.getRegistration().setEventsLoadedListener(this);
    		
	    	Intent i = getIntent();
	    	// getIntent returns the same Intent on each resume, so clearing its action means one
	    	// REFRESH intent triggers only one refresh.
	    	if ("REFRESH".equals(i.getAction())) {
	    		i.setAction("");    		
	    		
	    		try {
	    			//Clear current listing and refresh the list
					currentInfo.setCurrentListing(null);
					// Null builds both adapters without events and flags them as loading until a
					// listing is available.
					setEventListAdapters(null);
					EventListing history = app.getRegistration().refreshEventHistory();
					// On a null result the lists stay in the loading state; the listener
					// registered above can fill them in later.
					if (history != null) {
						currentInfo.setCurrentListing(history);
						setEventListAdapters(history);
					}
					
				} catch (Exception ex) {
					Log.e(tag, "Error displaying history", ex);
					Toast.makeText(this, "Error displaying events", Toast.LENGTH_SHORT).show();
				}
	    	}
    	}    	
    }
    
    @Override
    public void onEventsLoaded(EventListing listing) {
    	Log.d(tag, "onEventsLoaded called: " + listing.getEventCount() + " events");
    	// The listing is kept in CurrentInfo, and the handler reads it back from there rather than
    	// from the message.
    	currentInfo.setCurrentListing(listing);
    	
    	//Send async command to refresh the current event listing
		Message myMessage = Message.obtain();
		Bundle resBundle = new Bundle();
		// Only this status code decides what handleMessage does with the message.
		resBundle.putInt("status", EventListAdapter.STATUS_EVENTS_LOADED);
		myMessage.setData(resBundle);
		loadHandler.sendMessage(myMessage);
    }
    
    @Override
    public void onEventsLoadError(EventListing listing, Throwable error) {
    	Log.d(tag, "onEventsLoadError called: " + error.getMessage());
    	
    	// The listing delivered with the error is stored as well, so the lists are rebuilt from it
    	// before the error toast appears.
    	currentInfo.setCurrentListing(listing);
    	
    	//Send async command to display error
		Message myMessage = Message.obtain();
		Bundle resBundle = new Bundle();
		resBundle.putInt("status", EventListAdapter.STATUS_EVENTS_ERROR);
		resBundle.putString("message", error.getMessage());
		myMessage.setData(resBundle);
		loadHandler.sendMessage(myMessage);
    }
    
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the activity; posting to it runs every list rebuild on that thread, whatever thread invokes
     * the callbacks.
     */
    private Handler loadHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		int statusCode = msg.getData().getInt("status", 0);
    		// Status codes other than the two cases below pass through with no effect.
    		switch (statusCode) {
    		case EventListAdapter.STATUS_EVENTS_LOADED: //Success
    			Log.d(tag, "Refreshing event listing");
    			// A successful load passes true, which ends up in each adapter's AsyncImageLoad
    			// field; the error path and direct refreshes pass false.
    			setEventListAdapters(currentInfo.getCurrentListing(), true);
    			break;
    		case EventListAdapter.STATUS_EVENTS_ERROR: //Error
    			Log.w(tag, "Error loading events");
				setEventListAdapters(currentInfo.getCurrentListing());
    			Toast.makeText(HistoryActivity.this, "Connection error", Toast.LENGTH_SHORT).show();    			
    			break;
    		}
    	}
    };
        
    /**
     * Display the itemized listing of current event listing
     */
    private void setEventListAdapters(EventListing listing) {
    	setEventListAdapters(listing, false);
    }
    
    /**
     * Example: with three future and no past events, the future header and list are shown and the
     * past ones hidden. With no events in either, both setters hide everything, and the future
     * header is then made visible again.
     */
    private void setEventListAdapters(EventListing listing, boolean skipThumbnails) {
    	if (listing != null) {
    		List<Event> future = listing.getFutureEvents(true);
    		List<Event> past = listing.getPastEvents();
    		setEventListFutureAdapter(future, false, skipThumbnails);
    		setEventListPastAdapter(past, false, skipThumbnails);
    		
    		if (future.isEmpty() && past.isEmpty()) {
    			labelFuture.setVisibility(View.VISIBLE);
    		}
    		
    	} else {
    		// A null listing gives two adapters with no events, both marked Loading.
    		setEventListFutureAdapter(null, true, skipThumbnails);
    		setEventListPastAdapter(null, true, skipThumbnails);
    	}
    }
    
    private void setEventListFutureAdapter(List<Event> events, boolean loading, boolean skipThumbnails) {
    	// On null the future header and list are hidden, while the past setter shows its own, so
    	// in the loading state only the past section is visible.
    	if (events == null) {
    		labelFuture.setVisibility(View.GONE);
    		eventViewFuture.setVisibility(View.GONE);
        	eventAdapterFuture = new EventListAdapter(this);
    	} else {
    		if (events.isEmpty()) {
    			labelFuture.setVisibility(View.GONE);
    			eventViewFuture.setVisibility(View.GONE);
    		} else {
    			labelFuture.setVisibility(View.VISIBLE);
    			eventViewFuture.setVisibility(View.VISIBLE);
    		}
    		eventAdapterFuture = new EventListAdapter(this, events);
    	}
    	
    	// Each row carries a ViewHolder as its tag; a null or empty Event in it is ignored, so
    	// such rows never open a venue.
    	eventAdapterFuture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventListAdapter.ViewHolder vh = (EventListAdapter.ViewHolder)v.getTag();
				Event cell = vh.Event;
				if (cell == null || cell.isEmpty())
					return;

				Log.d(tag, "Event clicked: " + cell.toString());
				// VenueActivity receives the event through CurrentInfo, not through the intent;
				// the intent carries only HISTORY as the listing type.
				currentInfo.setEvent(cell);
				startVenueActivity();
			}
		});
    	
    	// The flags are set after construction, and notifyDataSetChanged then redraws the rows
    	// with them before the adapter is attached.
    	eventAdapterFuture.Loading = loading;
    	eventAdapterFuture.AsyncImageLoad = skipThumbnails;
    	eventAdapterFuture.PromoterMessageMode = promoterMessageMode;
    	eventAdapterFuture.ShowDaysLeft = true;
    	eventAdapterFuture.ShowDate = true;
    	eventAdapterFuture.notifyDataSetChanged();
    	
    	eventViewFuture.setAdapter(eventAdapterFuture);
    }
    
    /**
     * Follows the same steps as the future setter, except that a null list leaves the past header
     * and list visible.
     */
    private void setEventListPastAdapter(List<Event> events, boolean loading, boolean skipThumbnails) {
    	if (events == null) {
    		labelPast.setVisibility(View.VISIBLE);
    		eventViewPast.setVisibility(View.VISIBLE);
        	eventAdapterPast = new EventListAdapter(this);
    	} else {
    		if (events.isEmpty()) {
    			labelPast.setVisibility(View.GONE);
    			eventViewPast.setVisibility(View.GONE);
    		} else {
    			labelPast.setVisibility(View.VISIBLE);
    			eventViewPast.setVisibility(View.VISIBLE);
    		}
    		eventAdapterPast = new EventListAdapter(this, events);
    	}
    	
    	eventAdapterPast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventListAdapter.ViewHolder vh = (EventListAdapter.ViewHolder)v.getTag();
				Event cell = vh.Event;
				if (cell == null || cell.isEmpty())
					return;

				Log.d(tag, "Event clicked: " + cell.toString());
				currentInfo.setEvent(cell);
				startVenueActivity();
			}
		});
    	
    	eventAdapterPast.Loading = loading;
    	eventAdapterPast.AsyncImageLoad = skipThumbnails;
    	eventAdapterPast.PromoterMessageMode = promoterMessageMode;
    	eventAdapterPast.ShowDaysLeft = true;
    	eventAdapterPast.ShowDate = true;
    	eventAdapterPast.notifyDataSetChanged();
    	
    	eventViewPast.setAdapter(eventAdapterPast);
    }
    
     
    /**
     * Runs the same refresh sequence as a REFRESH intent in onResume, here from the menu; failures
     * are logged and shown as a toast rather than rethrown.
     */
    private void onRefresh() {
    	try {
    		setEventListAdapters(null);
	    	InLoopApplication app = (InLoopApplication) this.getApplication();
	    	EventRegistration registration = app.getRegistration();
	    	// A null result leaves the lists loading until a load callback fills them.
	    	EventListing history = registration.refreshEventHistory();
	    	if (history != null) {
	    		currentInfo.setCurrentListing(history);
	    		setEventListAdapters(history);
	    	}
    	} catch (Exception ex) {
    		Log.e(tag, "Error refreshing 'My Event'", ex);
    		Toast.makeText(this, "Refresh failed", Toast.LENGTH_SHORT).show();
    	}
    }
    
    
    private void startVenueActivity() {
    	Intent i = new Intent(this, VenueActivity.class);
    	i.putExtra("LISTING_TYPE", "HISTORY");
    	startActivity(i);
    }
    
	private void startSplashActivity() {
    	Intent intent = new Intent(this, SplashActivity.class);
    	// The splash screen starts with CLEAR_TOP and the SESSION extra; onResume has already
    	// called finish on this activity.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("SESSION", true);
    	startActivity(intent);
    }
	
	private void startProfileActivity() {
		Intent i = new Intent(this, ProfileActivity.class);
		startActivity(i);
	}
    
    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
        MenuInflater inflater = getSherlock().getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        // The shared options menu is inflated and its history entry removed, so that item never
        // appears on this screen.
        menu.removeItem(R.id.menu_history);
        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {           
        case R.id.menu_tickets:
        	Log.d(tag, "Tickets clicked");
        	// The static flag is set before the search starts; the find branch below leaves it as
        	// it is.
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
        	onRefresh();
        	return true;
        case R.id.menu_preferences:
        	Log.d(tag, "Preferences clicked");
        	startProfileActivity();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	@Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog;
        // Unknown ids yield null.
        switch(id) {
        case DIALOG_ERROR_ID:
        	// The bundle supplies the alert's content when the dialog is first built. Android
        	// reuses the managed dialog for this id, so onPrepareDialog applies each later bundle
        	// to that same instance.
        	dialog = errorDialog.buildAlertDialog(bundle);
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {		
		switch(id) {
        case DIALOG_ERROR_ID:
        	AlertDialogHelper.updateAlertDialog(dialog, bundle);
            break;
        }
	}
    
    
}
