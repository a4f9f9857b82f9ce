/*
 * Shows the events of one listing as pages in a swipeable pager, one event per page, with its
 * flyer, venue, lineup, price and rating, and buttons for tickets, guest-list signup, map,
 * directions, sharing and rating. A shared cursor, currentInfo, is taken from the application in
 * onResume according to the LISTING_TYPE extra, and it decides which event every page renders:
 * paging moves the cursor first, and then populateForm draws the cursor's event into the current
 * page's holder. Listeners set in onResume for listing reloads, flyer downloads and guest
 * registration turn their results into Handler messages, so loadHandler and replyHandler do the
 * view work on the main thread. A registration request shows a progress dialog kept in pd, which
 * the reply handler, the back key or an immediate failure closes. Dialogs are managed through
 * showDialog: built once per id in onCreateDialog, then refreshed from the passed bundle in
 * onPrepareDialog before each showing.
 */
package com.jalrenor.inloop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalrenor.android.AlertDialogHelper;
import com.jalrenor.android.ImageUtils;
import com.jalrenor.android.LocalCache;
import com.jalrenor.android.NetworkUtils;
import com.jalrenor.android.views.EventListAdapter;
import com.jalrenor.android.views.GuestListAdapter;
import com.jalrenor.android.views.ViewPagerListener;
import com.jalrenor.datamodel.ConnectionException;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.GuestList;
import com.jalrenor.datamodel.Promoter;
import com.jalrenor.datamodel.RSSResults;
import com.jalrenor.datamodel.ResponseException;
import com.jalrenor.inloop.calendar.CurrentInfo;
import com.jalrenor.inloop.calendar.EventCalendar;
import com.jalrenor.inloop.calendar.EventRegistration;
import com.jalrenor.inloop.calendar.EventSearch;
import com.jalrenor.inloop.calendar.OnEventsLoadedListener;
import com.jalrenor.inloop.calendar.OnGuestAddedListener;
import com.jalrenor.inloop.calendar.OnImagesLoadedListener;
import com.jalrenor.inloop.rss.GuestParcel;
import com.jalrenor.inloop.rss.RSSConnection;
import com.jalrenor.utils.DateUtils;

import java.util.Date;

/**
 * Implements OnGuestAddedListener so that onResume can register it with the application's
 * registration; onGuestAdded and onGuestAddError then pass registration results on to
 * replyHandler.
 */
public class VenueActivity extends BaseSherlockActivity implements View.OnClickListener, OnGuestAddedListener {
	private static final String tag = VenueActivity.class.getSimpleName();

	/**
	 * Passed to ImageUtils.getPixels in setFlyerImage, and the result is doubled there to reserve
	 * space for two rows of top navigation above the flyer.
	 */
	public static final int TOP_NAV_SIZE = 16;
	
	/**
	 * Non-null only while a registration request is waiting for its reply; onBackPressed checks
	 * this to decide whether back closes the dialog or leaves the activity, and replyHandler
	 * clears it.
	 */
	private ProgressDialog pd;
	/**
	 * Shrink animation played on the map, directions, share and comment buttons just before their
	 * action runs.
	 */
	private Animation animScale;
	
    private AlertDialogHelper alertDialog;

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog, so each must be
     * distinct; the error and reply ids are also handed to alertDialog.showDialog.
     */
    static final int DIALOG_NOT_REGISTERED_ID = 0;
    static final int DIALOG_ERROR_ID = 1;
    static final int DIALOG_COMING_SOON_ID = 2;
    static final int DIALOG_RESUBMIT_ID = 3;
    static final int DIALOG_PROMOTERS_ID = 4;
    static final int DIALOG_RATE_ID = 5;
    static final int DIALOG_REPLY_ID = 6;

    /**
     * Checked as "HISTORY" or "SEARCH"; every other value, including null, takes the calendar
     * branches. It is saved and restored with the instance state and sent on to FlyerActivity and
     * GuestListActivity.
     */
    private String listingType = "CALENDAR";
    /**
     * Cursor into the displayed listing: it supplies the current event, its index and the event
     * count, and it moves with nextEvent and prevEvent. It stays null until onRestoreInstanceState
     * or onResume picks it.
     */
    private CurrentInfo currentInfo;
	
    /**
     * The adapter is replaced only when the event count changes; see updatePagerAdapter.
     */
    private ViewPager pager;
    private ViewPagerAdapter pagerAdapter;

	/**
	 * The constant comes first in the comparison, so a null listingType gives false instead of
	 * throwing.
	 */
	private boolean usingHistory() {
		return "HISTORY".equals(listingType);
	}
	
	private boolean usingSearch() {
		return "SEARCH".equals(listingType);
	}
	
	/**
	 * Caches the views of one inflated venue_view page so that populateForm and onClick can reach
	 * them without lookups; setupHolder fills it, and there is one per pager page.
	 */
	static class ViewHolder {
	    private View topNav;
	    
	    private Button prevEvent;
	    private Button nextEvent;
	    private ImageView flyer;
	    
	    private Button getTickets;
	    private Button getListed;

	    private Button doMap;
    	private Button doDirections;
    	private Button doShare;
    	private Button doComment;
    	private RatingBar rating;

    	private Button currentVenue;
	    private TextView venueAddress;
	    private TextView eventCityState;
	    private TextView eventTitle;
	    private TextView eventLineup;
	    private TextView eventPrice;
	    private TextView eventDate;
	    private TextView eventTime;
	    private TextView eventDetails;
	    private TextView eventGuests;
	    
	    private TextView promoter;
	    private TextView promoterMessage;
	}
	
	/**
	 * Gives the pager one page per event. Pages are inflated on first request and kept for the
	 * adapter's lifetime, and the object that identifies each page is its ViewHolder.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		/**
		 * Parallel arrays indexed by page position: holders[i] belongs to views[i], and both stay
		 * null until instantiateItem first builds that page.
		 */
		private ViewHolder[] holders;
		private View[] views;
		private ViewPagerListener listener;
		
		/**
		 * The page count is fixed at construction from the event count; a listing of a different
		 * size needs a new adapter.
		 */
		public ViewPagerAdapter(int holderNumber) {
			holders = new ViewHolder[holderNumber];
			views = new View[holders.length];
			listener = new VenuePagerListener();
		}
		
		/**
		 * Slots are filled only by instantiateItem, so this returns the holder of the shown page
		 * once the pager has instantiated it.
		 */
		public ViewHolder getCurrentHolder() {
			return holders[pager.getCurrentItem()];
		} 
		
		/**
		 * The same object is set as the pager's page-change listener in updatePagerAdapter and
		 * keeps the page index that finishUpdate compares against.
		 */
		public ViewPagerListener getListener() {
			return listener;
		}
		
		/**
		 * Moves the cursor back with onPageWest before scrolling, so the cursor already points at
		 * the earlier event when finishUpdate renders. A recorded index of -1, or of 0, does
		 * nothing; at index 3 the cursor steps back and the pager scrolls to 2.
		 */
		public void moveWest() {
		    int idx = listener.getPageIndex();
            if(idx != -1 && idx > 0) {
                listener.onPageWest();
                pager.setCurrentItem(idx - 1, true);
            }
		}
    
    /**
     * Mirror of moveWest with the upper bound getCount()-1: with 5 pages, index 4 does nothing,
     * and index 2 advances the cursor and scrolls to 3.
     */
    public void moveEast() {
        int idx = listener.getPageIndex();
            if(idx != -1 && idx < this.getCount()-1) {
                listener.onPageEast();
                pager.setCurrentItem(idx + 1, true);
            }
    }

