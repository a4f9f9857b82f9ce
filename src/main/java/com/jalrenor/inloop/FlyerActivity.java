package com.jalrenor.inloop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalrenor.android.ImageUtils;
import com.jalrenor.android.LocalCache;
import com.jalrenor.android.views.ViewPagerListener;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.inloop.calendar.CurrentInfo;
import com.jalrenor.inloop.calendar.EventCalendar;
import com.jalrenor.inloop.calendar.EventRegistration;
import com.jalrenor.inloop.calendar.EventSearch;
import com.jalrenor.inloop.rss.GuestParcel;

import java.util.Date;

/**
 * Shows one event flyer per pager page. The event list comes from the history, search or calendar
 * CurrentInfo, chosen by the LISTING_TYPE extra.
 */
public class FlyerActivity extends BaseActivity implements View.OnClickListener {

	/*
	 * Private constants
	 */

	// alert dialog numbers
	final static int DIALOG_NOT_REGISTERED_ID = 0;

	// logcat tag
	private static final String tag = FlyerActivity.class.getSimpleName();

	/*
	 * Helper classes
	 */

	// view holder object increases performance of UI
	static class ViewHolder {

		private ImageView flyer;

		private Button prevEvent;
		private Button nextEvent;

		private Button currentVenue;

		private View topNav;
	}

	// pager view adapter/listener for switching between events
	class ViewPagerAdapter extends PagerAdapter {

		// initialized view objects
		private View[] views;
		/**
		 * Parallel to views. Index i holds page i's layout and its holder, and the holder serves
		 * as the pager's page key.
		 */
		private ViewHolder[] holders;

		// pager listener
		private ViewPagerListener listener;

		/**
		 * One page per event. The count is fixed for this adapter's lifetime.
		 */
		public ViewPagerAdapter(int holderNumber) {
			holders = new ViewHolder[holderNumber];
			views = new View[holders.length];
			listener = new FlyerPagerListener();
		}

		// retrieve current holder
		public ViewHolder getCurrentHolder() {
			// Null until the pager has instantiated the current page.
			return holders[pager.getCurrentItem()];
		}

		// retrieve attached pager listener
		public ViewPagerListener getListener() {
			return this.listener;
		}

		// move one page to the west
		public void moveWest() {

			// make sure index is in bounds
			int idx = listener.getPageIndex();
			// The listener advances currentInfo before the pager moves. finishUpdate then sees the
			// changed index and renders the event currentInfo now points to.
			if (idx != -1 && idx > 0) {
				listener.onPageWest();
				pager.setCurrentItem(idx - 1, true);
			}
		}

		// move one page to the east
		public void moveEast() {

			// make sure index is in bounds
			int idx = listener.getPageIndex();
			// Upper bound keeps idx + 1 below getCount(). With 5 events, index 4 does not move.
			if (idx != -1 && idx < getCount() - 1) {
				listener.onPageEast();
				pager.setCurrentItem(idx + 1, true);
			}
		}

		@Override
		public int getCount() {
			return this.holders.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// loop through holder array to see if object is valid
			boolean found = false;
			// A page matches only when both its holder and its layout are stored at the same
			// index.
			for (int i = 0; i < holders.length; i++) {

				// object must match the holder instance
				if (holders[i] != object) {
					continue;
				}

				// view must match the view instance
				if (views[i] == view) {
					found = true;
				}

				break;
			}

			return found;
		}

		/**
		 * Pages are never removed. Every inflated layout stays in views and in the container while
		 * the adapter lives.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object key) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// create layout if necessary
			View layout = views[position];
			// Inflation happens only on first request. Later calls return the cached holder
			// without re-adding the view.
			if (layout == null) {

				// create the UI layout
				layout = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.flyer_view, null);
				views[position] = layout;

				// create view holder
				holders[position] = new ViewHolder();
				setupHolder(holders[position], layout);

				// add to container
				container.addView(layout);
			}

			// return holder object
			return holders[position];
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);

			// check if the page has been turned
			if (listener.getPageIndex() != pager.getCurrentItem()) {
				listener.setPageIndex(pager.getCurrentItem());
				renderView();
			}
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
		}

		/**
		 * Performs rendering of the current view in the UI.
		 */
		private void renderView() {

			// bind UI
			populateForm(pagerAdapter.getCurrentHolder(), currentInfo.getEvent());
		}
	}

