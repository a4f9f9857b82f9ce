/*
 * Shows the events of one listing as pages of a swipe pager and lets a registered user join an
 * event's guest list. In onResume the intent extra "LISTING_TYPE" selects a CurrentInfo (calendar,
 * history or search), the pager adapter is sized to its event count, and this activity becomes the
 * registration's guest-added listener until onPause clears it. Paging steps the CurrentInfo
 * through VenuePagerListener, and finishUpdate redraws the current page from
 * currentInfo.getEvent(). A guest-list click leads to registerForEvent, which shows the progress
 * dialog held in pd and calls addGuest. The registration reports back through onGuestAdded or
 * onGuestAddError, which post to replyHandler to dismiss pd and show a dialog.
 */
package com.jalrenor.inloop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalrenor.android.AlertDialogHelper;
import com.jalrenor.android.NetworkUtils;
import com.jalrenor.android.views.GuestListAdapter;
import com.jalrenor.android.views.ViewPagerListener;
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
import com.jalrenor.inloop.calendar.OnGuestAddedListener;
import com.jalrenor.inloop.rss.GuestParcel;
import com.jalrenor.utils.DateUtils;

import java.util.Date;

public class GuestListActivity extends BaseSherlockActivity implements View.OnClickListener, OnGuestAddedListener {
	private final static String tag = GuestListActivity.class.getSimpleName();
	/**
	 * Ids passed to showDialog and onCreateDialog; the error, coming-soon and reply ids are all
	 * built by the AlertDialogHelper from the dialog args, and only the not-registered id has its
	 * own builder.
	 */
	static final int DIALOG_NOT_REGISTERED_ID = 0;
	static final int DIALOG_ERROR_ID          = 1;
	static final int DIALOG_COMING_SOON_ID    = 2;
	static final int DIALOG_REPLY_ID          = 3;
	
	/**
	 * Only "HISTORY" and "SEARCH" are tested for; any other value, including null from a bundle
	 * without the key, takes the calendar branch.
	 */
	private String listingType = "CALENDAR";
	
	/**
	 * Non-null only while a registration reply is pending; onBackPressed, cancelRegistration and
	 * replyHandler all test or clear it.
	 */
	private ProgressDialog pd;
	private AlertDialogHelper alertDialog;
	private ViewPager pager;
	private ViewPagerAdapter pagerAdapter;
	/**
	 * Source of the shown events and of the current index; the pager listener, populateForm and
	 * the registration callbacks all read it.
	 */
	private CurrentInfo currentInfo;
	private Animation animScale;
	
	/**
	 * Caches the views of one pager page so they are looked up once; setupHolder fills the fields
	 * the page uses.
	 */
	static class ViewHolder {
		private Button currentVenue;
		private Button prevEvent;
		private Button nextEvent;
		private TextView venueAddress;
		private ListView listDetails;
		private RatingBar rating;
		private Button doMap;
		private Button doDirections;
		private Button doShare;
		private Button doComment;
		private TextView eventTitle;
		private TextView eventLineup;
		private TextView eventDetails;
		private TextView eventCityState;
		private TextView eventPrice;
		private TextView eventDate;
		private TextView eventTime;
		private TextView eventGuests;
		private View topNav;
	}
	
	/**
	 * Keeps the CurrentInfo index in step with page moves; the null checks cover paging before
	 * onResume has chosen a CurrentInfo.
	 */
	class VenuePagerListener extends ViewPagerListener {
		@Override
		public void onPageEast() {
			if (currentInfo != null)
				currentInfo.nextEvent();
		}

		@Override
		public void onPageWest() {
			if (currentInfo != null)
				currentInfo.prevEvent();
		}
	}
	
	/**
	 * One page per event, with views and holders as parallel arrays indexed by position; the
	 * holder is the key object the pager gets from instantiateItem.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		private View[] views;
		private ViewHolder holders[];
		private ViewPagerListener listener;
		
		/**
		 * holderNumber is the event count; both arrays start full of nulls and fill as pages are
		 * instantiated.
		 */
		public ViewPagerAdapter(int holderNumber) {
			holders = new ViewHolder[holderNumber];
			views = new View[holders.length];
			listener = new VenuePagerListener();
		}
		