    @Override
    public int getCount() {
    	return holders.length;
    }
		/**
		 * Scans for the slot whose holder is the given key and reports whether that slot's view is
		 * the given view; a key that is not in holders gives false.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			boolean result = false;
			for(int i = 0; i < holders.length; i++) {
				if(holders[i] == object) {
					result = (views[i] == view);
					break;
				}			
			}
			return result;
		}
		
		/**
		 * Pages are never removed from the container, and instantiateItem depends on that, because
		 * a cached view is returned without being added again.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object key) {
		}
		
		/**
		 * On the first request for a position, inflates the page, builds and binds its holder, and
		 * adds the view to the container; later requests return the same holder, which
		 * isViewFromObject pairs with the cached view.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout = views[position];
			if(layout == null) { 
				LayoutInflater inflater = LayoutInflater.from(getBaseContext());
				// Inflated without a parent; the view gets its layout parameters when addView
				// attaches it to the container below.
				layout = inflater.inflate(R.layout.venue_view, null);
				views[position] = layout;
				holders[position] = new ViewHolder();
		        setupHolder(holders[position], layout);
		        container.addView(layout);
			}
			return holders[position];
		}
		
		@Override
			public void startUpdate(ViewGroup container) {
				super.startUpdate(container);
			}
		
		/**
		 * This is where the adapter renders: once the pager finishes an update on a page other
		 * than the recorded one, it records the new index and draws the cursor's event. It uses
		 * the cursor, not the page position, so the cursor must already have moved with the page.
		 */
		@Override
			public void finishUpdate(ViewGroup container) {
				super.finishUpdate(container);
				if(listener.getPageIndex() != pager.getCurrentItem()) {
					listener.setPageIndex(pager.getCurrentItem());
					renderView();
				}
			}
		