	// pager listener
	class FlyerPagerListener extends ViewPagerListener {

		@Override
		public void onPageEast() {
			// Navigation callbacks can arrive before onResume has set currentInfo.
			if (currentInfo != null) {
				currentInfo.nextEvent();
			}
		}

		@Override
		public void onPageWest() {
			if (currentInfo != null) {
				currentInfo.prevEvent();
			}
		}
	}

	/*
	 * Member variables
	 */

	// data pager
	private ViewPager pager;
	private ViewPagerAdapter pagerAdapter;

	private CurrentInfo currentInfo;

	// listing state
	private String listingType = "CALENDAR";

	/*
	 * Instance setup
	 */

	private boolean usingHistory() {
		return "HISTORY".equals(listingType);
	}

	private boolean usingSearch() {
		return "SEARCH".equals(listingType);
	}

	/*
	 * Initialization
	 */

	// binds the view holder to the controls of the given layout
	private void setupHolder(ViewHolder holder, View layout) {

		// image view
		holder.flyer = (ImageView) layout.findViewById(R.id.largeFlyer);
		// Tapping the flyer closes the activity.
		holder.flyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		holder.prevEvent = (Button) layout.findViewById(R.id.prevFlyer);
		// The prev and next buttons share the activity's onClick, which compares against the
		// current page's buttons.
		holder.prevEvent.setOnClickListener(this);

		holder.currentVenue = (Button) layout.findViewById(R.id.currentFlyer);
		holder.currentVenue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// get current event
				Event event = currentInfo.getEvent();

				// no action if no event
				if (event != null) {

					// create venue search URI
					String uri = SearchSuggestionsProvider.getVenueSearchUri(event
							.getVenueName());

					// execute search activity
					startSearchActivity(uri);
				}
			}
		});

		holder.nextEvent = (Button) layout.findViewById(R.id.nextFlyer);
		holder.nextEvent.setOnClickListener(this);

		holder.topNav = layout.findViewById(R.id.topFlyerNav);			
	}

	private void updatePagerAdapter(CurrentInfo currentInfo) {

		// init adapter if necessary
		if (pagerAdapter == null
				|| pagerAdapter.getCount() != currentInfo.getEventCount()) {
			// The adapter is rebuilt only when the event count changes. Otherwise the existing
			// pages are kept.
			pagerAdapter = new ViewPagerAdapter(currentInfo.getEventCount());
			pager.setAdapter(pagerAdapter);
			// The adapter's listener must also receive swipes, so its page index tracks the pager.
			pager.setOnPageChangeListener(pagerAdapter.getListener());
		}

		// set index based on position in current info
		pager.setCurrentItem(currentInfo.getCurrentIndex());
	}

	/*
	 * Activity Overrides
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// display without window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.view_fadein, R.anim.view_fadeout);

		// requestWindowFeature above must run before this line; once content is set, the feature
		// can no longer be requested.
		setContentView(R.layout.flyer);

		this.pager = (ViewPager) findViewById(R.id.flyerPager);
	}

	@Override
	protected void onResume() {
		super.onResume();

		InLoopApplication app = (InLoopApplication) getApplication();
		if (!app.isConfigLoaded()) {

			// Without loaded configuration there is nothing to show, so control returns to the
			// splash screen.
			finish();
			startSplashActivity();

		} else {

			// get reference to current info
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				// A missing extra yields null. That matches neither HISTORY nor SEARCH, so the
				// calendar info is used.
				listingType = extras.getString("LISTING_TYPE");
				if (usingHistory()) {
					currentInfo = app.getCurrentHistory();

				} else if (usingSearch()) {
					currentInfo = app.getCurrentSearch();

				} else {
					currentInfo = app.getCurrentInfo();
				}
			}

			// reset current info to current event if not set yet
			if (currentInfo == null) {
				// Without extras, currentInfo keeps the value from an earlier resume. Only a null
				// value falls back to the calendar info.
				currentInfo = app.getCurrentInfo();
			}

			// do we have an event set?
			if (currentInfo.getEvent() == null) {
				// With no current event, the activity goes to the main screen instead of building
				// pages.
				startInloopActivity();

				// update the pager adapter...
			} else {
				updatePagerAdapter(currentInfo);
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// restore instance variables
		listingType = savedInstanceState.getString("LISTING_TYPE");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// save instance variables
		savedInstanceState.putString("LISTING_TYPE", listingType);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// inflate the menu
		getMenuInflater().inflate(R.menu.options_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// handle menu item clicks
		switch (item.getItemId()) {

		case android.R.id.home:
			startInloopActivity();
			handled = true;
			break;

		case R.id.menu_tickets:
			Log.d(tag, "Tickets clicked");
			// The flag is set before the search request so the search flow can read it.
			SearchSuggestionsProvider.SearchWithTickets = true;
			onSearchRequested();
			handled = true;
			break;

		case R.id.menu_find:
			Log.d(tag, "Find clicked");
			onSearchRequested();
			handled = true;
			break;

		case R.id.menu_refresh:
			Log.d(tag, "Refresh clicked");
			// getEvent() is only dereferenced in the calendar branch of onRefresh.
			onRefresh(currentInfo.getEvent());
			handled = true;
			break;

		case R.id.menu_history:
			Log.d(tag, "My Events clicked");
			if (!((InLoopApplication) getApplication()).getProfile()
					.isRegistered()) {
				// Unregistered users are offered registration instead of the history screen.
				showDialog(DIALOG_NOT_REGISTERED_ID);
			} else {
				startHistoryActivity();
			}
			handled = true;
			break;

		case R.id.menu_preferences:
			Log.d(tag, "Preferences clicked");
			startProfileActivity();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {

		Dialog dialog;

		// create the specified dialog
		switch (id) {
		case DIALOG_NOT_REGISTERED_ID:
			dialog = buildNotRegisteredDialog();
			break;

		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	/*
	 * Instance Methods
	 */

	private Dialog buildNotRegisteredDialog() {

		// create dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.app_register));
		builder.setMessage(getResources().getString(
				R.string.message_not_registered));

		// display the dialog
		AlertDialog alert = builder.create();
		// OK opens registration. Cancel only dismisses the dialog.
		alert.setButton(getResources().getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startRegistrationActivity();
					}
				});
		alert.setButton2(getResources().getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		return alert;
	}

	/**
	 * The "Refreshing" toast is shown only after the reload call returns without throwing.
	 */
	private void onRefresh(Event currentEvent) {

		InLoopApplication app = (InLoopApplication) getApplication();
		if (usingHistory()) {
			try {

				EventRegistration registration = app.getRegistration();
				registration.refreshEventHistory();
				Toast.makeText(this, "Refreshing event information",
						Toast.LENGTH_SHORT).show();

			} catch (Exception ex) {

				Log.e(tag, "Error reloading event history", ex);
				Toast.makeText(this, "Error refreshing event information",
						Toast.LENGTH_SHORT).show();
			}

		} else if (usingSearch()) {
			try {

				EventSearch search = app.getSearch();
				search.refreshSearch();
				Toast.makeText(this, "Refreshing event information",
						Toast.LENGTH_SHORT).show();

			} catch (Exception ex) {

				Log.e(tag, "Error reloading event search", ex);
				Toast.makeText(this, "Error refreshing event information",
						Toast.LENGTH_SHORT).show();
			}

		} else {

			EventCalendar calendar = app.getCalendar();
			Date date = currentEvent.getEventDate();
			try {

				// refresh the list of events
				calendar.invalidate(date);
				// The date must be invalidated first, so that getEvents reloads it instead of
				// returning the cached list.
				calendar.getEvents(date, false);
				Toast.makeText(this, "Refreshing event information",
						Toast.LENGTH_SHORT).show();

			} catch (Exception ex) {

				Log.e(tag, "Error reloading events", ex);
				Toast.makeText(this, "Error refreshing event information",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// populate form with data for current event
	// returns true if no errors encountered, otherwise false
	private boolean populateForm(ViewHolder holder, Event event) {
		// The only false result is a flyer load failure. That path returns before the buttons and
		// top nav are updated.
		boolean result = false;

		// set current venue
		if (event.Venue != null) {
			holder.currentVenue.setText(event.Venue.getName());
		} else {
			holder.currentVenue
					.setText(getResources().getString(R.string.no_venues));
		}

		Bitmap bitmap = null;
		// A default flyer is not loaded. It falls through to the built-in no_event_flyer drawable.
		if (event.Flyer != null && !event.Flyer.isDefault()) {
			try {
				bitmap = LocalCache.Images.get(event.Flyer).loadBitmapFull();

			} catch (Exception ex) {
				Log.w(tag, "Error loading flyer", ex);
				Toast.makeText(this, "Error loading flyer", Toast.LENGTH_SHORT)
						.show();
				return result;
			}
		}

		// set image bitmap
		if (bitmap != null) {

			Log.d(tag, "Setting flyer image: " + event.Flyer);

			// default to no flyer bitmap size
			int maxImageWidth = 0, maxImageHeight = 0;

			// use default scaling based on screen orientation
			Display display = getWindowManager().getDefaultDisplay();
			final int orientation = display.getOrientation();
			// Only ROTATION_90 counts as tall: the flyer is scaled to screen height and the top
			// nav is hidden. Every other rotation, including 270, scales to width.
			if (orientation != Surface.ROTATION_90) {

				// determine the maximum size for a flat flyer
				maxImageWidth = display.getWidth();

				// flat bitmap
				bitmap = ImageUtils.getResizedBitmapWidth(bitmap, maxImageWidth);
				holder.topNav.setVisibility(View.VISIBLE);

			} else {

				// determine the maximum size for a tall flyer
				maxImageHeight = display.getHeight();

				// tall bitmap
				bitmap = ImageUtils.getResizedBitmapHeight(bitmap, maxImageHeight);
				holder.topNav.setVisibility(View.GONE);
			}

			// display the scaled bitmap
			holder.flyer.setImageBitmap(bitmap);

		} else {
			// no flyer, display a default
			holder.flyer.setImageDrawable(getResources().getDrawable(
					R.drawable.no_event_flyer));
			Display display = getWindowManager().getDefaultDisplay();
			final int orientation = display.getOrientation();
			if (orientation != Surface.ROTATION_90) {				
				holder.topNav.setVisibility(View.VISIBLE);
			} else {	
				holder.topNav.setVisibility(View.GONE);
			}
		}

		// disable next button if at end
		if (currentInfo.getCurrentIndex() + 1 >= currentInfo.getEventCount()) {
			// With 5 events, index 4 gives 4 + 1 >= 5, so next is disabled.
			holder.nextEvent.setEnabled(false);
		} else {
			holder.nextEvent.setEnabled(true);
		}

		// disable prev button if at start
		if (currentInfo.getCurrentIndex() <= 0) {
			holder.prevEvent.setEnabled(false);
		} else {
			holder.prevEvent.setEnabled(true);
		}

		// success
		result = true;

		return result;
	}

	/*
	 * View.OnClickListener Methods
	 */

	@Override
	public void onClick(View v) {

		// get current holder to make comparisons
		ViewHolder holder = pagerAdapter.getCurrentHolder();

		// handle calendar navigation
		if (v == holder.prevEvent) {
			// moveWest and moveEast ignore presses past either end.
			pagerAdapter.moveWest();

		} else if (v == holder.nextEvent) {
			pagerAdapter.moveEast();
		}
	}

	/*
	 * Activity launchers
	 */

	private void startSplashActivity() {

		// create intent to start activity
		Intent intent = new Intent(this, SplashActivity.class);
		// CLEAR_TOP drops activities stacked above an existing splash instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SESSION", true);
		startActivity(intent);
	}

	private void startInloopActivity() {

		// create intent to start activity
		Intent intent = new Intent(this, InLoopActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void startHistoryActivity() {
		Intent i = new Intent(this, HistoryActivity.class);
		// History screen is opened with the REFRESH action.
		i.setAction("REFRESH");
		startActivity(i);
	}

	private void startProfileActivity() {
		Intent i = new Intent(this, ProfileActivity.class);
		startActivity(i);
	}

	private void startRegistrationActivity() {

		// create new activity
		Intent i = new Intent(this, RegistrationActivity.class);

		// set current guest as extra
		InLoopApplication app = (InLoopApplication) getApplication();
		// The guest extra is a new Guest built from the profile's Guest, wrapped for the intent.
		i.putExtra("GUEST", new GuestParcel(
				new Guest(app.getProfile().Guest)));

		// execute activity
		startActivity(i);
	}

	private void startSearchActivity(String uri) {

		// create search intent
		Intent i = new Intent(this, SearchActivity.class);
		i.setAction(Intent.ACTION_VIEW);
		// Searches by venue use the URI built from the venue name.
		i.setData(Uri.parse(uri));

		// execute search
		startActivity(i);
	}
}