		/**
		 * Looks up the holder at the pager's current position; it is null until instantiateItem
		 * has run for that position.
		 */
		public ViewHolder getCurrentHolder() {
			return holders[pager.getCurrentItem()];
		}
		
		public ViewPagerListener getListener() {
			return listener;
		}
		
		/**
		 * Uses the listener's index, where -1 means none recorded, and steps the CurrentInfo back
		 * before moving the pager; e.g. at index 2 it calls prevEvent and shows page 1, while at
		 * index 0 nothing happens.
		 */
		public void moveWest() {
			int idx = listener.getPageIndex();
			
			if (idx != -1 && idx > 0) {
				listener.onPageWest();
				pager.setCurrentItem(idx - 1, true);
			}
		}
		
		/**
		 * Bounded by the last page; e.g. with 5 events, index 3 moves to 4 and index 4 does
		 * nothing.
		 */
		public void moveEast() {
			int idx = listener.getPageIndex();
			
			if (idx != -1 && idx < getCount() - 1) {
				listener.onPageEast();
				pager.setCurrentItem(idx + 1, true);
			}
		}
		
		@Override
		public int getCount() {
			return holders.length;
		}
	
		/**
		 * Finds the position whose holder is this key and checks that the cached view at that
		 * position is the given view.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			for (int i = 0; i < holders.length; i++) {
				if (holders[i] == object) {
					return (views[i] == view);
				}
			}
			
			return false;
		}
	
		@Override
		public void destroyItem(ViewGroup container, int position, Object key) {
		}
	
		/**
		 * On the first request for a position the page is inflated without a parent, bound by
		 * setupHolder and added to the container; later requests just return the stored holder.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout = views[position];
			
			if (layout == null) {
				layout = LayoutInflater.from(getBaseContext()).inflate(R.layout.guestlist_details, null);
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
		 * After each pager update pass, a current item that differs from the index the listener
		 * recorded is stored and the page redrawn, e.g. after updatePagerAdapter calls
		 * setCurrentItem.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			
			//-- check the current position
			if (listener.getPageIndex() != pager.getCurrentItem()) {
				listener.setPageIndex(pager.getCurrentItem());
				renderView();
			}
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		/**
		 * Fills the current page from currentInfo's event, so currentInfo must already have been
		 * stepped to match the page.
		 */
		private void renderView() {
			populateForm(getCurrentHolder(), currentInfo.getEvent());
		}
	}
	
	private boolean usingHistory() {
		return "HISTORY".equals(this.listingType);
	}
	
	private boolean usingSearch() {
		return "SEARCH".equals(this.listingType);
	}
	
	/**
	 * Prev and next buttons go to this activity's onClick, which tells them apart by comparing
	 * with the current holder's buttons; the venue button opens a search on the venue name.
	 */
	private void setupHolder(ViewHolder holder, View layout) {
		holder.prevEvent = (Button)layout.findViewById(R.id.prevEvent);
		holder.prevEvent.setOnClickListener(this);
		holder.nextEvent = (Button)layout.findViewById(R.id.nextEvent);
		holder.nextEvent.setOnClickListener(this);
		holder.listDetails = (ListView)layout.findViewById(R.id.listDetails);
		holder.rating = (RatingBar)layout.findViewById(R.id.ratingBar);
		holder.currentVenue = (Button)layout.findViewById(R.id.currentEvent);
		holder.currentVenue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the event from currentInfo at click time, which is the event of the page
				// being shown.
				Event event = currentInfo.getEvent();
				
				if (event != null) {
					String query = SearchSuggestionsProvider.getVenueSearchUri(event.getVenueName());
					
					startSearchActivity(query);
				}
			}
		});
		holder.eventTitle = (TextView)layout.findViewById(R.id.event_title);
		holder.eventLineup = (TextView)layout.findViewById(R.id.event_lineup);
		holder.eventPrice = (TextView)layout.findViewById(R.id.event_price);
		holder.eventDate = (TextView)layout.findViewById(R.id.event_date);
		holder.eventTime = (TextView)layout.findViewById(R.id.event_time);
		holder.topNav = layout.findViewById(R.id.topVenueNav);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Up navigation is shown on the home icon and handled as finish() in
		// onOptionsItemSelected; the title is hidden.
		final ActionBar bar = getSherlock().getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		
		// Fades this activity in and the previous one out.
		overridePendingTransition(R.anim.view_fadein, R.anim.view_fadeout);
		setContentView(R.layout.venue);
		pager = (ViewPager)findViewById(R.id.venuePager);
		
		//-- initialize alert dialog
		alertDialog = new AlertDialogHelper(this);
	}
	
	/**
	 * Row clicks pass the row's GuestList to onGetListed; UseDetails is set on every adapter this
	 * method creates.
	 */
	private void setGuestLists(ListView promoterList, Event event) {
		// An event without guest lists gets an empty list.
		GuestListAdapter guestListAdapter = event.GuestLists == null ? new GuestListAdapter(this) : new GuestListAdapter(this, event.GuestLists);
		guestListAdapter.UseDetails = true;
		
		guestListAdapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row view's tag is expected to be the adapter's ViewHolder carrying that
				// row's GuestList.
				GuestListAdapter.ViewHolder holder = (GuestListAdapter.ViewHolder)v.getTag();
				
				onGetListed(holder.GuestList);
			}
		});
		promoterList.setAdapter(guestListAdapter);
	}
	
	/**
	 * A null event leaves the page unchanged. Navigation buttons follow the index; e.g. with 3
	 * events, index 0 disables prev and enables next, and index 2 disables next.
	 */
	private void populateForm(ViewHolder holder, Event event) {
		if (event != null) {
			if ((currentInfo.getCurrentIndex() + 1) >= currentInfo.getEventCount()) {
				holder.nextEvent.setEnabled(false);
			} else {
				holder.nextEvent.setEnabled(true);
			}
			
			if (currentInfo.getCurrentIndex() <= 0) {
				holder.prevEvent.setEnabled(false);
			} else {
				holder.prevEvent.setEnabled(true);
			}
			
			if (event.Venue != null) {
				holder.currentVenue.setText(event.getVenueName());
			} else {
				holder.currentVenue.setText(getResources().getString(R.string.no_venues));
			}
			
			holder.eventTitle.setText(event.getName());
			
			if (event.DJLineup != null) {
				holder.eventLineup.setText(event.getDJLineup());
			} else {
				holder.eventLineup.setText(getResources().getString(R.string.no_artists));
			}
			holder.eventPrice.setText(event.getAdmissionInfo());
			holder.eventDate.setText(DateUtils.getDateDetailString(event.getEventDate()));
			holder.eventTime.setText(event.getEventTime());
			
			InLoopApplication app = (InLoopApplication)getApplication();
			EventRegistration registration = app.getRegistration();
			
			// Copies the guest's attending state from the registration history onto the event
			// before the rating and guest lists are drawn; a lookup failure is logged and toasted,
			// and rendering goes on.
			if (registration.isRegistered()) {
				try {
					Event eventCheck = registration.getRegisteredEvent(event);
					
					if (eventCheck != null) {
						event.setGuestAttending(eventCheck);
					}
				} catch (Exception ex) {
					Log.e(tag, "Error accessing registration history", ex);
					
					Toast.makeText(this, "Error accessing registration history", Toast.LENGTH_SHORT).show();
				}
			}

			holder.rating.setRating(event.getRank());
			setGuestLists(holder.listDetails, event);
		}
	}

	/**
	 * Clears both registration listeners so no callback reaches a paused activity; onResume sets
	 * only the guest-added listener again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		InLoopApplication app = (InLoopApplication)getApplication();
		
		app.getRegistration().setEventsLoadedListener(null);
		app.getRegistration().setGuestAddedListener(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		InLoopApplication app = (InLoopApplication)getApplication();
		
		//--- is the application loaded?
		if (!app.isConfigLoaded()) {
			//-- go to the splash activity
			finish();
			startSplashActivity();
		} else {
			app.getRegistration().setGuestAddedListener(this);
			
			Bundle bundle = getIntent().getExtras();
			
			// Without extras listingType keeps its current value, which is the default or the one
			// restored in onRestoreInstanceState.
			if (bundle != null) {
				this.listingType = bundle.getString("LISTING_TYPE");
				
				if (usingHistory()) {
					this.currentInfo = app.getCurrentHistory();
				} else if (usingSearch()) {
					this.currentInfo = app.getCurrentSearch();
				} else {
					this.currentInfo = app.getCurrentInfo();
				}
			}
			
			//-- if no extras, fall back to the calendar
			if (currentInfo == null) {
				this.currentInfo = app.getCurrentInfo();
			}
			
			// if we have lost the cache then go back to the main activity
			if (currentInfo.getEvent() == null) {
				//-- return to main
				startInloopActivity();
			} else {
				//-- render the view
				updatePagerAdapter(currentInfo);
				
				//-- check for pending registration
				if (!usingHistory()) {
					// Skipped for the history listing; any failure here is only logged.
					try {
						EventRegistration reg = app.getRegistration();
						
						if (reg.isRegistered()) {
							Event event = currentInfo.getEvent();
								
							Event eventCheck = reg.getRegisteredEvent(event);
							
							if (eventCheck != null) {
								event.setGuestAttending(eventCheck);
							}
						}
					} catch (Exception ex) {
						Log.e(tag, "Error loading event history", ex);
					}
				}
			}
		}
	} 
	
	/**
	 * The adapter is rebuilt only when the page count no longer matches; e.g. 4 pages and 6 events
	 * gives a new adapter and listener, while an equal count keeps the cached pages. Either way
	 * the pager moves to currentInfo's index.
	 */
	private void updatePagerAdapter(CurrentInfo info) {
		if (pagerAdapter == null || pagerAdapter.getCount() != info.getEventCount()) {
			pagerAdapter = new ViewPagerAdapter(info.getEventCount());
			pager.setAdapter(pagerAdapter);
			pager.setOnPageChangeListener(pagerAdapter.getListener());
		}
		pager.setCurrentItem(info.getCurrentIndex());
	}
	
	/**
	 * Restores the listing type saved in onSaveInstanceState and picks the matching CurrentInfo;
	 * this runs before onResume, which may still replace both from the intent extras.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		InLoopApplication app = (InLoopApplication)getApplication();
		
		this.listingType = savedInstanceState.getString("LISTING_TYPE");
		
		if (usingHistory()) {
			this.currentInfo = app.getCurrentHistory();
		} else if (usingSearch()) {
			this.currentInfo = app.getCurrentSearch();
		} else {
			this.currentInfo = app.getCurrentInfo();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Saved under the same key used in the intent extras, so both paths are read the same way.
		savedInstanceState.putString("LISTING_TYPE", listingType);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSherlock().getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case android.R.id.home:
			finish();
			return true;
    	case R.id.menu_tickets:
    		Log.d(tag, "Tickets clicked");
    		
    		// Sets the provider's static flag before the search opens, so the next search is made
    		// with tickets.
    		SearchSuggestionsProvider.SearchWithTickets = true;
    		onSearchRequested();
    		return true;
    	case R.id.menu_find:
    		Log.d(tag, "Find clicked");
    		
    		onSearchRequested();
    		return true;
    	case R.id.menu_refresh:
    		Log.d(tag, "Refresh clicked");
    		
    		// Refreshes the listing behind the current event and shows a toast with the outcome.
    		onRefresh(currentInfo.getEvent(), true);
    		return true;
    	case R.id.menu_history:
    		Log.d(tag, "My Events clicked");
    		
    		InLoopApplication app = (InLoopApplication)getApplication();
    		
    		if (!app.getProfile().isRegistered())
    			showDialog(DIALOG_NOT_REGISTERED_ID);
    		else
    			startHistoryActivity();
    		
    		return true;
    	case R.id.menu_preferences:
    		Log.d(tag, "Preferences clicked");
    		
    		startProfileActivity();
    		return true;
		}
    	
    	return super.onOptionsItemSelected(item);
    }
    
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_NOT_REGISTERED_ID:
			dialog = buildNotRegisteredDialog();
			break;
		case DIALOG_ERROR_ID:
			dialog = alertDialog.buildAlertDialog(args);
			break;
		case DIALOG_COMING_SOON_ID:
			dialog = alertDialog.buildAlertDialog(args);
			break;
		case DIALOG_REPLY_ID:
			dialog = alertDialog.buildAlertDialog(args);
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch(id) {
		case DIALOG_ERROR_ID:
			AlertDialogHelper.updateAlertDialog(dialog, args);
			break;
		case DIALOG_REPLY_ID:
			AlertDialogHelper.updateAlertDialog(dialog, args);
			break;
		}
	}
	
	/**
	 * OK opens registration with the profile's guest details, and Cancel only closes the dialog.
	 */
	private Dialog buildNotRegisteredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.app_register));
		builder.setMessage(getResources().getString(R.string.message_not_registered));
		
		AlertDialog alert = builder.create();
		
		alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startRegistrationActivity();
			}
		});
		
		alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		return alert;
	}
	
	/**
	 * Refreshes the source that matches the listing type; currentEvent is used only by the
	 * calendar branch, whose date is invalidated and reloaded. Toasts appear only when toastIt is
	 * true, and search failures are not logged.
	 */
	private void onRefresh(Event currentEvent, boolean toastIt) {
		InLoopApplication app = (InLoopApplication)getApplication();
		
		if (usingHistory()) {
			//-- refresh the history
			try {
				EventRegistration reg = app.getRegistration();
				
				reg.refreshEventHistory();
				
				if (toastIt)
					Toast.makeText(this, "Refreshing event information", Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				Log.e(tag, "Error refreshing 'My Event'", ex);
				
				if (toastIt)
					Toast.makeText(this, "Refresh failed", Toast.LENGTH_SHORT).show();
			}
		} else if (usingSearch()) {
			try {
				EventSearch search = app.getSearch();
				
				search.refreshSearch();
				
				if (toastIt)
					Toast.makeText(this, "Refreshing event information", Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				if (toastIt)
					Toast.makeText(this, "Refresh failed", Toast.LENGTH_SHORT).show();
			}
		} else {
			EventCalendar calendar = app.getCalendar();
			
			Date date = currentEvent.getEventDate();
			
			try {
				//-- invalidate the current date, and reload the events
				calendar.invalidate(date);
				calendar.getEvents(date, false);
				
				if (toastIt)
					Toast.makeText(this, "Refreshing event information", Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				Log.e(tag, "Error refreshing event", ex);
				
				if (toastIt)
					Toast.makeText(this, "Refresh failed", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only the current page's buttons match, so a click coming from any other page does
		// nothing.
		ViewHolder holder = pagerAdapter.getCurrentHolder();
		
		if (view == holder.prevEvent) {
			//-- west
			pagerAdapter.moveWest();
		} else if (view == holder.nextEvent) {
			//-- east
			pagerAdapter.moveEast();
		}
	}

	private boolean canGetListed() {
		return true;
	}
	
	/**
	 * canGetListed returns true for every call, so an unregistered profile gets the registration
	 * prompt and otherwise the current event is registered with its promoter and the chosen list.
	 */
	private void onGetListed(GuestList guestList) {
		InLoopApplication app = (InLoopApplication)getApplication();
		
		Log.d(tag, "Get Listed clicked");
		
		if (canGetListed()) {
			if (!app.getProfile().isRegistered())
				showDialog(DIALOG_NOT_REGISTERED_ID);
			else {
				Event event = currentInfo.getEvent();
				
				registerForEvent(event, event.Promoter, guestList);
			}
		}
	}
	
	/**
	 * Counts one guest in the event stats, except for the history listing, then asks the
	 * registration to add the guest. An exception thrown straight from addGuest dismisses the
	 * progress and shows the error dialog instead of waiting for a reply.
	 */
	private void registerForEvent(Event event, Promoter promoter, GuestList guestList) {
		// Indeterminate; the back key cancels it and is handled in onBackPressed, and
		// replyHandler dismisses it when the reply arrives.
		this.pd = showRegisteringProgress();

		InLoopApplication app = (InLoopApplication)getApplication();

		if (!usingHistory()) {
			updateEventStats(event, 0, 1, 0);
		}
		
		try {
			EventRegistration reg = app.getRegistration();
			
			reg.addGuest(event, promoter ,guestList);
		} catch (Exception ex) {
			pd.dismiss();
			pd = null;

			Log.e(tag, ex.getMessage(), ex);
			alertDialog.showDialog(GuestListActivity.DIALOG_ERROR_ID, "Registration Failed", ex.getMessage());
		}
	}
	
	/**
	 * Only dismisses the progress dialog; the pending addGuest goes on, and its reply is still
	 * handled with pd null.
	 */
	private void cancelRegistration() {
		pd.dismiss();
		pd = null;
	}

	/**
	 * A pending registration's progress is dismissed first; only without one does back leave the
	 * activity.
	 */
	@Override
	public void onBackPressed () {
		if (pd != null)
			cancelRegistration();
		else
			super.onBackPressed();
	}
	
	@Override
	public void onGuestAdded(EventListing eventListing, RSSResults responseData) {
		Event currentEvent = currentInfo.getEvent();
		
		if (currentEvent != null) {
			Log.d(tag, "onGuestAdded called: " + eventListing.getEventCount() + " events");
			Log.d(tag, "CurrentEvent: " + currentEvent);

			int eventIndex = eventListing.indexOf(currentEvent);
			
			if (eventIndex != -1) {
				Event event = eventListing.Events.get(eventIndex);
				
				//-- copy the registration state to the currentEvent
				currentEvent.setGuestAttending(event);
				
				onRefresh(currentEvent, false);
				
				Message myMessage = Message.obtain();
				Bundle resBundle = new Bundle();
				
				resBundle.putInt("status", 0);
				resBundle.putBoolean("registered", true);
				resBundle.putBoolean("listed", currentEvent.isGuestListed());
				resBundle.putBoolean("opened", currentEvent.isOpened());
				resBundle.putString("title", getResources().getString(R.string.label_registered));
				resBundle.putString("message", responseData.getData());
				myMessage.setData(resBundle);
				
				// The handler was created with this activity, so the dialog work runs on its
				// thread whatever thread made the callback.
				this.replyHandler.sendMessage(myMessage);
			} else {
				Message myMessage = Message.obtain();
				Bundle resBundle = new Bundle();
				
				resBundle.putInt("status", 0);
				resBundle.putBoolean("registered", false);
				resBundle.putBoolean("listed", false);
				resBundle.putBoolean("opened", currentEvent.isOpened());
				myMessage.setData(resBundle);
				
				this.replyHandler.sendMessage(myMessage);
			}
		}
	}

	@Override
	public void onGuestAddError(Throwable cause) {
		Event currentEvent = currentInfo.getEvent();
		
		if (currentEvent != null) {
			Log.d(tag, "onGuestAddError called: " + cause.getMessage());
			
			Message myMessage = Message.obtain();
			Bundle resBundle = new Bundle();
			
			resBundle.putInt("status", 2);
			resBundle.putBoolean("opened", currentEvent.isOpened());
			
			if (cause instanceof ResponseException) {
				ResponseException err = (ResponseException)cause;
				
				if (err.getResults().isErrorAuthentication())
					resBundle.putString("title", "Authentication failure");
				else
					resBundle.putString("title", "Server error");

				resBundle.putString("message", err.getMessage());
				resBundle.putString("message1", err.getMessage1());
				resBundle.putString("message2", err.getMessage2());
			} else {
				resBundle.putString("title", "Connection error");
				resBundle.putString("message", cause.getMessage());
			}
			myMessage.setData(resBundle);
			
			this.replyHandler.sendMessage(myMessage);
		}
	}
	
	/**
	 * Each message first dismisses a pending progress dialog. Status defaults to 0 when absent; 0
	 * shows a reply only for a non-empty message, 2 shows the error dialog, and any other status
	 * only dismisses.
	 */
	private Handler replyHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			
			Bundle bundle = msg.getData();
			int status = bundle.getInt("status", 0);
				
			switch (status) {
			case 0:
				boolean registered = bundle.getBoolean("registered");
				boolean listed = bundle.getBoolean("listed");
				boolean opened = bundle.getBoolean("opened");
				String title = bundle.getString("title");
				String message = bundle.getString("message");
				
				Log.d(tag, "Reply recieved: " + (registered ? "registered, " : "not registered, ") + (listed ? "listed" : "not listed"));

				if (message != null && !"".equals(message)) { 
					alertDialog.showDialog(GuestListActivity.DIALOG_REPLY_ID, title, message);
				}
				break;
				
			case 2:
				boolean opened2 = bundle.getBoolean("opened");
				String titleErr = bundle.getString("title");
				String msgErr = bundle.getString("message");
				
				Log.w(tag, titleErr + ": " + msgErr);
				
				alertDialog.showDialog(GuestListActivity.DIALOG_ERROR_ID, titleErr, msgErr);
				break;
			}
		}
	};
	
	/**
	 * Sends the counters only while a network connection exists; failures are logged and never
	 * reach the caller.
	 */
	private void updateEventStats(Event event, int impressions, int guests, int tickets) {
		try {
			InLoopApplication app = (InLoopApplication)getApplication();
			
			if (NetworkUtils.hasNetworkConnection(app)) {
				EventRegistration reg = app.getRegistration();
				
				reg.updateEventStats(event, impressions, guests, tickets);
			}
		} catch (Exception ex) {
			Log.e(tag, "Error updating event stats", ex);
		}
	}
	
	/**
	 * Clears activities above the splash screen and marks the start as a session.
	 */
	private void startSplashActivity() {
		Intent intent = new Intent(this, SplashActivity.class);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SESSION", true);
		startActivity(intent);
	}
	
	private void startHistoryActivity() {
		// The "REFRESH" action is set on the intent that opens the history screen.
		Intent i = new Intent(this, HistoryActivity.class);

		i.setAction("REFRESH");
		startActivity(i);
	}
	
	private void startProfileActivity() {
		Intent i = new Intent(this, ProfileActivity.class);

		startActivity(i);
	}
	
	/**
	 * Passes a new Guest built from the profile's guest, wrapped in a GuestParcel for the intent.
	 */
	private void startRegistrationActivity() {
		Intent i = new Intent(this, RegistrationActivity.class);
		InLoopApplication app = (InLoopApplication)getApplication();
		Guest guest = new Guest(app.getProfile().Guest);
		
		i.putExtra("GUEST", new GuestParcel(guest));
		startActivity(i);
	}
	
	/**
	 * Returns to the main activity, clearing the activities above it.
	 */
	private void startInloopActivity() {
		Intent intent = new Intent(this, InLoopActivity.class);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * The query string is parsed as the intent's data URI, as built by SearchSuggestionsProvider.
	 */
	private void startSearchActivity(String searchString) {
		Intent i = new Intent(this, SearchActivity.class);
		
		i.setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse(searchString));
		startActivity(i);
	}
}