		@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				super.setPrimaryItem(container, position, object);
			}
		
		/**
		 * Renders currentInfo's event, not one looked up by position, into the holder of the
		 * current page.
		 */
		private void renderView() {
			populateForm(getCurrentHolder(), currentInfo.getEvent());
		}
	}
	
	/**
	 * Maps east and west page moves onto the cursor's next and previous event; the null check
	 * covers moves that happen before a cursor has been chosen.
	 */
	class VenuePagerListener extends ViewPagerListener {
		@Override
		public void onPageEast() {
			if(currentInfo != null) currentInfo.nextEvent();
		}

		@Override
		public void onPageWest() {
			if(currentInfo != null) currentInfo.prevEvent();
		}
	}

	/**
	 * Binds each page's widgets. This activity is the click listener for most of them, and onClick
	 * tells them apart by identity against the current holder; the venue button has its own
	 * listener, and the rating bar only displays a value.
	 */
	private void setupHolder(ViewHolder holder, View layout) {
		holder.prevEvent = (Button) layout.findViewById(R.id.prevEvent);
		holder.prevEvent.setOnClickListener(this);
		holder.nextEvent = (Button) layout.findViewById(R.id.nextEvent);
		holder.nextEvent.setOnClickListener(this);
		holder.flyer = (ImageView) layout.findViewById(R.id.flyer);
        holder.flyer.setOnClickListener(this);
        holder.getTickets = (Button) layout.findViewById(R.id.getTickets);
        holder.getTickets.setOnClickListener(this);
        holder.getListed = (Button) layout.findViewById(R.id.getListed);
        holder.getListed.setOnClickListener(this);
        holder.doMap = (Button) layout.findViewById(R.id.doMap);
        holder.doMap.setOnClickListener(this);
        holder.doDirections = (Button) layout.findViewById(R.id.doDirections);
        holder.doDirections.setOnClickListener(this);
        holder.doShare = (Button) layout.findViewById(R.id.doShare);
        holder.doShare.setOnClickListener(this);
        holder.doComment = (Button) layout.findViewById(R.id.doComment);
        holder.doComment.setOnClickListener(this);
        holder.rating = (RatingBar) layout.findViewById(R.id.ratingBar);

        holder.currentVenue = (Button) layout.findViewById(R.id.currentEvent);
        // Starts a venue search for the cursor's event, using the URI that
        // SearchSuggestionsProvider builds from the venue name; it does nothing when there is no
        // current event.
        holder.currentVenue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Event event = currentInfo.getEvent();
				if(event != null) {
					String query = SearchSuggestionsProvider.getVenueSearchUri(event.getVenueName());
					startSearchActivity(query);
				}
			}
        });
        holder.venueAddress = (TextView) layout.findViewById(R.id.event_address);
        holder.eventCityState = (TextView) layout.findViewById(R.id.event_citystate);
        holder.eventTitle = (TextView) layout.findViewById(R.id.event_title);
        holder.eventLineup = (TextView) layout.findViewById(R.id.event_lineup);
        holder.eventPrice = (TextView) layout.findViewById(R.id.event_price);
        holder.eventDate = (TextView) layout.findViewById(R.id.event_date);
        holder.eventTime = (TextView) layout.findViewById(R.id.event_time);
        holder.eventDetails = (TextView) layout.findViewById(R.id.event_details);
        // Makes the spans that Html.fromHtml and Linkify add in populateForm respond to taps.
        holder.eventDetails.setMovementMethod(LinkMovementMethod.getInstance());
        holder.eventGuests = (TextView) layout.findViewById(R.id.event_guests);
        holder.promoter = (TextView) layout.findViewById(R.id.promoter);
        holder.promoterMessage = (TextView) layout.findViewById(R.id.promoter_message);
        // setFlyerImage shows or hides this row depending on display rotation.
        holder.topNav = layout.findViewById(R.id.topVenueNav);
	}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only views and helpers are set up here; the pager adapter waits for onResume, because
        // the cursor and its event count are chosen there.
        super.onCreate(savedInstanceState);
        
        // Home is shown as up, and onOptionsItemSelected handles android.R.id.home by returning to
        // InLoopActivity; the title is hidden.
        ActionBar actionBar = getSherlock().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        setContentView(R.layout.venue);

        pager = (ViewPager) findViewById(R.id.venuePager);
      
        alertDialog = new AlertDialogHelper(this);

      animScale = AnimationUtils.loadAnimation(this, R.anim.button_shrink);
 	}

	/**
	 * Clears the registration and image listeners that onResume installed, so their callbacks stop
	 * reaching this activity while it is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		InLoopApplication app = (InLoopApplication) getApplication();
	    app.getRegistration().setEventsLoadedListener(null);
	    app.getRegistration().setGuestAddedListener(null);
	    ((RSSConnection) app.getConnection()).setImagesLoadedListener(null);
	}
	
	/**
	 * Order matters: without a loaded config, go to the splash screen; otherwise install
	 * listeners, pick the cursor, leave for the main screen if it has no event, and only then
	 * build the pager and sync registration state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
     	InLoopApplication app = (InLoopApplication) getApplication();
     	if(!app.isConfigLoaded()) {
            // This instance closes, and the splash screen opens with CLEAR_TOP and a SESSION
            // extra.
            this.finish();
     		startSplashActivity();
     	}
     	else {
            app.getRegistration().setGuestAddedListener(this);     	    
     		// History reloads go to postRefreshHistory, which copies attendance onto the shown
     		// event; load errors are ignored.
     		app.getRegistration().setEventsLoadedListener(new OnEventsLoadedListener() {
                @Override
                public void onEventsLoaded(EventListing eventListing) {
                    postRefreshHistory(eventListing);
                }

                @Override
                public void onEventsLoadError(EventListing eventListing, Throwable t) {
                }
     		});
     		// Calendar reloads, and search reloads below, both go to postRefreshMessage, which
     		// takes the new listing only if it still contains the shown event.
     		app.getCalendar().setEventsLoadedListener(new OnEventsLoadedListener() {
				@Override
				public void onEventsLoaded(EventListing eventListing) {
					postRefreshMessage(eventListing);
				}

				@Override
				public void onEventsLoadError(EventListing eventListing, Throwable t) {
				}
     		});
     		
     		app.getSearch().setEventsLoadedListener(new OnEventsLoadedListener() {
				@Override
				public void onEventsLoaded(EventListing eventListing) {
					postRefreshMessage(eventListing);
				}

				@Override
				public void onEventsLoadError(EventListing eventListing, Throwable t) {
				}
     		});
     		        	    
     		// Intent extras, when present, pick the cursor and override any value
     		// onRestoreInstanceState set. Extras without LISTING_TYPE leave listingType null,
     		// which selects the calendar cursor.
     		Bundle extras = getIntent().getExtras();
     		if(extras != null) {
     			listingType = extras.getString("LISTING_TYPE");
     			
     			if(usingHistory()) {
     				currentInfo = app.getCurrentHistory();
     			}
     			else if(usingSearch()) {
                    currentInfo = app.getCurrentSearch();
                }
     			else {
     				currentInfo = app.getCurrentInfo();
     			}
     		}
     		// Falls back to the calendar cursor; listingType keeps whatever value it already had.
     		if(currentInfo == null) {
     			currentInfo = app.getCurrentInfo();
     		}

     		// With no event there is nothing to page through, so this activity closes and the main
     		// activity is brought to the front.
     		if(currentInfo.getEvent() == null) {
     			this.finish();
     			startInloopActivity();
     		}
     		else {
	            // The pager must exist before the image listener can fire, because that listener's
	            // message renders into the current holder.
	            updatePagerAdapter(currentInfo);
	            ((RSSConnection) app.getConnection()).setImagesLoadedListener(new OnImagesLoadedListener() {
	                @Override
	                public void onImagesLoaded(EventListing eventList, Event event, int count) {
	                    Message myMessage = Message.obtain();
	                    Bundle b = new Bundle();
	                    // status 1: flyer downloaded
	                    b.putInt("status", EventListAdapter.STATUS_IMAGES_LOADED);
	                    myMessage.setData(b);
	                    loadHandler.sendMessage(myMessage);
	                }
	            });
	            
                // Outside history listings, copies the guest's registration record onto the
                // current event. If the guest is attending, has no reply yet and the event is not
                // expired, refreshEventHistory is requested; the registration listener set above
                // hands reloaded history to postRefreshHistory.
                if(!usingHistory()) {
    		         try {
    		             final EventRegistration reg = app.getRegistration();
    		             if(reg.isRegistered()) {
    		                 Event event = currentInfo.getEvent();
    		                 Event ev = reg.getRegisteredEvent(event);
    	                     if(ev != null) {
    	                         event.setGuestAttending(ev);
    	                     
    	                         if(ev.isGuestAttending() && 
    	                                 !ev.isReplyReceived() &&
    	                                 !ev.isExpired()) {
    	                             reg.refreshEventHistory();
    	                         }
    		                 }
    		             }
    		         } catch(Exception ex){
    		             Log.e(tag, "Error loading event history", ex);
    		         }
                }
     		}
     	}
 	}

	/**
	 * Rebuilds the adapter only when the event count differs. For example, a listing that grows
	 * from 5 to 6 events gets a new adapter with 6 empty slots, which drops every cached page,
	 * while an equal count keeps the cached pages. Either way the pager jumps to the cursor's
	 * index.
	 */
	private void updatePagerAdapter(CurrentInfo currentInfo) {
		if(pagerAdapter == null || pagerAdapter.getCount() != currentInfo.getEventCount()) {
		    pagerAdapter = new ViewPagerAdapter(currentInfo.getEventCount());
		    pager.setAdapter(pagerAdapter);
		    pager.setOnPageChangeListener(pagerAdapter.getListener());
		}			
		pager.setCurrentItem(currentInfo.getCurrentIndex());		
	}

	/**
	 * Uses the same type-to-cursor mapping as onResume; the two must stay in step, and onResume
	 * may still replace this choice from intent extras.
	 */
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
     	InLoopApplication app = (InLoopApplication) getApplication();
     	
     	listingType = savedInstanceState.getString("LISTING_TYPE");
 		if(usingHistory()) {
 			currentInfo = app.getCurrentHistory();
 		}
 		else if(usingSearch()) {
 			currentInfo = app.getCurrentSearch();
 		}
 		else {
 			currentInfo = app.getCurrentInfo();
 		}
    }

	/**
	 * Only the listing type is saved; the cursors themselves are held by the application object
	 * and looked up again on restore.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	        
        savedInstanceState.putString("LISTING_TYPE", listingType);
    }
 
 	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate our menu from the resources by using the menu inflater.
	    com.actionbarsherlock.view.MenuInflater menuInflater = getSherlock().getMenuInflater();
        menuInflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * Every handled item returns true, and ids that are not handled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: {
		    startInloopActivity();
	        return true;
        }
    	case R.id.menu_tickets: {
    		Log.d(tag, "Tickets clicked");
    		// Sets the static SearchWithTickets flag on SearchSuggestionsProvider before opening
    		// search; the Find item below opens search without touching the flag.
    		SearchSuggestionsProvider.SearchWithTickets = true;
            onSearchRequested();  
            return true;
    	}
    	case R.id.menu_find: {
    		Log.d(tag, "Find clicked");
            onSearchRequested();  
            return true;
    	}
        case R.id.menu_refresh: {
    		Log.d(tag, "Refresh clicked");
            // The menu refresh passes true so the user sees a toast saying whether the request was
            // issued.
            onRefresh(currentInfo.getEvent(), true);
            return true;
        }
        case R.id.menu_history: {
            Log.d(tag, "My Events clicked");

	    	InLoopApplication app = (InLoopApplication) getApplication();
            // My Events needs a registered profile; otherwise the registration prompt is shown.
            if(!app.getProfile().isRegistered()) {
                showDialog(DIALOG_NOT_REGISTERED_ID);
            }
            else {
                startHistoryActivity();
            }

            return true;
        }
        case R.id.menu_preferences: {
    		Log.d(tag, "Preferences clicked");

        	startProfileActivity();
            return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Runs only the first time each id is shown. The error, coming-soon and reply ids share the
     * AlertDialogHelper builder, the resubmit dialog reads title, message and message2 from the
     * bundle, and an unknown id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle extras) {
        Dialog dialog = null;
                    
        switch(id) {
        case DIALOG_ERROR_ID:
            dialog = alertDialog.buildAlertDialog(extras);
        	break;
        case DIALOG_COMING_SOON_ID:
            dialog = alertDialog.buildAlertDialog(extras);
        	break;
        case DIALOG_NOT_REGISTERED_ID:
            dialog = buildNotRegisteredDialog();
        	break;
        case DIALOG_RESUBMIT_ID:
        	dialog = buildFeaturedMessageDialog(
        	        extras.getString("title"),
        	        extras.getString("message"),
        	        extras.getString("message2"));
        	break;
        case DIALOG_PROMOTERS_ID:
        	dialog = buildPromotersDialog(extras);
        	break;
        case DIALOG_RATE_ID:
        	dialog = buildRateDialog(extras);
        	break;
        case DIALOG_REPLY_ID:
        	dialog = alertDialog.buildAlertDialog(extras);
            break;        
        default:
            dialog = null;
        }
        
        return dialog;
    }
    /**
     * Runs before every showing of a managed dialog, so reused dialogs are refilled here from the
     * new bundle or the current event; the coming-soon and not-registered dialogs keep their first
     * content.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle extras) {
        switch(id) {
            case DIALOG_ERROR_ID:{
                AlertDialogHelper.updateAlertDialog(dialog, extras);
                
                break;
            }
            case DIALOG_COMING_SOON_ID:
                break;
            case DIALOG_NOT_REGISTERED_ID:
                break;
            case DIALOG_RESUBMIT_ID:{
                updateFeaturedMessageDialog(dialog, extras);
                               
                break;
            }
            case DIALOG_PROMOTERS_ID:{
                updatePromotersDialog(dialog, extras);
                               
                break;
            }
            case DIALOG_RATE_ID:{
                updateRateDialog(dialog, extras);
                               
                break;
            }
            case DIALOG_REPLY_ID:{
                AlertDialogHelper.updateAlertDialog(dialog, extras);
                
                break;
            }
            default:
        }
        
    }

	/**
	 * The title is set only here, and updateFeaturedMessageDialog refreshes only the two messages;
	 * that holds up because showResubmitMessage always passes the same title string.
	 */
	private Dialog buildFeaturedMessageDialog(String title, String message, String message2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_featured_message, (ViewGroup) findViewById(R.id.featuredMessageRoot));
        TextView featuredMessage = (TextView) layout.findViewById(R.id.featuredMessage);
    	TextView featuredMessage2 = (TextView) layout.findViewById(R.id.featuredMessage2);
    	featuredMessage.setText(message);
    	featuredMessage2.setText(message2);

        builder.setView(layout);
        AlertDialog alert = builder.create();

        // OK runs getListed, letting the guest sign up again; Cancel only closes the dialog.
        alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    		    getListed();
    		}
    	});
        alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return alert;
	}        
	
    /**
     * Finds both message views through the featuredMessageRoot id inside the reused dialog and
     * sets them from the new bundle.
     */
    private void updateFeaturedMessageDialog(Dialog dialog, Bundle extras) {
        View layout = dialog.findViewById(R.id.featuredMessageRoot);
        TextView featuredMessage = (TextView) layout.findViewById(R.id.featuredMessage);
        TextView featuredMessage2 = (TextView) layout.findViewById(R.id.featuredMessage2);
        featuredMessage.setText(extras.getString("message"));
        featuredMessage2.setText(extras.getString("message2"));
    }
    /**
     * Works on the promoterList field, not on the dialog argument: it gives the list a new adapter
     * for the current event's guest lists and attaches the listener that buildPromotersDialog
     * stored. onCreateDialog always runs first, so both fields are set by then.
     */
    private void updatePromotersDialog(Dialog dialog, Bundle extras) {
        GuestListAdapter guestListAdapter = new GuestListAdapter(this, currentInfo.getEvent().GuestLists);
        guestListAdapter.setOnClickListener(promotersListener);
        promoterList.setAdapter(guestListAdapter);
    }

	
    /**
     * Repeats buildRateDialog's setup so a reused dialog matches the current event: rate wording
     * for a missing or expired event, hype wording for an upcoming one.
     */
    private void updateRateDialog(Dialog dialog, Bundle extras) {
        View layout = dialog.findViewById(R.id.rateEvent);
        final RatingBar rating = (RatingBar) layout.findViewById(R.id.ratingBar);
        final EditText rateComment = (EditText) layout.findViewById(R.id.rateComment);  
        final TextView rateLabel = (TextView) layout.findViewById(R.id.rateMessage);  

    	Event event = currentInfo.getEvent();
    	if(event == null || event.isExpired()) {
            dialog.setTitle(R.string.label_rate_event);
            rateLabel.setText(getResources().getString(R.string.label_rate_message));
    		rateComment.setHint(getResources().getString(R.string.label_rate_comment));
    	}
    	else {
            dialog.setTitle(R.string.label_hype_event);
            rateLabel.setText(getResources().getString(R.string.label_hype_message));
    		rateComment.setHint(getResources().getString(R.string.label_hype_comment));
    	}

        // Unlike the builder, this clears the rating and comment when there is no event, so values
        // left from an earlier event do not stay visible.
        if(event != null) {
            rating.setRating(event.GuestRank);
            rateComment.setText(event.getGuestComment());
        } 
        else {
            rating.setRating(0.0f);
            rateComment.setText("");
        }
    }
       
    /**
     * Both fields are set by buildPromotersDialog and reused by updatePromotersDialog for later
     * showings.
     */
    private ListView promoterList = null;
    private View.OnClickListener promotersListener;
    
    /**
     * Lists the current event's guest lists; tapping a row registers for that list and closes the
     * dialog. Cancel does nothing, and Details opens GuestListActivity for the same listing type.
     */
    private Dialog buildPromotersDialog(Bundle extras) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_guestlists);
        
        final Event event = currentInfo.getEvent();
                        
        this.promoterList = new ListView(this);
        // The alpha byte of 0x00FFFFFF is zero, so the divider is invisible and only its height
        // separates the rows.
        promoterList.setDivider(new ColorDrawable(0x00FFFFFF));
        promoterList.setDividerHeight((int) ImageUtils.getPixels(getResources(), 0.5f));
        promoterList.setFooterDividersEnabled(true);
        final GuestListAdapter guestListAdapter = new GuestListAdapter(this, event.GuestLists);
        promoterList.setAdapter(guestListAdapter);
        
        builder.setView(promoterList);
        final AlertDialog alert = builder.create();

        // The assignment expression also stores the listener in promotersListener for later
        // adapters. At click time it reads the cursor's event and takes the chosen list from the
        // GuestListAdapter.ViewHolder in the row's tag.
        guestListAdapter.setOnClickListener(promotersListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Event selectedEvent = currentInfo.getEvent();				
				registerForEvent(selectedEvent, selectedEvent.Promoter, ((GuestListAdapter.ViewHolder) v.getTag()).GuestList);				
				alert.dismiss();
			}

        });
        
        alert.setButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The second button opens the full guest-list screen instead of registering.
        alert.setButton2(getResources().getString(R.string.button_details), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startGuestListActivity();
            }
        });

        return alert;
	}
	
	/**
	 * The OK button ranks the current event, then refreshes the listing so the new rank shows.
	 * Connection failures are only logged.
	 */
	private Dialog buildRateDialog(Bundle extras) {
        // The layout views are final so that the OK listener can read their values when it is
        // pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_rate, (ViewGroup) findViewById(R.id.rateEvent));
        final RatingBar rating = (RatingBar) layout.findViewById(R.id.ratingBar);  
        final EditText rateComment = (EditText) layout.findViewById(R.id.rateComment);  
        final TextView rateLabel = (TextView) layout.findViewById(R.id.rateMessage);  
        builder.setView(layout);

        final InLoopApplication app = (InLoopApplication) getApplication();
        final Event event = currentInfo.getEvent();        
        // A missing or expired event is rated after the fact; an upcoming one is hyped instead,
        // with its own title, label and hint.
        if(event == null || event.isExpired()) {
            builder.setTitle(R.string.label_rate_event);
            rateLabel.setText(getResources().getString(R.string.label_rate_message));
    		rateComment.setHint(getResources().getString(R.string.label_rate_comment));
    	}
    	else {
            builder.setTitle(R.string.label_hype_event);
            rateLabel.setText(getResources().getString(R.string.label_hype_message));
    		rateComment.setHint(getResources().getString(R.string.label_hype_comment));
    	}
        
        // With no event, the rating bar and comment keep the layout's defaults.
        if(event != null) {
            rating.setRating(event.GuestRank);
            rateComment.setText(event.getGuestComment());
        }
        
        AlertDialog alert = builder.create();
        
        // The rating, the comment and the cursor's event are read here on the main thread and
        // captured as finals, so the worker thread below never touches the views.
        alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
          	    try {
          	     	final Guest guest = app.getRegistration().getGuest();
          	     	final Event ranked = currentInfo.getEvent();
          	     	final float rank = rating.getRating();
          	     	final String comment = rateComment.getText().toString();
          	     	// The refresh waits until the rank has reached the server, so that it shows it.
          	     	new Thread() {
          	     		public void run() {
          	     			try {
          	     				app.getConnection().rankEvent(ranked, guest, rank, comment);
          	     			} catch(ConnectionException ex){
          	     				Log.w(tag, "Error submitting rating", ex);
          	     			}
          	     			// onRefresh runs on the main thread after the rank attempt, whether or
          	     			// not the attempt succeeded.
          	     			runOnUiThread(new Runnable() { public void run() { onRefresh(); } });
          	     		}
          	     	}.start();
          	    } catch(ConnectionException ex){
          	    	Log.w(tag, "Error submitting rating", ex);
        	    } 
            }
        });
        alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        return alert;
    }

    /**
     * OK opens the registration screen; Cancel only closes the dialog.
     */
    private Dialog buildNotRegisteredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_register));
        builder.setMessage(getResources().getString(R.string.message_not_registered));
        AlertDialog alert = builder.create();

        alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    	        startRegistrationActivity();
    		}
    	});
        alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        return alert;
    }
    
    private void onRefresh() {
    	// A quiet refresh with no toasts, used after a rating has been submitted.
    	onRefresh(currentInfo.getEvent(), false);
    }
    
    /**
     * Only issues the reload for the current listing type; the results come back through the
     * listeners set in onResume. The toast therefore reports that the request was made, not that
     * new data arrived.
     */
    private void onRefresh(Event currentEvent, boolean toastIt) {
    	InLoopApplication app = (InLoopApplication) getApplication();
    	// History refreshes the guest's event history and search reruns the current search; both
    	// ignore currentEvent.
    	if(usingHistory()) {
    		Log.d(tag, "Refreshing history");
    		try {
    			final EventRegistration reg = app.getRegistration();
    			reg.refreshEventHistory();
    			if(toastIt)
                    Toast.makeText(this, "Refreshing event information", Toast.LENGTH_SHORT).show();
    		} catch(Exception ex){
    			Log.e(tag, "Error refreshing 'My Event'", ex);
    			if(toastIt)
                    Toast.makeText(this, "Refresh failed", Toast.LENGTH_SHORT).show();
    		}
     	}
    	else if(usingSearch()) {
    		Log.d(tag, "Refreshing search");
            try {
                final EventSearch search = app.getSearch();
                search.refreshSearch();
                if(toastIt)
                    Toast.makeText(this, "Refreshing event information", Toast.LENGTH_SHORT).show();
            } catch(Exception ex){
                if(toastIt)
                    Toast.makeText(this, "Refresh failed", Toast.LENGTH_SHORT).show();
            }
    	}
    	else {
    		Log.d(tag, "Refreshing calendar");
    		final EventCalendar calendar = app.getCalendar();
    		// The calendar branch needs a non-null currentEvent: its date is invalidated and then
    		// requested again, so the day is reloaded instead of served from the calendar's cache.
    		final Date date = currentEvent.getEventDate();
    		try {
    		    calendar.invalidate(date);
    			calendar.getEvents(date, false);
	            if(toastIt) 
	                Toast.makeText(this, "Refreshing event information", Toast.LENGTH_SHORT).show();
    		} catch(Exception ex){
    			Log.e(tag, "Error refreshing event", ex);
	            if(toastIt) 
	                Toast.makeText(this, "Refresh failed", Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    /**
     * Reports impression, listing and ticket counts for one event, only while a network connection
     * exists; failures are only logged. Callers pass (1,0,0) per render, (0,1,0) per registration
     * and (0,0,1) per ticket tap.
     */
    private void updateEventStats(Event event, int impressions, int listed, int tickets) {
        try {
            final InLoopApplication app = (InLoopApplication) getApplication();
            if(NetworkUtils.hasNetworkConnection(app)) {
                final EventRegistration reg = app.getRegistration();
                reg.updateEventStats(event, impressions, listed, tickets);
            }
        } catch(Exception ex){
        	Log.e(tag, "Error updating event stats", ex);
        }
    }
    
    /**
     * A null event gets only the placeholder flyer. Otherwise the method fills every field, merges
     * the guest's registration record, sets the ticket and signup buttons, and counts one
     * impression unless the listing is history.
     */
    @SuppressWarnings("deprecation")
	private void populateForm(ViewHolder holder, Event event) {
    	if(event == null) {
			setFlyerImage(holder, null);
            return;
        }

    	// Bounds for the arrow buttons: with 5 events, index 4 disables next and index 0 disables
    	// prev, and a single event disables both.
    	if (currentInfo.getCurrentIndex() + 1 >= currentInfo.getEventCount()) {
    		holder.nextEvent.setEnabled(false);
    	}
    	else {
    		holder.nextEvent.setEnabled(true);
    	}
    	if (currentInfo.getCurrentIndex() <= 0) {
    		holder.prevEvent.setEnabled(false);
    	}
    	else {
    		holder.prevEvent.setEnabled(true);
    	}

         // The Venue and DJLineup fields are checked for null, and the placeholder strings are
         // shown in their place.
         if(event.Venue != null)
    		holder.currentVenue.setText(event.getVenueName());
    	else
    		holder.currentVenue.setText(getResources().getString(R.string.no_venues));
         holder.venueAddress.setText(event.getVenueAddress());
         holder.eventCityState.setText(event.getVenueCityStateZip());
        
         holder.eventTitle.setText(event.getName());
         if(event.DJLineup != null)
        	 holder.eventLineup.setText(event.getDJLineup());
         else
        	 holder.eventLineup.setText(getResources().getString(R.string.no_artists));
         holder.eventPrice.setText(event.getAdmissionInfo());
         holder.eventDate.setText(DateUtils.getDateDetailString(event.getEventDate()));
         holder.eventTime.setText(event.getEventTime());
         // getContent must not return null here. Non-empty HTML content is rendered with phone and
         // address links; an empty string falls back to plain details, which are linked fully
         // unless the event sells tickets, in which case only addresses are linked.
         final String content = event.getContent();
    	 if(!content.equals("")) {
            holder.eventDetails.setText(Html.fromHtml(content));
            Linkify.addLinks(holder.eventDetails, Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
    	 }
    	 else {
            holder.eventDetails.setText(event.getEventDetails());
     	 	if(event.hasTickets()) {
     	 		Linkify.addLinks(holder.eventDetails, Linkify.MAP_ADDRESSES);
     	 	}
     	 	else {
     	 		Linkify.addLinks(holder.eventDetails, Linkify.ALL);
     	 	}
    	 }
         
         // Pages are reused across events, so the promoter views are hidden first and shown again
         // only for a listed guest who has a reply.
         holder.promoter.setVisibility(View.GONE);
         holder.promoterMessage.setVisibility(View.GONE);
         
        setFlyerImage(holder, event);
    	     	
        final InLoopApplication app = (InLoopApplication) getApplication();
        final EventRegistration reg = app.getRegistration();
        // The registration record is merged before the button states below are computed, because
        // those states read attendance, listing and reply flags.
        if(reg.isRegistered()) {
         	try {
    	     	Event ev = reg.getRegisteredEvent(event);
                if(ev != null) {
                    event.setGuestAttending(ev);
                }
         	} catch(Exception ex){
        		Log.e(tag, "Error accessing registration history", ex);
        		Toast.makeText(this, "Error accessing registration history", Toast.LENGTH_SHORT).show();
         	}
        }
        
        // canGetTickets reads the cursor's event, which is the same event while cursor and page
        // agree.
        if(canGetTickets()) {
    		holder.getTickets.setEnabled(true);
    	}
    	else {
    		holder.getTickets.setEnabled(false);
    	}
    	
    	// The guest count is shown as a number only when it is positive; zero shows the default
    	// guests string.
    	holder.rating.setRating(event.getRank());
    	if(event.getGuestCount() > 0) {
    		holder.eventGuests.setText("" + event.getGuestCount());
    	}
    	else {
    		holder.eventGuests.setText(getResources().getString(
    				R.string.default_guests));
    	}    	
    		
    	// Signup button precedence: reply received and listed, then expired, then attending, then
    	// none. Only an expired event disables the button, and isOpened chooses between the
    	// wait-for-reply and attending wording, or between the two signup wordings.
    	if(event.isReplyReceived() && event.isGuestListed()) {
    		holder.promoter.setVisibility(View.VISIBLE);
    		holder.promoterMessage.setVisibility(View.VISIBLE);
    		String message = event.getPromoterMessage();
    		holder.promoterMessage.setText(message);

    		if(event.isExpired()) {
      		    holder.getListed.setEnabled(false);
      		    holder.getListed.setTextColor(getResources().getColor(R.color.inloop_expired));
        		holder.getListed.setText(getResources().getString(R.string.button_expired));
    		}
    		else {
    		    holder.getListed.setEnabled(true);
    		    holder.getListed.setTextColor(getResources().getColor(android.R.color.white));
        		holder.getListed.setText(getResources().getString(R.string.button_reply_received));
    		}
    	}
    	else if(event.isExpired()) {
    		holder.getListed.setEnabled(false);
    		holder.getListed.setTextColor(getResources().getColor(R.color.inloop_expired));
    		holder.getListed.setText(getResources().getString(
    				R.string.button_expired));
    	}	
    	else if(event.isGuestAttending()) {
    		holder.getListed.setEnabled(true);
    		if(event.isOpened()) {
                holder.getListed.setTextColor(getResources().getColor(R.color.inloop_light));
            	holder.getListed.setText(getResources().getString(
            			R.string.button_wait_for_reply));
    		}
    		else {
                holder.getListed.setTextColor(getResources().getColor(android.R.color.white));
            	holder.getListed.setText(getResources().getString(
            			R.string.button_attending));
    		}
    	}
    	else {
    		holder.getListed.setEnabled(true);
    		if(event.isOpened()) {
    			holder.getListed.setTextColor(getResources().getColor(R.color.inloop_orange));
            	holder.getListed.setText(getResources().getString(
            			R.string.button_inlooplist));
    		}
    		else {
    			holder.getListed.setTextColor(getResources().getColor(R.color.inloop_cyan));
            	holder.getListed.setText(getResources().getString(
            			R.string.button_attendevent));
    		}
    	}

        // Every render outside history counts one impression, including re-renders after reloads.
        if(!usingHistory()) {
            updateEventStats(event, 1, 0, 0);
        }
	}

	private void setFlyerImageDrawable(ViewHolder holder, Event event) {
    	Drawable flyer = null;
		if(event != null && event.Flyer != null && !event.Flyer.isDefault()) {
	     	try {
				flyer = LocalCache.Images.get(event.Flyer).loadBitmapDrawable(getResources());
	     	} catch(Exception ex){
				Log.w(tag, "Error loading flyer", ex);
		        Toast.makeText(this, "Error loading flyer", Toast.LENGTH_SHORT).show();
	     	}
		}
		if(flyer == null) {
	     	flyer = getResources().getDrawable(R.drawable.no_event_flyer);
		}
     	holder.flyer.setImageDrawable(flyer);
    }

	/**
	 * The bitmap is scaled to half the display width. The top navigation is shown and the flyer's
	 * minimum height reserved only when getOrientation is not ROTATION_90.
	 */
	private void setFlyerImage(ViewHolder holder, Event event) {
		Bitmap bitmap = null;
    	// Loads the full cached bitmap only for a non-default flyer; a load failure is logged and
    	// toasted, and the placeholder is used instead.
    	if(event != null && event.Flyer != null && !event.Flyer.isDefault()) {
	     	try {
            	bitmap = LocalCache.Images.get(event.Flyer).loadBitmapFull();
	     	} catch(Exception ex){
				Log.w(tag, "Error loading flyer", ex);
		        Toast.makeText(this, "Error loading flyer", Toast.LENGTH_SHORT).show();
	     	}
		}
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_event_flyer);
		}
    	
    	Display display = getWindowManager().getDefaultDisplay();
        // Example: on a display 1080 wide the bitmap is resized to width 540.
        int imageWidth = display.getWidth()/2;
        bitmap = ImageUtils.getResizedBitmapWidth(bitmap, imageWidth);        
    	if(display.getOrientation() != Surface.ROTATION_90) {
            // two lines of top navigation above the flyer
            int topNavHeight = (int) ImageUtils.getPixels(getResources(), TOP_NAV_SIZE)*2;
            // The pixel value is truncated to int before doubling. For example, 24.75 becomes 24
            // and then 48, and on a display 1920 high the minimum height is 960 - 48 = 912.
            holder.flyer.setMinimumHeight(display.getHeight()/2-topNavHeight);
            holder.topNav.setVisibility(View.VISIBLE);
        }
        else {
            holder.topNav.setVisibility(View.GONE);
        }
     	holder.flyer.setImageBitmap(bitmap);
    }
	    
	/**
	 * Each page's buttons share this listener, but the view is compared only with the current
	 * holder's widgets, so clicks are matched against the page being shown.
	 */
	@Override
	public void onClick(View v) {
		ViewHolder holder = pagerAdapter.getCurrentHolder();
		if(v == holder.prevEvent) {
			pagerAdapter.moveWest();
        }
        else if (v == holder.nextEvent) {
        	pagerAdapter.moveEast();
        }
        else if (v == holder.flyer) {
    		startFlyerActivity();
        }
        else if(v == holder.getTickets) {
        	onGetTickets();
        }
    	else if(v == holder.getListed) {
        	onGetListed();
    	}
    	else if(v == holder.doMap) {
    		// The map, directions, share and comment buttons play the shrink animation, then act;
    		// the flyer opens FlyerActivity for the same listing type.
    		holder.doMap.startAnimation(animScale);
        	startMapActivity();
    	}
    	else if(v == holder.doDirections) {
    		holder.doDirections.startAnimation(animScale);
        	startDirectionsActivity();
    	}
    	else if(v == holder.doShare) {
    		holder.doShare.startAnimation(animScale);
        	doShare();
    	}
    	else if(v == holder.doComment) {
    		holder.doComment.startAnimation(animScale);
        	doComment();
    	}
    }

    private void doShare() {
    	Log.d(tag, "Share clicked");
        startShareActivity();
	}

	/**
	 * Rating needs a registered profile; otherwise the registration prompt is shown.
	 */
	private void doComment() {
     	InLoopApplication app = (InLoopApplication) getApplication();

    	Log.d(tag, "Comment clicked");
        if(!app.getProfile().isRegistered()) {
            showDialog(DIALOG_NOT_REGISTERED_ID);
        }
        else {
            showDialog(DIALOG_RATE_ID);
        }
    }

    /**
     * True only when the cursor's event has tickets and has not expired.
     */
    private boolean canGetTickets() {
   		return currentInfo.getEvent().hasTickets() && 
   				!currentInfo.getEvent().isExpired();
    }
    
    /**
     * Expiry is the only condition that blocks signup here; registration is checked later in
     * onGetListed.
     */
    private boolean canGetListed() {
 	   	final Event event = currentInfo.getEvent();  	   	
    	
    	if(event.isExpired()) {
    		Log.d(tag, "Event already expired");
    		return false;
    	}

    	return true;
    }
    
    private void onGetTickets() {
    	Log.d(tag, "Get Tickets clicked");
    	// A ticket tap is counted whenever the event has not expired, even if it has no tickets;
    	// the browser opens only for a ticketed, unexpired event with a non-empty URL.
    	if(!currentInfo.getEvent().isExpired()) {
            updateEventStats(currentInfo.getEvent(), 0, 0, 1);
    	}
    	
    	if(canGetTickets()) {
    		final String ticketURL = currentInfo.getEvent().getTicketURL();
    		if(!"".equals(ticketURL))
    			startBrowserActivity(ticketURL);
    	}
    }

    /**
     * More than one guest list opens the picker dialog; otherwise the guest registers straight
     * away for the event's own guest list and promoter.
     */
    private void getListed() {
    	final Event event = currentInfo.getEvent();
    	
    	if(event.getGuestListCount() > 1) {
    		showDialog(DIALOG_PROMOTERS_ID);
    	}
    	else {
    		registerForEvent(event, event.Promoter, event.getGuestList());
    	}
    }

    /**
     * Order of checks: an expired event does nothing, an unregistered profile gets the prompt, and
     * then a reply, attendance or a pending listing each show a resubmit message. Only a guest
     * with none of these signs up directly.
     */
    private void onGetListed() {
     	InLoopApplication app = (InLoopApplication) getApplication();
    	Log.d(tag, "Get Listed clicked");
    	if(canGetListed()) {
            if(!app.getProfile().isRegistered()) {
                showDialog(DIALOG_NOT_REGISTERED_ID);
            }
            else {
                final Event event = currentInfo.getEvent();
            	// The resubmit dialog's OK button still calls getListed, so the guest can register
            	// again after reading the message.
            	if(event.isReplyReceived()) {
            		showResubmitMessage(event.getPromoterMessage());
            	}
            	else if(event.isGuestAttending()) {
            		showResubmitMessage(getResources().getString(R.string.message_still_attending));
            	}
            	else if(event.isGuestListed()) {
            		showResubmitMessage(getResources().getString(R.string.message_still_waiting));
            	}
            	else {
            		getListed();
            	}
            }
    	}
    }

    /**
     * The keys title, message and message2 are the ones onCreateDialog and
     * updateFeaturedMessageDialog read.
     */
    private void showResubmitMessage(String message) {
        Bundle extras = new Bundle();
        extras.putString("title", getResources().getString(R.string.label_guestlist_info));
        extras.putString("message", message);        
        extras.putString("message2", getResources().getString(R.string.message_resubmit));                
        showDialog(DIALOG_RESUBMIT_ID, extras);
    }

    /**
     * Shows a progress dialog that cannot be cancelled by touch. It is closed by replyHandler when
     * the registration callback arrives, by onBackPressed (the back key cancels it), or right away
     * if addGuest throws. The button is switched to wait-for-reply before any reply, and stats are
     * not counted for history listings.
     */
    private void registerForEvent(Event event, Promoter promoter, GuestList guestList) {
        pd = showRegisteringProgress();

        // The signup is counted before the request is sent, so it is counted even if addGuest then
        // fails.
        if(!usingHistory()) {
            updateEventStats(event, 0, 1, 0);
        }
        
    	final InLoopApplication app = (InLoopApplication) getApplication();
    	
    	try {    	     	
	 	    // The outcome arrives later through onGuestAdded or onGuestAddError. Until then the
	 	    // button shows wait-for-reply, and replyHandler sets its final state.
	 	    app.getRegistration().addGuest(event, promoter, guestList);
	 	    ViewHolder holder = pagerAdapter.getCurrentHolder();
			holder.getListed.setEnabled(true);
			holder.getListed.setTextColor(getResources().getColor(R.color.inloop_light));
            holder.getListed.setText(getResources().getString(R.string.button_wait_for_reply));
        }
        catch(Exception e) {
        	// Only an immediate failure closes the progress dialog here; the error dialog then
        	// shows the exception's message.
        	pd.dismiss();
        	pd = null;
            Log.e(tag, e.getMessage(), e);        	
	        alertDialog.showDialog(DIALOG_ERROR_ID, 
	        		"Registration Failed", e.getMessage());
        }    	
    }

    private void startMapActivity() {
    	Event event = currentInfo.getEvent();
    	// Does nothing without a venue. Spaces become '+' for the query, for example "Hall 12 Main
    	// St" becomes "Hall+12+Main+St". Commas stay; other reserved characters, such as '#' and
    	// '&', are escaped.
    	if(event.Venue != null) {
	    	String addr = event.getVenueName() + " " +
	    			event.getVenueAddressFull();	    			
	    	addr = Uri.encode(addr, " ,").replace(" ", "+");
			// The geo URI with 0,0 coordinates and a q parameter asks the map app to search for
			// the encoded address.
			String locationUri = "geo:0,0?q=" + addr;
	    	Intent mapIntent = new Intent(Intent.ACTION_VIEW,
	    			  Uri.parse(locationUri));
			startActivity(mapIntent);
    	}
    }

    /**
     * Uses the same venue check and encoding as startMapActivity, but with the navigation URI
     * scheme so that turn-by-turn directions start.
     */
    private void startDirectionsActivity() {
    	Event event = currentInfo.getEvent();
    	if(event.Venue != null) {
	    	String addr = event.getVenueName() + " " +
	    			event.getVenueAddressFull();	    			
	    	addr = Uri.encode(addr, " ,").replace(" ", "+");
			String locationUri = "google.navigation:q=" + addr;
	    	Intent mapIntent = new Intent(Intent.ACTION_VIEW,
	    			  Uri.parse(locationUri));
			startActivity(mapIntent);
    	}
    }

    private void startShareActivity() {
     	InLoopApplication app = (InLoopApplication) getApplication();
    	Event event = currentInfo.getEvent();
    	
    	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this party!");
	    // Example text: "Let's go out <date> to see A,B at Club - hope you can make it!" followed
	    // by the event's web link. The lineup part is left out when getDJLineup returns an empty
	    // string, and the venue part when Venue is null.
	    StringBuffer sb = new StringBuffer();
    	sb.append("Let's go out ");
	    sb.append(DateUtils.getDateDetailFullString(event.getEventDate()));
    	String djs = event.getDJLineup(",");
    	if(djs.length() > 0) {
	    	sb.append(" to see ");
	    	sb.append(djs);
    	}
    	if(event.Venue != null) {
	    	sb.append(" at ");
	    	sb.append(event.getVenueName());
    	}
    	sb.append(" - hope you can make it!\n");
	    sb.append(app.getConnection().getWebsiteEventURL(event));
	    sb.append(".\n\nDownload inLoop for more info and guest list.");
	    sharingIntent.setType("text/plain");
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

	    startActivity(Intent.createChooser(sharingIntent, "Share..."));
    }

    private void startBrowserActivity(final String ticketURL) {
    	Intent ticketIntent = new Intent(Intent.ACTION_VIEW,
    			Uri.parse(ticketURL));
    	startActivity(ticketIntent);
    }

    private void startFlyerActivity() {
        Intent i = new Intent(this, FlyerActivity.class);
        // Passes the listing type so the flyer screen can pick the same cursor.
        i.putExtra("LISTING_TYPE", listingType);
        startActivity(i);
    }

    private void startHistoryActivity() {
        Intent i = new Intent(this, HistoryActivity.class);
        // The REFRESH action is set on the intent opening the history screen.
        i.setAction("REFRESH");
        startActivity(i);
    }

    private void startProfileActivity() {
        Intent i = new Intent(this, ProfileActivity.class);
        startActivity(i);
    }
    
    private void startRegistrationActivity() {
        Intent i = new Intent(this, RegistrationActivity.class);
     	InLoopApplication app = (InLoopApplication) getApplication();
        // Passes a new Guest built from the profile's Guest, wrapped in a GuestParcel under the
        // GUEST extra.
        i.putExtra("GUEST", new GuestParcel(new Guest(app.getProfile().Guest)));
        startActivity(i);
    }

    private void startSplashActivity() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SESSION", true);
        startActivity(intent);		
     }

    private void startInloopActivity() {
  	    Intent intent = new Intent(this, InLoopActivity.class);
	    // CLEAR_TOP closes any activities above InLoopActivity in the task instead of adding a
	    // second copy.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);		
    }

    private void startGuestListActivity() {
        Intent i = new Intent(this, GuestListActivity.class);
        i.putExtra("LISTING_TYPE", listingType);
        startActivity(i);
    }

    private void startSearchActivity(String query) {
        Intent i = new Intent(this, SearchActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(query));
        startActivity(i);
    }

    /**
     * Only closes the dialog: the request already sent stays pending, and a later reply still
     * updates the button, since replyHandler checks pd for null first.
     */
    private void cancelRegistration() {
        pd.dismiss();
        pd = null;
    }

    /**
     * While a registration is pending, back closes its progress dialog instead of leaving the
     * screen.
     */
    @Override
    public void onBackPressed() {
    	if(pd != null) {
    		cancelRegistration();
    	}
    	else {
        	super.onBackPressed();
    	}
    }
    
    private void postRefreshMessage(EventListing results) {        
        Event currentEvent = currentInfo.getEvent();
        if(currentEvent != null && results.Events != null) {
            // List.indexOf uses Event.equals, so the reloaded copy of the shown event is found and
            // swapped in; if the shown event is not in the new listing, nothing changes.
            int idx = results.Events.indexOf(currentEvent);
            if(idx != -1) {
                Event event = results.Events.get(idx);

                // Adopting the whole new listing can change the event count, so the
                // STATUS_EVENTS_LOADED message below rebuilds the pager through
                // updatePagerAdapter.
                currentInfo.setCurrentListing(results);
                currentInfo.setEvent(event);

                final InLoopApplication app = (InLoopApplication) getApplication();
                final EventRegistration reg = app.getRegistration();
                if(reg.isRegistered()) {
                    try {
                        Event ev = reg.getRegisteredEvent(event);
                        if(ev != null) {
                            event.setGuestAttending(ev);
                        }
                    } catch(Exception ex){
                        Log.e(tag, "Error accessing registration history", ex);
                        Toast.makeText(this, "Error accessing registration history", Toast.LENGTH_SHORT).show();
                    }
                }

                Message myMessage = Message.obtain();
                Bundle b = new Bundle();
                // status 0: listing refreshed
                b.putInt("status", EventListAdapter.STATUS_EVENTS_LOADED);
                myMessage.setData(b);
                loadHandler.sendMessage(myMessage);                
                
                try {
                    // The history refresh is requested after the re-render is queued; the
                    // registration listener passes reloaded history to postRefreshHistory.
                    reg.refreshEventHistory();
                } catch(ConnectionException ex) {
                    Log.e(tag, "Error refreshing history", ex);
                }
            }
        }
    }

    /**
     * Runs for history reloads. It only copies attendance from the matching history entry onto the
     * event already shown, then queues a full re-render; the cursor's listing is left alone.
     */
    private void postRefreshHistory(EventListing results) {        
        Event currentEvent = currentInfo.getEvent();
        if(currentEvent != null && results.Events != null) {
            int idx = results.Events.indexOf(currentEvent);
            if(idx != -1) {
                Event event = results.Events.get(idx);
                                        
                // Copies attendance onto the existing object instead of replacing it, so the
                // cursor keeps its own event.
                currentEvent.setGuestAttending(event);

                Message myMessage = Message.obtain();
                Bundle b = new Bundle();
                b.putInt("status", EventListAdapter.STATUS_EVENTS_LOADED);
                myMessage.setData(b);
                loadHandler.sendMessage(myMessage);                
            }
        }
    }

	/**
	 * When the shown event is in the returned listing, its attendance is copied, the listing is
	 * reloaded quietly, and status 0 is posted as registered with the server's message. Otherwise
	 * status 0 is posted as not registered and without a message, so no reply dialog appears.
	 */
	@Override
	public void onGuestAdded(EventListing listing, RSSResults results) {
		Event event = currentInfo.getEvent();
		if(event != null) {
	        Log.d(tag, "onGuestAdded called: " + listing.getEventCount() + " events");
	        Log.d(tag, "CurrentEvent: " + event);
	        
	        // The lookup depends on EventListing.indexOf; -1 means the shown event is not in the
	        // returned listing.
	        int index = listing.indexOf(event);
	        if(index != -1) {
	            event.setGuestAttending(listing.Events.get(index));

	            onRefresh(event, false);
	            
	        	Message myMessage = Message.obtain();
	            Bundle b = new Bundle();
	            // status 0: reply received
	            b.putInt("status", 0);
	            b.putBoolean("registered", true);
	            b.putBoolean("listed", event.isGuestListed());
	            b.putBoolean("opened", event.isOpened());
	            b.putString("title", getResources().getString(R.string.label_registered));
	            b.putString("message", results.getData());
	            myMessage.setData(b);
	            replyHandler.sendMessage(myMessage);
	        }
	        else {
	    	    // No title or message is sent here, so replyHandler only resets the button.
	    	    Message myMessage = Message.obtain();
	            Bundle b = new Bundle();
	            b.putInt("status", 0);
                b.putBoolean("registered", false);
                b.putBoolean("listed", false);
	            b.putBoolean("opened", event.isOpened());
	            myMessage.setData(b);
	            replyHandler.sendMessage(myMessage);
	        }
		}
	}

	/**
	 * Posts status 2 with a title chosen by error kind: an authentication or server error for a
	 * ResponseException, otherwise a connection error. Nothing is posted when there is no current
	 * event, and then the progress dialog stays open.
	 */
	@Override
	public void onGuestAddError(Throwable t) {
		Event event = currentInfo.getEvent();
		if(event != null) {
	        Log.d(tag, "onGuestAddError called: " + t.getMessage());

	        Message myMessage = Message.obtain();
            Bundle b = new Bundle();
            // status 2: registration error
	        b.putInt("status", 2);
	        b.putBoolean("opened", event.isOpened());
	        
	        if(t instanceof ResponseException) {
	            ResponseException re = (ResponseException) t;
	            if(re.getResults().isErrorAuthentication()) {
	                b.putString("title", "Authentication failure");
	            } else {
	                b.putString("title", "Server error");
	            }	             
	            b.putString("message", re.getMessage());
                b.putString("message1", re.getMessage1());
                b.putString("message2", re.getMessage2());
	        } else {
                b.putString("title", "Connection error");
                b.putString("message", t.getMessage());
            }
            myMessage.setData(b);
            replyHandler.sendMessage(myMessage);
		}
	}

    /**
     * Created on the main thread with the activity, so the listener callbacks that post to it get
     * their view updates run there. A missing status reads as 0.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
           	// STATUS_EVENTS_LOADED may rebuild the pager and then re-renders the whole page;
           	// STATUS_IMAGES_LOADED redraws only the flyer. Any other status is ignored.
           	int status = msg.getData().getInt("status", 0);
           	switch(status) {
	       	case EventListAdapter.STATUS_EVENTS_LOADED:
		        Log.d(tag, "Listing refreshed");
		        updatePagerAdapter(currentInfo);
        		populateForm(pagerAdapter.getCurrentHolder(), currentInfo.getEvent());           		
		        break;

	       	case EventListAdapter.STATUS_IMAGES_LOADED:
		        Log.d(tag, "Flyer refreshed");
        		setFlyerImage(pagerAdapter.getCurrentHolder(), currentInfo.getEvent());
	       		break;
           	}
        }
    };

    
    /**
     * Also created on the main thread. Every message first closes a pending progress dialog, even
     * when its status is not handled below.
     */
    private Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(pd != null) {
            	pd.dismiss();
            	pd = null;
        	}

           	Bundle b = msg.getData();
           	int status = b.getInt("status", 0);
           	// Status 0 is a completed registration call and status 2 is a failed one; both set the
           	// signup button of the page currently shown.
           	switch(status) {
	       	case 0:
           		boolean registered = b.getBoolean("registered");
           		boolean listed = b.getBoolean("listed");                    
           		boolean opened = b.getBoolean("opened");
           		String title = b.getString("title");                    
           		String message = b.getString("message");

	    	    Log.d(tag, "Reply recieved: " +
	    	    		(registered ? "registered, " : "not registered, ") + (listed ? "listed" : "not listed"));
                // Precedence for the button: listed shows reply-received, registered shows
                // wait-for-reply or attending depending on opened, and otherwise it returns to the
                // signup wording.
                if(listed) {
                    pagerAdapter.getCurrentHolder().getListed.setEnabled(true);
                    pagerAdapter.getCurrentHolder().getListed.setTextColor(getResources().getColor(android.R.color.white));
                    pagerAdapter.getCurrentHolder().getListed.setText(getResources().getString(R.string.button_reply_received));
                }
                else if(registered) {
                    pagerAdapter.getCurrentHolder().getListed.setEnabled(true);
                	if(opened) {
                        pagerAdapter.getCurrentHolder().getListed.setTextColor(getResources().getColor(R.color.inloop_light));
    	            	pagerAdapter.getCurrentHolder().getListed.setText(getResources().getString(
    	            			R.string.button_wait_for_reply));
                	}
                	else {
                        pagerAdapter.getCurrentHolder().getListed.setTextColor(getResources().getColor(android.R.color.white));
    	            	pagerAdapter.getCurrentHolder().getListed.setText(getResources().getString(
    	            			R.string.button_attending));
                	}
                }
                else {
        	    	pagerAdapter.getCurrentHolder().getListed.setEnabled(true);
                	if(opened) {
                        pagerAdapter.getCurrentHolder().getListed.setTextColor(getResources().getColor(R.color.inloop_orange));
    	            	pagerAdapter.getCurrentHolder().getListed.setText(getResources().getString(
    	            			R.string.button_inlooplist));
                	}
                	else {
                		pagerAdapter.getCurrentHolder().getListed.setTextColor(getResources().getColor(R.color.inloop_cyan));
    	            	pagerAdapter.getCurrentHolder().getListed.setText(getResources().getString(
    	            			R.string.button_attendevent));
                	}
                }
                // The reply dialog opens only when the server sent a non-empty message.
                if(message != null && !"".equals(message)) {
                    alertDialog.showDialog(DIALOG_REPLY_ID, 
                            title, message);
               }
	       	   	break;

	       	// A failure resets the button to its signup state, chosen by opened, and shows the
	       	// error title and message.
	       	case 2:
                opened = b.getBoolean("opened");
                title = b.getString("title");                    
                message = b.getString("message");

                Log.w(tag, title + ": " + message);                    

                pagerAdapter.getCurrentHolder().getListed.setEnabled(true);
            	if(opened) {
                    pagerAdapter.getCurrentHolder().getListed.setTextColor(getResources().getColor(R.color.inloop_orange));
	            	pagerAdapter.getCurrentHolder().getListed.setText(getResources().getString(
	            			R.string.button_inlooplist));
            	}
            	else {
            		pagerAdapter.getCurrentHolder().getListed.setTextColor(getResources().getColor(R.color.inloop_cyan));
	            	pagerAdapter.getCurrentHolder().getListed.setText(getResources().getString(
	            			R.string.button_attendevent));
            	}

                alertDialog.showDialog(DIALOG_ERROR_ID, 
	                title, message);

                break;
           	}
        }
    };
}
