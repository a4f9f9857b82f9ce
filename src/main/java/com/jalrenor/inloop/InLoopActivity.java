/*
 * Shows a month calendar in a 24-page ViewPager, with each day's event listing below it and a
 * rotating banner above, and lets the user open, rank, buy tickets for or get listed at an event.
 * The shared month and year fields follow the pager: moveEast and moveWest shift them before
 * changing page, and finishUpdate then calls renderView to build that page's grid and listing.
 * Event, banner and guest results arrive through listener callbacks registered in onResume and
 * cleared in onPause. Each callback packs a status into a Bundle and posts it to loadHandler,
 * bannerHandler or replyHandler, which update the views. The event picked by a tap or long press
 * is kept in the application's CurrentInfo, and the menu handlers and dialogs read it from there.
 */
package com.jalrenor.inloop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.jalrenor.android.AlertDialogHelper;
import com.jalrenor.android.ImageUtils;
import com.jalrenor.android.LocalCache;
import com.jalrenor.android.NetworkUtils;
import com.jalrenor.android.views.CalendarGridAdapter;
import com.jalrenor.android.views.EventListAdapter;
import com.jalrenor.android.views.GuestListAdapter;
import com.jalrenor.android.views.ViewPagerListener;
import com.jalrenor.datamodel.Banner;
import com.jalrenor.datamodel.BannerList;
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
import com.jalrenor.inloop.calendar.OnBannersLoadedListener;
import com.jalrenor.inloop.calendar.OnEventsLoadedListener;
import com.jalrenor.inloop.calendar.OnGuestAddedListener;
import com.jalrenor.inloop.rss.GuestParcel;
import com.jalrenor.utils.DateUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;

/**
 * One instance handles clicks from every page's navigation buttons and banner, and receives the
 * application's event, banner and guest callbacks for all pages.
 */
public class InLoopActivity extends BaseSherlockActivity implements OnClickListener, OnEventsLoadedListener, OnBannersLoadedListener, OnGuestAddedListener {
    private static final String tag = InLoopActivity.class.getSimpleName();
	/**
	 * Amount added to the grid's layout height when a month spans six or more weeks; it is
	 * converted through ImageUtils.getPixels before use.
	 */
	private static final int CALENDAR_HEIGHT_ADJUSTMENT = 28;
	private static final String dateTemplate = "MMMM yyyy";
	/**
	 * 1-based month (1 to 12), unlike Calendar.MONTH. It is shared by all pages, moved by the
	 * pager listener, onCurrentMonth and onRestoreInstanceState, and read by renderView for the
	 * page being drawn.
	 */
	private int year;
	private int month;
    /**
     * Stays true until the first onResume after creation, so the scroll to the center page and the
     * startup dialogs happen once per instance.
     */
    private boolean isRecreate = true;
	/**
	 * Scratch Calendar used to format month labels; setCalendarGridAdapterToDate resets it to the
	 * first of a month on each call.
	 */
	private Calendar _calendar;
	private ViewPager pager;
	private ViewPagerAdapter pagerAdapter;
    private CurrentInfo currentInfo;
  	/**
  	 * This field and promotersListener are filled by buildPromotersDialog and reused by
  	 * updatePromotersDialog each time the guest-list dialog is shown again.
  	 */
  	private ListView promoterList = null;
  	private OnClickListener promotersListener;
    /**
     * Non-null only while a registration is pending; onBackPressed uses it to choose between
     * closing the progress dialog and leaving the activity.
     */
    private ProgressDialog pd;
    private AlertDialogHelper alertDialog;
    
    /**
     * Ids for managed dialogs: onCreateDialog builds each one once, and onPrepareDialog refreshes
     * the ones it handles before every later show.
     */
    static final int DIALOG_NOT_REGISTERED_ID = 0;  
    static final int DIALOG_ERROR_ID = 1;  
    static final int DIALOG_FEATURED_MESSAGE_ID = 2;
    static final int DIALOG_REPLY_ID = 3;  
    static final int DIALOG_PROMOTERS_ID = 4;  
    static final int DIALOG_RATE_ID = 5;
    static final int DIALOG_FEATURED_TIPS_ID = 6;  


	/**
	 * Posting to this Handler moves the list and banner updates onto the thread that created the
	 * activity, whatever thread delivered the event callback.
	 */
	private Handler loadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int statusCode = msg.getData().getInt("status", 0);
			
	        switch(statusCode)
	        {
				case EventListAdapter.STATUS_EVENTS_LOADED:
					Log.d(tag, "Refreshing event listing"); 
					// onEventsLoaded stored the listing in CurrentInfo just before posting, so it
					// is read back from there; passing true sets AsyncImageLoad on the new list
					// adapter.
					setEventListAdapter(pagerAdapter.getCurrentHolder(), currentInfo.getCurrentListing(), true);
					cycleBanner();
					return;
				case EventListAdapter.STATUS_EVENTS_ERROR:
					Log.d(tag, "Error loading events"); 
					// The error path still installs the listing that came back, with false, so the
					// loading placeholder is replaced before the toast appears.
					setEventListAdapter(pagerAdapter.getCurrentHolder(), currentInfo.getCurrentListing(), false);
					cycleBanner();
					Toast.makeText(InLoopActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	
    /**
     * Latest banner list, written by cycleBanner and onBannersLoaded and read by bannerHandler.
     */
    private BannerList banners;
    
	/**
	 * Fetches the list from the application again each time, then shows its next banner. Because
	 * setDefault is false, a null banner leaves the current image in place. Errors are logged, not
	 * thrown, since this runs inside event refreshes.
	 */
	private void cycleBanner()
    {
		try
		{
		    InLoopApplication app = (InLoopApplication)getApplication();
			banners = app.getBanners().getBannerList();
	        if (banners != null)
	        {
				setBanner(banners.getNextBanner(), false);
	        }
		}
		catch (Exception ex)
		{
	        Log.e(tag, "Error cycling banners", ex);
		}
    }
    
	/**
	 * Returns true only when an image was placed. With no banner or no image, setDefault decides
	 * between two outcomes: show the built-in banner image with a null banner, so a click opens
	 * the site, or leave the view unchanged. The declared IO exceptions pass up to the callers,
	 * which catch them.
	 */
	private boolean setBanner(Banner banner, boolean setDefault) throws MalformedURLException, IOException
	{
		if (banner != null && banner.Image != null)
		{
			Bitmap imageBitmap = LocalCache.Images.get(banner.Image).loadBitmapFull();
	        
	        return setBanner(banner, imageBitmap);
		}
		else if (setDefault)
		{
	        return setBanner(null, BitmapFactory.decodeResource(getResources(), R.drawable.banner_inloop));
		}
		else
			return false;
	}

	/**
	 * A null bitmap changes nothing and returns false. Otherwise the image is scaled to the
	 * display width and drawn in the current page's banner slot. The banner is remembered there
	 * for onBannerClick.
	 */
	private boolean setBanner(Banner banner, Bitmap image)
	{
		boolean result = false;
				
		if (image != null)
		{
			Display display = getWindowManager().getDefaultDisplay();
			int maxImageWidth = display.getWidth();
			
			image = ImageUtils.getResizedBitmapWidth(image, maxImageWidth);
			
			ViewHolder holder = pagerAdapter.getCurrentHolder();
			holder.currentBanner = banner;
			holder.addBanner.setImageBitmap(image);

			if (banner != null)
			{
				try
				{
				    InLoopApplication app = (InLoopApplication)getApplication();

					// A display is recorded by passing 1 as the first count, while onBannerClick
					// passes 1 as the second. Without a connection nothing is sent, and failures
					// are only logged, so the banner still shows.
					if (NetworkUtils.hasNetworkConnection(app))
						app.getBanners().updateBannerStatus(banner, 1, 0);
				}
				catch (Exception ex)
				{
					Log.e(tag, "Error updating banner stats", ex);
				}
			}
			
			result = true;
		}
		
		return result;
	}
	
    /**
     * There are three outcomes. A banner with no URL does nothing. A banner with a URL runs it
     * through tryStartActivity. No banner, meaning the built-in image, opens the site string
     * resource. Only real banners get the click count.
     */
    private void onBannerClick()
    {
		String action;
    	Banner banner = pagerAdapter.getCurrentHolder().currentBanner;
    	if (banner != null)
    	{
    		if (banner.URL == null)
    			return;
    		else
    			action = banner.URL;
    	}
    	else
    		action = getResources().getString(R.string.site_inloop);
    	
		tryStartActivity(action);

    	if (banner != null)
		{
			try
			{
			    InLoopApplication app = (InLoopApplication)getApplication();

				if (NetworkUtils.hasNetworkConnection(app))
					app.getBanners().updateBannerStatus(banner, 0, 1);
			}
			catch (Exception ex)
			{
				Log.e(tag, "Error updating banner stats", ex);
			}
		}
    }

	/**
	 * Each page gets its own copies of these views. All their clicks go to onClick, which tells
	 * them apart by comparing them with the current page's holder.
	 */
	private void setupHolder(ViewHolder holder, View layout)
	{
		holder.prevMonth = (Button)layout.findViewById(R.id.prevMonth);
		holder.prevMonth.setOnClickListener(this);

		holder.currentMonth = (Button)layout.findViewById(R.id.currentMonth);
		// This label uses _calendar's present value; renderView later overwrites it with the
		// page's own month through setCalendarGridAdapterToDate.
		holder.currentMonth.setText(DateFormat.format(dateTemplate, _calendar.getTime()));
		holder.currentMonth.setOnClickListener(this);

		holder.nextMonth = (Button)layout.findViewById(R.id.nextMonth);
		holder.nextMonth.setOnClickListener(this);

		holder.addBanner = (ImageView)layout.findViewById(R.id.addBanner);
		holder.addBanner.setOnClickListener(this);

		holder.calendarView = (GridView)layout.findViewById(R.id.calendar);
		holder.eventView = (ListView)layout.findViewById(R.id.eventListing);
		holder.topNav = layout.findViewById(R.id.topCalendarNav);
		holder.calendarPopup = (TextView)layout.findViewById(R.id.calendarPopup);
	}

	
	/**
	 * Per-page state for one calendar page. instantiateItem creates holders lazily and nothing
	 * discards them, so a page keeps its grid adapter, selection and listing after being scrolled
	 * away.
	 */
	static class ViewHolder
	{
		private Button prevMonth;
		private Button nextMonth;
		private Button currentMonth;
		private GridView calendarView;
		private ListView eventView;
		private ImageView addBanner;
		private View topNav;
		private EventListAdapter eventAdapter;
		private EventListing eventListing;
		private CalendarGridAdapter adapter;
		private Banner currentBanner;
		/**
		 * Starts at TODAY, so a freshly rendered page selects today's cell and loads its events;
		 * onSaveInstanceState, onRestoreInstanceState and setCellIndex replace it.
		 */
		private int cellIndex = CalendarGridAdapter.TODAY;
		/**
		 * Records whether the six-week height increase is applied, so it is added or removed only
		 * once.
		 */
		private boolean calendarHeightAdjusted;
		private TextView calendarPopup;
		
		public boolean isCalendarInitialized()
		{
			return adapter != null;
		}

		/**
		 * Before the grid exists, today stands in; isLoadingEvents compares this date with
		 * incoming listings.
		 */
		public Date getCurrentDate()
		{
			if (adapter == null)
				return DateUtils.today().getTime();
			else
				return adapter.getCurrentDate();
		}
	}
	
	
	/**
	 * Keeps month and year in step with page moves: east goes forward one month and west back one,
	 * wrapping the year at the ends.
	 */
	class CalendarPagerListener extends ViewPagerListener
	{
		@Override
		public void onPageEast()
		{
			// With month 12, month > 11 holds, so it becomes 1 and the year goes up; any other
			// month just adds 1.
			if(month > 11) 
			{
				month = 1;
				year++;
			}
			else
				month++;
		}

		@Override
		public void onPageWest()
		{
			// Month 1 becomes 12 of the year before; months 2 to 12 subtract 1.
			if(month <= 1) 
			{
				month = 12;
				year--;
			}
			else
				month--;
		}
	}
	
	/**
	 * Pages live in two parallel arrays indexed by position: the inflated layout in views and its
	 * ViewHolder in holders. The holder is the page's key object, which isViewFromObject matches
	 * back to its view.
	 */
	class ViewPagerAdapter extends PagerAdapter
	{
		private ViewHolder[] holders;
		private View[] views;
		private ViewPagerListener listener;
		
		public ViewPagerAdapter(int numHolders)
		{
			holders = new ViewHolder[numHolders];
			views = new View[holders.length];
			listener = new CalendarPagerListener();
		}
		
		@Override
		public int getCount()
		{
			return holders.length;
		}
		
		public ViewHolder getCurrentHolder()
		{
			// Indexed by the pager's current item, so the result may be null before that page is
			// instantiated; onRestoreInstanceState checks for this.
			return holders[pager.getCurrentItem()];
		}
		
		public ViewPagerListener getListener()
		{
			return listener;
		}
		
		/**
		 * The month is shifted before setCurrentItem. When finishUpdate then notices the new page
		 * and calls renderView, the shared month already belongs to that page. At index 0 nothing
		 * happens, which keeps month and page in step.
		 */
		public void moveWest()
		{
			int index = listener.getPageIndex(); 
			if (index != -1 && index > 0)
			{
				listener.onPageWest();
				pager.setCurrentItem(index - 1, true);
			}
		}

		/**
		 * Same order as moveWest. At the last index, 23 with 24 pages, the call does nothing.
		 */
		public void moveEast()
		{
			int index = listener.getPageIndex(); 
			if (index != -1 && index < getCount() - 1)
			{
				listener.onPageEast();
				pager.setCurrentItem(index + 1, true);
			}
		}
		
		/**
		 * Stores a new selection on the current page and shows an empty listing there until
		 * something loads.
		 */
		public void setCellIndex(int index)
		{
			ViewHolder holder = getCurrentHolder();
			holder.cellIndex = index;
			setEventListAdapter(holder, new EventListing());
		}

	    @Override
	    public boolean isViewFromObject(View view, Object object)
	    {
	    	boolean result = false;
	    	for (int i=0; i<holders.length; i++)
	    	{
	    		if (holders[i] == object)
	    		{
	    			if (views[i] == view)
	    				result = true;
	    			break;
	    		}
	    	}
	    	
	        return result;
	    }

		/**
		 * Left empty, so pages are never taken out of the ViewGroup. instantiateItem adds each
		 * layout only on first use and returns the cached holder after that.
		 */
		@Override
		public void destroyItem(ViewGroup collection, int position, Object object)
		{
		}
		
	    @Override
	    public Object instantiateItem(ViewGroup collection, int position)
	    {
	    	// The layout is inflated without a parent and added to the collection once; later
	    	// calls return the stored holder as it is.
	    	View layout = views[position];
	    	if (layout == null)
	    	{
	    		LayoutInflater inflater = LayoutInflater.from(InLoopActivity.this.getBaseContext());
	        	layout = inflater.inflate(R.layout.main_view, null);
	        	views[position] = layout;

	        	holders[position] = new ViewHolder();
	        	
	        	setupHolder(holders[position], layout);
	        	
	        	collection.addView(layout);
	    	}
	        
	    	return holders[position];
	    }
	    
		@Override
		public void startUpdate(ViewGroup container)
		{
			super.startUpdate(container);
		}
		
		/**
		 * Renders only when the pager's item differs from the listener's stored index, so repeated
		 * update passes on the same page do no work. The index is stored before rendering, so
		 * renderView runs once per page change.
		 */
		@Override
		public void finishUpdate(ViewGroup container)
		{
			super.finishUpdate(container);
			
			if (listener.getPageIndex() != pager.getCurrentItem())
			{
				listener.setPageIndex(pager.getCurrentItem());
				renderView();
			}
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
		}
				
		/**
		 * Prepares the current page. It hides the popup, hides the top navigation when the display
		 * is at ROTATION_90, and disables next on the last page and previous on the first. It then
		 * builds the grid for the shared month and year and chooses a listing.
		 */
		private void renderView()
		{
			ViewHolder holder = pagerAdapter.getCurrentHolder();
			holder.calendarPopup.setVisibility(View.INVISIBLE);

			Display display = getWindowManager().getDefaultDisplay();
			
			int orientation = display.getOrientation(); 
        	if (orientation != Surface.ROTATION_90)
        		holder.topNav.setVisibility(View.VISIBLE);
        	else
        		holder.topNav.setVisibility(View.GONE);
						
			// With 24 pages, page 23 disables next and page 0 disables previous.
			if (pager.getCurrentItem() + 1 >= holders.length)
				holder.nextMonth.setEnabled(false);
			else
				holder.nextMonth.setEnabled(true);
			
			if (pager.getCurrentItem() <= 0)
				holder.prevMonth.setEnabled(false);
			else
				holder.prevMonth.setEnabled(true);
				
			Log.d(tag, "Current Month GridCellAdapter: Month: " + month + " Year: " + year);

			boolean refresh = false;
			InLoopApplication app = (InLoopApplication)getApplication();
			// For a page still at TODAY, an existing grid with a listing the calendar still
			// considers valid reuses that listing. A newly built grid or an invalid listing loads
			// events for the grid's current cell, or shows an empty listing when there is no
			// current cell.
			if (holder.cellIndex == CalendarGridAdapter.TODAY)
			{
		        if (!setCalendarGridAdapterToDate(holder, month, year, holder.cellIndex) && app.getCalendar().isValid(holder.eventListing))
				{
					currentInfo.setCurrentListing(holder.eventListing);
				}
		        else
		        {
					CalendarGridAdapter.GridCell gridCell = holder.adapter.getCurrentCell();
					if (gridCell != null)
					{
						displayEventListing(holder, gridCell.Date, refresh);
					}
					else
					{
						setEventListAdapter(holder, new EventListing());	
					}
				}
			}
			else if (!setCalendarGridAdapterToDate(holder, month, year) && app.getCalendar().isValid(holder.eventListing))
			{
				currentInfo.setCurrentListing(holder.eventListing);
			}
			else 
				setEventListAdapter(holder, new EventListing());
		}
	}
	
	
	/**
	 * Hides the date popup when its delayed run arrives, unless a newer tap has set CancelHide.
	 * This way an older scheduled hide cannot hide the popup shown for a later tap.
	 */
	static class CalendarPopupHider implements Runnable
	{
		private TextView popup;

		public boolean CancelHide;
		
		public CalendarPopupHider(TextView popup)
		{
			this.popup = popup;
		}
		
		@Override
		public void run()
		{
			if (!CancelHide)
				popup.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Created with the activity; each tap posts a hider here to run 750 ms later.
	 */
	private final Handler popupHandler = new Handler();
	private CalendarPopupHider currentHider;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

       	ActionBar actionBar = getSherlock().getActionBar();
      	
       	actionBar.setDisplayHomeAsUpEnabled(false);
       	actionBar.setDisplayShowHomeEnabled(false);
       	actionBar.setDisplayShowTitleEnabled(false);
         
       	setContentView(R.layout.main);
		 
		// Initialize calendar objects
		_calendar = DateUtils.today();
		
		// Calendar.MONTH is zero-based, so 1 is added to match the 1 to 12 range used throughout.
		month = _calendar.get(Calendar.MONTH) + 1;
		year = _calendar.get(Calendar.YEAR);

	    InLoopApplication app = (InLoopApplication)getApplication();

		currentInfo = app.getCurrentInfo();
		
		Log.d(tag, "Calendar Instance:= Month: " + month + " Year: " + year);
		
		//PageView
		pager = (ViewPager )findViewById(R.id.inloopPager);
		// 24 pages. onResume starts on page 12, the middle, so twelve months are reachable forward
		// and twelve back.
		pagerAdapter = new ViewPagerAdapter(24);
		pager.setAdapter(pagerAdapter);
		// The page-change listener is the same object that moveEast, moveWest and finishUpdate
		// consult, so they all read one page index.
		pager.setOnPageChangeListener(pagerAdapter.getListener());		
		
		alertDialog = new AlertDialogHelper(this);

	}	 

	 @Override
	protected void onPause() 
	{
		 super.onPause();
		 
		 // Clearing the listeners while paused keeps callbacks from reaching this activity's
		 // handlers when it is not in front; onResume sets them again.
		 InLoopApplication app = (InLoopApplication)getApplication();
		 
		 app.getCalendar().setEventsLoadedListener(null);
		 app.getBanners().setBannersLoadedListener(null);
         app.getRegistration().setGuestAddedListener(null);
	 }
	
	 @Override
	protected void onResume()
	 {
		 super.onResume();
		 
	     InLoopApplication app = (InLoopApplication)getApplication();

	     // Without loaded configuration the activity closes and starts SplashActivity instead of
	     // going on.
	     if (!app.isConfigLoaded())
	     {
	    	 finish();
	    	 startSplashActivity();
	    	 return;
	     }
	     
		 app.getCalendar().setEventsLoadedListener(this);
		 app.getBanners().setBannersLoadedListener(this);
         app.getRegistration().setGuestAddedListener(this);
         
		 // Startup dialogs in order of priority: a required special action; then the welcome
		 // dialog for an unregistered user; then a featured message; and only when the featured
		 // message is empty, a featured tip. At most one is shown.
		 if (isRecreate)
		 {
			 isRecreate = false;
    		 pager.setCurrentItem(pagerAdapter.getCount() / 2); //scroll to center
    		 
    		 String featuredTip, featuredTitle, featuredMessage, featuredMessage2, featuredUrl;

    		 if (app.isActionRequired())
    			 showSpecialActionDialog(app.getSpecialAction());
    		 else if (!app.getRegistration().isRegistered())
    				 showNotRegisteredDialog(getResources().getString(R.string.label_welcome), getResources().getString(R.string.message_welcome_register));
    		 else
    		 {
    			featuredMessage = app.getFeaturedMessage(true);
    			featuredMessage2 = app.getFeaturedMessage2();

    			if (!"".equals(featuredMessage))
    			{
  					featuredTitle = app.getFeaturedTitle();
    				featuredUrl = app.getFeaturedUrl();
 
    				// A non-empty URL becomes the fourth entry, which buildFeaturedMessageDialog
    				// turns into the OK button's action.
    				if (featuredUrl != null && !featuredUrl.equals(""))
        				showSpecialActionDialog(new String[] {featuredTitle, featuredMessage, featuredMessage2, featuredUrl});
    				else
    					showFeaturedMessageDialog(featuredTitle, featuredMessage, featuredMessage2);
    			}
    			else
    			{
    				featuredTip = app.getFeaturedTip();
    				if (!"".equals(featuredTip))
    					showFeaturedTipsDialog(getResources().getString(R.string.label_tips), featuredTip);
    			}
    		 }
		 }
	 }	 
	 
	/**
	 * Runs after onCreate. Missing keys keep the values onCreate set, and the cell index is
	 * restored only when the current page's holder exists.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		ViewHolder holder = pagerAdapter.getCurrentHolder();

		month = savedInstanceState.getInt("MONTH", month);
	    year = savedInstanceState.getInt("YEAR", year);
	    if (holder != null)
	    	holder.cellIndex = savedInstanceState.getInt("DATE", holder.cellIndex);
	}
	
	
	/**
	 * Saves nothing until the current page's grid exists. It keeps the selected cell's index, or
	 * NOT_SELECTED when no cell is selected, so a restored page reopens on that cell.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		ViewHolder holder = pagerAdapter.getCurrentHolder();
		if (!holder.isCalendarInitialized())
			return;

		CalendarGridAdapter.GridCell gridCell = holder.adapter.getCurrentCell();
    	if (gridCell != null)
    		holder.cellIndex = gridCell.Index;
    	else
    		holder.cellIndex = CalendarGridAdapter.NOT_SELECTED;

		savedInstanceState.putInt("MONTH", month);
		savedInstanceState.putInt("YEAR", year);
		savedInstanceState.putInt("DATE", holder.cellIndex);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Each event row's tag is its EventListAdapter.ViewHolder. The row's Event is stored in
		// CurrentInfo so the item handlers below act on it.
		EventListAdapter.ViewHolder holder = (EventListAdapter.ViewHolder)v.getTag();

		final Event cell = holder.Event;

		if (cell != null && !cell.isEmpty())
		{
			Log.d(tag, "Event context menu: " + cell.toString());

			currentInfo.setEvent(cell);
		    
			MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.eventlist_menu, menu);
		    
		    menu.setHeaderTitle(cell.getName());
		    		    
		    // For upcoming events, the guest-list item stays when the event is opened and the
		    // attend item stays otherwise, and ranking is removed. Past events lose hype, tickets,
		    // attend and guest list, so rank stays.
		    if (!cell.isExpired())
		    {
		    	if (!cell.isOpened())
		    		menu.removeItem(R.id.popup_guestlist);
		    	else
		    		menu.removeItem(R.id.popup_attend);

		    	if (!cell.hasTickets())
		    		menu.removeItem(R.id.popup_tickets);
		    	
		    	menu.removeItem(R.id.popup_rank);
		    }
		    else
		    {
		    	menu.removeItem(R.id.popup_hype);
		    	menu.removeItem(R.id.popup_tickets);
		    	menu.removeItem(R.id.popup_attend);
		    	menu.removeItem(R.id.popup_guestlist);
		    }
		    
		    // Runs after both branches, so the ticket item is removed whenever the event has no
		    // tickets, whatever its expiry.
		    if (!cell.hasTickets())
		    	menu.removeItem(R.id.popup_tickets);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    	case R.id.popup_tickets:
	    		onGetTickets();
	    		return true;
	    	// Attend and guest list both go to onGetListed. Rank and hype both open the rate
	    	// dialog, which picks its wording by whether the event has expired.
	    	case R.id.popup_attend:
	    	case R.id.popup_guestlist:
	    		onGetListed();
	    		return true;
	    	case R.id.popup_rank:
	    	case R.id.popup_hype:
	    		doRank();
	    		return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}
	
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu){
		this.getSherlock().getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item){
		ViewHolder holder = pagerAdapter.getCurrentHolder();

		switch (item.getItemId())
	    {
	    	// The two search items differ only in the SearchWithTickets flag set before
	    	// onSearchRequested.
	    	case R.id.menu_tickets:
	    		Log.d(tag, "Tickets clicked");
	    		
	    		SearchSuggestionsProvider.SearchWithTickets = true;
	    		onSearchRequested();
	    		return true;

	    	case R.id.menu_find:
	    		Log.d(tag, "Find clicked");
	    		
	    		onSearchRequested();
	    		return true;

	    	case R.id.menu_refresh:
	    		Log.d(tag, "Refresh clicked");
	    		
	    		// Reloads the selected day with refresh true; with no selected cell nothing
	    		// happens.
	    		if (holder.adapter.getCurrentCell() != null)
	    			displayEventListing(holder, holder.adapter.getCurrentCell().Date, true);
	    		
	    		return true;

	    	case R.id.menu_history:
	    		Log.d(tag, "My Events clicked");
	    		
			    if (!((InLoopApplication)getApplication()).getProfile().isRegistered())
				    showNotRegisteredDialog(getResources().getString(R.string.app_register), getResources().getString(R.string.message_not_registered));
			    else
			    	startHistoryActivity();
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
	 * Sends only when a network connection exists. Failures are logged, so a failed stats update
	 * does not stop the action that triggered it.
	 */
	private void updateEventStats(Event event, int impressions, int listed, int tickets)
	{
		try
		{
		    InLoopApplication app = (InLoopApplication)getApplication();

			if (NetworkUtils.hasNetworkConnection(app))
				app.getRegistration().updateEventStats(event, impressions, listed, tickets);
		}
		catch (Exception ex)
		{
			Log.e(tag, "Error updating event stats", ex);
		}
	}

	private boolean canGetTickets()
	{
		return currentInfo.getEvent().hasTickets() && !currentInfo.getEvent().isExpired();
	}
	
	/**
	 * The ticket count is recorded for any unexpired event, even one without tickets. The browser
	 * opens only when canGetTickets holds and the URL is not empty.
	 */
	private void onGetTickets()
	{
		Log.d(tag, "Buy Tickets clicked");

		if (!currentInfo.getEvent().isExpired())
			updateEventStats(currentInfo.getEvent(), 0, 0, 1);

		if (canGetTickets())
		{
			String ticketUrl = currentInfo.getEvent().getTicketURL();
	    	if (!"".equals(ticketUrl))
	    	{
	    	    startBrowserActivity(ticketUrl);
	    	}
		}

	}

	private boolean canGetListed()
	{
		Event event = currentInfo.getEvent();

		if (event.isExpired())
		{
			Log.d(tag, "Event already expired");

			return false;
		}
		else
			return true;
	}

	/**
	 * Expired events stop here, and unregistered users get the register dialog. Otherwise the
	 * listed count is sent, and the registered-event details are fetched if no reply is recorded
	 * yet; errors there are only logged. The user then picks a guest list from a dialog when there
	 * are several, or is registered straight onto the event's own guest list.
	 */
	private void onGetListed()
	{
	    InLoopApplication app = (InLoopApplication)getApplication();

		Log.d(tag, "Get Listed clicked");
		
		if (canGetListed())
		{
			if (!app.getProfile().isRegistered())
			{
				showNotRegisteredDialog(getResources().getString(R.string.app_register), getResources().getString(R.string.message_not_registered));
			}
	    	else
			{
				updateEventStats(currentInfo.getEvent(), 0, 1, 0);
				
				try
				{
					Event event = currentInfo.getEvent();
					if (!event.isReplyReceived())
					{
						app.getRegistration().getRegisteredEvent(event);
					}
				}
				catch (Exception ex)
				{
					Log.e(tag, ex.getMessage(), ex);
				}

				Event event = currentInfo.getEvent();
				if (event.getGuestListCount() > 1)
		    	{
		    		showDialog(DIALOG_PROMOTERS_ID);
		    	}
		    	else
		    		registerForEvent(event, event.Promoter, event.getGuestList());
			}
		}
	}
	
	/**
	 * Both ranking a past event and hyping an upcoming one need a registered profile.
	 */
	private void doRank()
	{
	    InLoopApplication app = (InLoopApplication)getApplication();

		Log.d(tag, "Rank clicked");
		
		if (!app.getProfile().isRegistered())
		{
			showNotRegisteredDialog(getResources().getString(R.string.app_register), getResources().getString(R.string.message_not_registered));
		}
		else
	    	showDialog(DIALOG_RATE_ID);
	}
	
	private void registerForEvent(Event event, Promoter promoter, GuestList guestList)
	{
       	// The progress dialog cannot be cancelled by touch. It closes in replyHandler, in
       	// onBackPressed, which the back key reaches through its cancel, or right away if addGuest throws.
       	pd = showRegisteringProgress();
        
        InLoopApplication app = (InLoopApplication)getApplication();
        
        try
        {
    		// The outcome arrives later through onGuestAdded or onGuestAddError, both of which
    		// post to replyHandler.
    		app.getRegistration().addGuest(event, promoter, guestList);
        }
        catch (Exception e)
        {
        	pd.dismiss();
        	pd = null;

        	Log.e(tag, e.getMessage(), e);

        	alertDialog.showDialog(DIALOG_ERROR_ID, "Registration Failed", e.getMessage());
        }
	}

	/**
	 * These helpers only pack the dialog text into the args Bundle that onCreateDialog and
	 * onPrepareDialog read.
	 */
	private void showFeaturedTipsDialog(String title, String messages)
	{
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", messages);
        showDialog(DIALOG_FEATURED_TIPS_ID, args);
	}
	
	private void showFeaturedMessageDialog(String title, String messages, String messages2)
	{
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", messages);
        args.putString("message2", messages2);
        showDialog(DIALOG_FEATURED_MESSAGE_ID, args);
	}
	
	/**
	 * actionInfo needs at least four entries: title, message, second message and action. It reuses
	 * the featured-message dialog, whose OK button then runs the action.
	 */
	private void showSpecialActionDialog(String[] actionInfo)
	{
        Bundle args = new Bundle();
        args.putString("title", actionInfo[0]);
        args.putString("message", actionInfo[1]);
        args.putString("message2", actionInfo[2]);
        args.putString("action", actionInfo[3]);
        showDialog(DIALOG_FEATURED_MESSAGE_ID, args);
	}
	
	private void showNotRegisteredDialog(String title, String message)
	{
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        showDialog(DIALOG_NOT_REGISTERED_ID, args);
	}

	/**
	 * The managed-dialog mechanism calls this once per id. Later showDialog calls reuse the built
	 * dialog and pass only through onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
	    Dialog dialog = null;
	    switch(id)
	    {
	    	case DIALOG_NOT_REGISTERED_ID:
	    		// When args has no "action", buildNotRegisteredDialog falls back to
	    		// RegistrationActivity.
	    		dialog = buildNotRegisteredDialog(args.getString("title"), args.getString("message"), args.getString("action"));
	    		break;
		    case DIALOG_ERROR_ID:
		    case DIALOG_REPLY_ID:
		    	dialog = alertDialog.buildAlertDialog(args);
	            break;
	        case DIALOG_FEATURED_MESSAGE_ID:
	    		dialog = buildFeaturedMessageDialog(args.getString("title"), args.getString("message"), args.getString("message2"), args.getString("action"));
	    		break;
	        case DIALOG_PROMOTERS_ID:
	        	dialog = buildPromotersDialog(args);
	        	break;
	        case DIALOG_RATE_ID:
	        	dialog = buildRateDialog(args);
	        	break;
	        case DIALOG_FEATURED_TIPS_ID:
	    		dialog = buildFeaturedTipsDialog(args.getString("title"), args.getString("message"));
	        	break;
	        default:
	            dialog = null;
	    }
	    return dialog;
	}

	/**
	 * The featured-message and tips dialogs have no case here, so repeat shows keep the text they
	 * were built with. The others are refreshed from args or from CurrentInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		switch(id)
	    {
	    	case DIALOG_NOT_REGISTERED_ID:
	    		AlertDialogHelper.updateAlertDialog(dialog, args);
	    		break;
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
	 * With an action, OK runs it through tryStartActivity and Cancel does nothing; without one
	 * there is only OK. A null or empty second message hides that text and its separator.
	 */
	private Dialog buildFeaturedMessageDialog(String title, String messages, String messages2, String action) {

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
	    
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    View featuredLayout = inflater.inflate(R.layout.dialog_featured_message, (ViewGroup)findViewById(R.id.featuredMessageRoot));

	    TextView featuredMessage = (TextView)featuredLayout.findViewById(R.id.featuredMessage); 
	    TextView featuredMessage2 = (TextView)featuredLayout.findViewById(R.id.featuredMessage2); 
	    View sep = featuredLayout.findViewById(R.id.featuredSeparator); 
	    
	    final String activity = action;
	    
	    featuredMessage.setText(messages);
	    featuredMessage2.setText(messages2);
		if (messages2 == null || "".equals(messages2))
		{
			sep.setVisibility(View.GONE);
			featuredMessage2.setVisibility(View.GONE);
		}
	    
	    builder.setView(featuredLayout);
	    
	    AlertDialog alert = builder.create();
	    
	    if (action != null && !"".equals(action))
	    {
		    alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	tryStartActivity(activity);
		        }
		    }); 
		    alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    }); 
	    }
	    else
	    	alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    });
	    
	    return alert;
	}
	
	/**
	 * The checkbox starts at the current tips setting. OK writes the setting back and saves the
	 * profile only when the box changed, and resets the tips when it was switched on.
	 */
	private Dialog buildFeaturedTipsDialog(String title, String messages) {

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
	    
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    View featuredLayout = inflater.inflate(R.layout.dialog_tips, (ViewGroup)findViewById(R.id.featuredTipRoot));
	    
	    final InLoopApplication app = (InLoopApplication)getApplication();
	    final TextView featuredMessage = (TextView)featuredLayout.findViewById(R.id.featuredTip); 
	    final CheckBox checkBox = (CheckBox)featuredLayout.findViewById(R.id.checkTips);

	    checkBox.setChecked(app.isShowingTips());
	    featuredMessage.setText(messages);
	    
	    builder.setView(featuredLayout);
	    
	    AlertDialog alert = builder.create();
	    
	    alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	if (app.isShowingTips() != checkBox.isChecked())
	        	{
	        		app.getSettings().ShowTips = checkBox.isChecked();
	        		
	        		if (checkBox.isChecked() && !app.isShowingTips())
	        		{
	        			app.resetTips();
	        		}

	        		app.saveProfile();
	        	}
	        }
	    }); 
	    
	    return alert;
	}
	
	/**
	 * Relies on buildPromotersDialog having run first to set promoterList and promotersListener.
	 * It rebuilds the adapter from the current event's guest lists, so a reused dialog lists the
	 * event now in CurrentInfo.
	 */
	private void updatePromotersDialog(Dialog dialog, Bundle args) {
		GuestListAdapter guestListAdapter = new GuestListAdapter(this, currentInfo.getEvent().GuestLists);
		guestListAdapter.setOnClickListener(promotersListener);
		promoterList.setAdapter(guestListAdapter);
	}
	
	/**
	 * Mirrors buildRateDialog for a reused dialog. It picks rate or hype wording by expiry and
	 * shows the guest's earlier rank and comment, or clears them when the guest is not attending,
	 * so values from a previous event don't stay.
	 */
	private void updateRateDialog(Dialog dialog, Bundle args)
	{
		 View rateEvent = dialog.findViewById(R.id.rateEvent); 
		 RatingBar rating = (RatingBar)rateEvent.findViewById(R.id.ratingBar);
		 EditText rateComment = (EditText)rateEvent.findViewById(R.id.rateComment);
		 TextView rateLabel = (TextView)rateEvent.findViewById(R.id.rateMessage); 

		 Event event = currentInfo.getEvent();
		    
		 
		if (event.isExpired())
		{
       		dialog.setTitle(R.string.label_rate_event);
       		rateLabel.setText(getResources().getString(R.string.label_rate_message));
       		rateComment.setHint(getResources().getString(R.string.label_rate_comment));
		}
		else
		{
			dialog.setTitle(R.string.label_hype_event);
       		rateLabel.setText(getResources().getString(R.string.label_hype_message));
       		rateComment.setHint(getResources().getString(R.string.label_hype_comment));
		}

	    if (event.isGuestAttending())
	    {
	    	rating.setRating(event.GuestRank);
	       	rateComment.setText(event.getGuestComment());
	    }
	    else
	    {
	    	rating.setRating(0);
	       	rateComment.setText("");
	    }
	}

	/**
	 * Choosing a guest list registers the current event with it and closes the dialog; the second
	 * button opens GuestListActivity instead.
	 */
	private Dialog buildPromotersDialog(Bundle args) {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.label_guestlists);
	    
	    Event event = currentInfo.getEvent();
	    
    	promoterList = new ListView(this);
	    promoterList.setDivider(new ColorDrawable(0xFFFFFF));
	    promoterList.setDividerHeight((int)ImageUtils.getPixels(getResources(), 0.5f));
	    promoterList.setFooterDividersEnabled(true);	    
	    
    	GuestListAdapter guestListAdapter = new GuestListAdapter(this, event.GuestLists);
	    promoterList.setAdapter(guestListAdapter);

	    builder.setView(promoterList);
	    
	    final AlertDialog alert = builder.create();
	    
	    guestListAdapter.setOnClickListener(promotersListener = new OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
    	  	    // Reads the event from CurrentInfo at click time rather than capturing it,
    	  	    // matching what updatePromotersDialog lists.
    	  	    Event event = currentInfo.getEvent();
    	  	    
    	  	    registerForEvent(event, event.Promoter, ((GuestListAdapter.ViewHolder)v.getTag()).GuestList);
    	  	    
    	  	    alert.dismiss();
            }
         });
	    
	    alert.setButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    });
	    
	    alert.setButton2(getResources().getString(R.string.button_details), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	startGuestListActivity();
	        }
	    });
	    
	    return alert;
	}
	
	/**
	 * OK submits the rating and comment for whatever event CurrentInfo holds at the time of the
	 * click. Connection errors are logged as warnings, and nothing is shown to the user.
	 */
	private Dialog buildRateDialog(Bundle args)
	{		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    View rateEvent = inflater.inflate(R.layout.dialog_rate, (ViewGroup)findViewById(R.id.rateEvent));
	    
	    final RatingBar rating = (RatingBar)rateEvent.findViewById(R.id.ratingBar);
	    final EditText rateComment = (EditText)rateEvent.findViewById(R.id.rateComment);
	    TextView rateLabel = (TextView)rateEvent.findViewById(R.id.rateMessage);
	    
	    builder.setView(rateEvent);

	    final InLoopApplication app = (InLoopApplication)getApplication();
	    
	    final Event event = currentInfo.getEvent();
	    
		if (event.isExpired())
		{
	       	builder.setTitle(R.string.label_rate_event);
	       	rateLabel.setText(getResources().getString(R.string.label_rate_message));
	       	rateComment.setHint(getResources().getString(R.string.label_rate_comment));
		}
		else
		{
			builder.setTitle(R.string.label_hype_event);
	       	rateLabel.setText(getResources().getString(R.string.label_hype_message));
	       	rateComment.setHint(getResources().getString(R.string.label_hype_comment));
		}

	    if (event.isGuestAttending())
	    {
	    	rating.setRating(event.GuestRank);
	       	rateComment.setText(event.getGuestComment());
		}
	    
	    AlertDialog alert = builder.create();
	    
	    alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	    		try
	        	{
	    			app.getRegistration().rankEvent(currentInfo.getEvent(), rating.getRating(), rateComment.getText().toString());
	        	}
	    		catch (ConnectionException ex)
	        	{
	    			Log.w(tag, "Error submitting rating", ex);
	        	}
	        }
	    }); 
	    alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    }); 
	    
	    return alert;
	}

	private Dialog buildNotRegisteredDialog(String title, String messages, String action)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
	    builder.setMessage(messages);
	    // RegistrationActivity is one of the exact names tryStartActivity recognizes.
	    final String activity = action == null ? "RegistrationActivity" : action;
	    AlertDialog alert = builder.create();
	    alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	tryStartActivity(activity);
	        }
	    });

	    alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    }); 
	    
	    return alert;

	}
	
    private boolean tryStartActivity(String action)
    {
    	boolean result = true;
    	if (action.equals("ProfileActivity"))
        	startProfileActivity();
    	else if (action.equals("RegistrationActivity"))
    	{
    		startRegistrationActivity();
    	}
    	else if (action.startsWith("events://"))
    	{
    		startSearchActivity(action);
    	}
    	else if (action.startsWith("market://"))
    	{
    		startGooglePlay(action);
    	}
    	else if (action.startsWith("http://") || action.startsWith("https://"))
    	{
    		startBrowserActivity(action);
    	}
    	else
        {
    		Log.w(tag, "Invalid action while trying to start activity: " + action);
        	result = false;
        }
    	return result;
    }
	

	/**
	 * Filters out callbacks for dates the user has moved away from. Only a listing dated the
	 * current page's date passes, or any listing when that date is null.
	 */
	private boolean isLoadingEvents(EventListing listing)
	{
		Date currentDate = pagerAdapter.getCurrentHolder().getCurrentDate();
		return currentDate == null || currentDate.equals(listing.getEventDate());
	}

	/**
	 * The listing is stored in CurrentInfo before posting, because loadHandler reads it back from
	 * there.
	 */
	public void onEventsLoaded(EventListing listing)
	{
		if (isLoadingEvents(listing))
		{
			Log.d(tag, "onEventsLoaded called: " + listing.getEventCount() + " events");
			
			currentInfo.setCurrentListing(listing);
		 
			Message myMessage = Message.obtain();
			Bundle resBundle = new Bundle();
			
			resBundle.putInt("status", EventListAdapter.STATUS_EVENTS_LOADED);
			
			myMessage.setData(resBundle);
			loadHandler.sendMessage(myMessage);
			
		}   

 	}

	/**
	 * Takes the same path as onEventsLoaded but with the error status, so loadHandler still
	 * replaces the placeholder and then shows a toast.
	 */
	public void onEventsLoadError(EventListing listing, Throwable ex)
	{
		if (isLoadingEvents(listing))
		{

			Log.d(tag, "onEventsLoadError called: " + ex.getMessage());

			currentInfo.setCurrentListing(listing);
	 
			Message myMessage = Message.obtain();
			Bundle resBundle = new Bundle();
			
			resBundle.putInt("status", EventListAdapter.STATUS_EVENTS_ERROR);
			resBundle.putString("message", ex.getMessage());
			
			myMessage.setData(resBundle);
			loadHandler.sendMessage(myMessage);
			
		}
	}

	/**
	 * Status 0 shows the next banner from the stored list, and status 1 shows the banner at the
	 * posted index. Both use the built-in image when that banner or its image is missing.
	 */
	private Handler bannerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			int statusCode = data.getInt("status", 0);
			
	        switch(statusCode)
	        {
				case 0:
					Log.d(tag, "Setting next banner"); 
					
		        	try
		        	{
			        	if (banners != null)
						{
			        		setBanner(banners.getNextBanner(), true);
						}
		        	}
		        	catch (Exception ex)
					{
		    			Log.e(tag, "Error setting next banner", ex);
					}
			        break;
	        	case 1:
					Log.d(tag, "Setting banner image");
					
					int index = data.getInt("index");

		        	try
		        	{
			        	if (banners != null)
						{
							Banner banner = banners.getBanner(index);
							setBanner(banner, true);
						}
		        	}
		        	catch (Exception ex)
					{
		    			Log.e(tag, "Error displaying banner", ex);
					}
	    			break;
			}
		}
	};
	
	
	/**
	 * The list is stored before posting, so the handler sees the new list when it runs.
	 */
	public void onBannersLoaded(BannerList banners)
	{
		this.banners = banners;
		
		Message myMessage = Message.obtain();
		Bundle resBundle = new Bundle();
		
		resBundle.putInt("status", 0);
		
		myMessage.setData(resBundle);
		bannerHandler.sendMessage(myMessage);
	}

	/**
	 * A null banner posts nothing.
	 */
	public void onImagesLoaded(BannerList banners, Banner banner, int index)
	{
		if (banner != null)
		{
			Message myMessage = Message.obtain();
			Bundle resBundle = new Bundle();
			
			resBundle.putInt("status", 1);
			resBundle.putInt("index", index);
			
			myMessage.setData(resBundle);
			bannerHandler.sendMessage(myMessage);
		}
	}

	public void onBannersLoadError(BannerList banners, Throwable ex)
	{
		//do nothing
	}


	private void setEventListAdapter(InLoopActivity.ViewHolder holder, EventListing listing)
	{
		setEventListAdapter(holder, listing, false);
	}
		
	/**
	 * A null listing means loading: the adapter is built empty with Loading true, which
	 * displayEventListing uses as a placeholder while the calendar fetches. An empty listing shows
	 * as an empty list, not a loading one. The listing is also written to CurrentInfo.
	 */
	private void setEventListAdapter(InLoopActivity.ViewHolder holder, EventListing listing, boolean skipThumbnails)
	{
		holder.eventListing = listing;
		
		currentInfo.setCurrentListing(listing);

		if (listing != null && !listing.isEmpty())
		{
			holder.eventAdapter = new EventListAdapter(this, listing.Events);
		}
		else
			holder.eventAdapter = new EventListAdapter(this);
		
	    holder.eventAdapter.setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
            	// Tapping a non-empty event remembers it in CurrentInfo and opens VenueActivity;
            	// empty rows do nothing.
            	final Event cell = ((EventListAdapter.ViewHolder)v.getTag()).Event;
        		
        		if (cell != null && !cell.isEmpty())
        		{
        			Log.d(tag, "Event clicked: " + cell.toString());

        			currentInfo.setEvent(cell);

        			startVenueActivity();
        		}
            }
         });
	    
	    holder.eventAdapter.ContextMenu = true;
	    holder.eventAdapter.Loading = listing != null ? false : true; 
		holder.eventAdapter.AsyncImageLoad = skipThumbnails; 
		holder.eventAdapter.notifyDataSetChanged();
		
		holder.eventView.setAdapter(holder.eventAdapter);
	}


	/**
	 * Passing NOT_SELECTED leaves the new grid with no selected cell.
	 */
	private boolean setCalendarGridAdapterToDate(ViewHolder holder, int month, int year)
	{
		return setCalendarGridAdapterToDate(holder, month, year, CalendarGridAdapter.NOT_SELECTED);
	}
	
	/**
	 * Returns true only when it built the page's grid adapter. An existing adapter is kept, so
	 * each page keeps the month of its first render, while the month label is updated on every
	 * call. For example, month 1 sets Calendar month 0, day 1.
	 */
	private boolean setCalendarGridAdapterToDate(ViewHolder holder, int month, int year, int cellIndex)
	{
		final GridView calendarView = holder.calendarView;
		final Button currentMonth = holder.currentMonth;
		
		_calendar.set(year, month-1, 1); //the first day exists in every month, so the month does not roll over
		currentMonth.setText(DateFormat.format(dateTemplate, _calendar.getTime()));
		
		boolean result = false;
		
		if (holder.adapter == null)
		{
			result = true;

			holder.adapter = new CalendarGridAdapter(getApplicationContext(), month, year);
			
			final CalendarGridAdapter adapter = holder.adapter;
			final TextView popupView = holder.calendarPopup;

			final Date today = adapter.getToday();
			// TODAY selects today's date; any other value, NOT_SELECTED included, is passed on as
			// a cell index.
			if (cellIndex == CalendarGridAdapter.TODAY)
				adapter.setCurrentDate(today);
			else
				adapter.setCurrentCell(cellIndex);

			holder.adapter.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
		    		CalendarGridAdapter.GridCell gridCell = (CalendarGridAdapter.GridCell)v.getTag();
			
		    		Log.d(tag, "Date clicked: " + gridCell.Date.toString());
		    		
		    		final CalendarGridAdapter.GridCell currentCell = adapter.getCurrentCell();
		    			
		    		// The previous cell's background is restored first, using the today style when
		    		// it is today, before the tapped cell is marked.
		    		if (currentCell != null)
		    		{
		            	// The cell index is used as the child position. A null child, one not laid
		            	// out, is skipped.
		            	View oldView = calendarView.getChildAt(currentCell.Index);
		    			
		    			if (oldView != null)
		    			{
		    				oldView = oldView.findViewById(R.id.calendar_day_gridcell); 

		    				if (currentCell.Date.equals(adapter.getToday()))
								oldView.setBackgroundDrawable(adapter.getBackgroundToday());
		    				else
		    					oldView.setBackgroundDrawable(currentCell.Background);
		    			}
		    		}
		    		
		    		adapter.setCurrentCell(gridCell);

		    		v.setBackgroundDrawable(adapter.getBackgroundOn());
		    
		    		startPopupDisplay(v, popupView, gridCell.getDescription());
		    		
		    		// Events load for the tapped date into whichever page is current at the time
		    		// of the tap.
		    		displayEventListing(pagerAdapter.getCurrentHolder(), gridCell.Date, false);
				}
			});
			
			holder.adapter.notifyDataSetChanged();
			calendarView.setAdapter(holder.adapter);
			
			// Six-week months need the extra row. A six-week month grows the grid once by the
			// converted 28, and a later month of five weeks or fewer on the same holder takes it
			// back.
			if (holder.adapter.getWeekCount() >= 6)
			{
				if (!holder.calendarHeightAdjusted)
				{
					ViewGroup.LayoutParams layoutParams = calendarView.getLayoutParams(); 
					layoutParams.height += ImageUtils.getPixels(getResources(), CALENDAR_HEIGHT_ADJUSTMENT);
					holder.calendarHeightAdjusted = true;
				}
			}
			else if (holder.calendarHeightAdjusted)
			{
				ViewGroup.LayoutParams layoutParams = calendarView.getLayoutParams(); 
				layoutParams.height -= ImageUtils.getPixels(getResources(), CALENDAR_HEIGHT_ADJUSTMENT);
				holder.calendarHeightAdjusted = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Places the popup above and to the left of the tapped cell. x is the cell's screen x minus
	 * offsetX, and y its screen y minus offsetY (8 + 110 = 118). The size is 84 by 42 (4.5 +
	 * 37.5), all converted by ImageUtils.getPixels. For example, if getPixels doubled its input, a
	 * cell at x 40 gives 40 − 56 = −16, which is then set to the margin, 4.
	 */
	private void startPopupDisplay(View v, TextView popup, String dateStr)
	{
		Resources r = getResources();
		float offsetX = 28f;
		float offsetY = 8f + 110f;
		float sizeX = 84f;
		float sizeY = 4.5f + 37.5f;
		float margin = 2f;
		float marginX = 16f;
		
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		
		int x = location[0] - (int)ImageUtils.getPixels(r, offsetX);
		int y = location[1] - (int)ImageUtils.getPixels(r, offsetY);
		int width = (int)ImageUtils.getPixels(r, sizeX);
		int height = (int)ImageUtils.getPixels(r, sizeY);
		
		if (x < 0)
			x = (int)ImageUtils.getPixels(r, margin);
		
		Display display = getWindowManager().getDefaultDisplay();
		int maxWidth = display.getWidth();
		
		// When the popup would reach the display's right edge, it moves left by marginX.
		if (x + width >= maxWidth)
		{
			x -= (int)ImageUtils.getPixels(r, marginX);
		}
		
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(width, height, x, y);
		popup.setLayoutParams(layoutParams);
		popup.setText(dateStr);
		popup.setVisibility(View.VISIBLE);
		
		// The earlier hider is flagged rather than removed from the handler, then a new one is
		// scheduled, so only the latest tap's hide takes effect.
		if (currentHider != null)
			currentHider.CancelHide = true;
		
		currentHider = new CalendarPopupHider(popup);
		popupHandler.postDelayed(currentHider, 750);
	}
	
    /**
     * Only views from the current page's holder match; clicks that match none of them fall through
     * every branch.
     */
    @Override
    public void onClick(View v)
    {
    	ViewHolder holder = pagerAdapter.getCurrentHolder();

        if (v == holder.prevMonth)
        {
        	pagerAdapter.moveWest();
        }
        else if (v == holder.nextMonth)
        {
        	pagerAdapter.moveEast();
        }
        else if (v == holder.currentMonth)
        {
        	onCurrentMonth();
        }
        else if (v == holder.addBanner)
        {
        	onBannerClick();
        }
    }
	
	/**
	 * First shows the loading placeholder, then asks the calendar for the date; the second
	 * argument is true unless a refresh was requested. A listing returned at once replaces the
	 * placeholder and cycles the banner. A null return leaves the placeholder until onEventsLoaded
	 * or onEventsLoadError posts. Errors are logged and shown as a toast.
	 */
	private void displayEventListing(ViewHolder holder, Date date, boolean refresh)
	{
    	try
    	{
    		setEventListAdapter(holder, null);
    		
    	    InLoopApplication app = (InLoopApplication)getApplication();

    	    EventCalendar calendar = app.getCalendar();
    	    
    		EventListing eventListing = calendar.getEvents(date, refresh ? false : true);
    		if (eventListing != null)
    		{
    			cycleBanner();
    			setEventListAdapter(holder, eventListing);
    		}
    	}
    	catch (Exception e)
    	{
			Log.e(tag, "Error displaying events", e);
			Toast.makeText(InLoopActivity.this, "Error displaying events", Toast.LENGTH_SHORT).show();
    	}
	}

	@Override
	public void onDestroy()
	{
		Log.d(tag, "Destroying View ...");
		super.onDestroy();
	}
	
    private void startGooglePlay(String uri)
    {
    	try
    	{
       	    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    	    startActivity(i);
    	}
    	catch (ActivityNotFoundException ex)
    	{
    		uri = uri.replace("market://details?id=", "");
       	    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + uri));
    	    startActivity(i);
    	}
    }
    
    private void startBrowserActivity(String uri)
    {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      startActivity(i);
    }
        
    /**
     * Only closes the progress dialog; the addGuest call already made stays in effect, and
     * replyHandler skips the dismiss because pd is now null.
     */
    private void cancelRegistration()
	{
      	pd.dismiss();
      	pd = null;
	}

    @Override
    public void onBackPressed()
    {
    	// While registration progress is showing, back closes it instead of leaving the activity.
    	if (pd != null)
    		cancelRegistration();
    	else
    		super.onBackPressed();
    }

    private void startHistoryActivity()
    {
    	Intent i = new Intent(this, HistoryActivity.class);
        i.setAction("REFRESH");
        
        startActivity(i);
    }

    private void startVenueActivity()
    {
    	Intent i = new Intent(this, VenueActivity.class);
    	i.putExtra("LISTING_TYPE", "CALENDAR");
        
        startActivity(i);
    }
    
    private void startProfileActivity()
    {
    	Intent i = new Intent(this, ProfileActivity.class);
        startActivity(i);
    }

    private void startRegistrationActivity()
    {
    	Intent i = new Intent(this, RegistrationActivity.class);

        InLoopApplication app = (InLoopApplication)getApplication();
        // Passes the profile's guest as a new Guest built from it, wrapped in a GuestParcel.
        i.putExtra("GUEST", new GuestParcel(new Guest(app.getProfile().Guest)));

        startActivity(i);
    }

    private void startGuestListActivity()
    {
    	Intent i = new Intent(this, GuestListActivity.class);
    	
        InLoopApplication app = (InLoopApplication)getApplication();

        i.putExtra("GUEST", new GuestParcel(new Guest(app.getProfile().Guest)));

        startActivity(i);
    }

    private void startSplashActivity()
    {
    	Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SESSION", true);
        
        startActivity(intent);
    }

    private void startSearchActivity(String uri)
    {
    	Intent i = new Intent(this, SearchActivity.class);
    	
    	i.setAction(Intent.ACTION_VIEW);
    	i.setData(Uri.parse(uri));
    	
        startActivity(i);
    }
    
    /**
     * Resets the shared month and year to today and jumps to the center page, the page onResume
     * first showed. If that page is already current, finishUpdate sees no page change and nothing
     * is rendered again.
     */
    private void onCurrentMonth()
    {
    	Calendar cal = DateUtils.today();
    	 
    	year = cal.get(Calendar.YEAR);
    	month = cal.get(Calendar.MONTH) + 1;
    	 
    	pager.setCurrentItem(pagerAdapter.getCount() / 2);
	}

    
	/**
	 * Looks up the current event in the returned listing with indexOf. If found, it copies the
	 * attendance state and posts status 0 with a title and the server's text, which replyHandler
	 * shows. If not found, it posts status 0 with registered false and no message, so only the
	 * progress closes. With no current event nothing is posted.
	 */
	@Override
	public void onGuestAdded(EventListing eventListing, RSSResults response)
	{
		Event event = currentInfo.getEvent();
		
		if (event != null)
		{
			Log.d(tag, "onGuestAdded called: " + eventListing.getEventCount() + " events");
			Log.d(tag, "CurrentEvent: " + event);

			int index = eventListing.indexOf(event);
			if (index != -1)
			{
				event.setGuestAttending(eventListing.Events.get(index));
				
				Message myMessage = Message.obtain();
				Bundle resBundle = new Bundle();
				
				resBundle.putInt("status", 0);
				resBundle.putBoolean("registered", true);
				resBundle.putBoolean("listed", event.isGuestListed());
				resBundle.putBoolean("opened", event.isOpened());
				resBundle.putString("title", getResources().getString(R.string.label_registered));
				resBundle.putString("message", response.getData());
				
				myMessage.setData(resBundle);
				replyHandler.sendMessage(myMessage);
			}
			else
			{
				Message myMessage = Message.obtain();
				Bundle resBundle = new Bundle();
				
				resBundle.putInt("status", 0);
				resBundle.putBoolean("registered", false);
				resBundle.putBoolean("listed", false);
				resBundle.putBoolean("opened", event.isOpened());
				
				myMessage.setData(resBundle);
				replyHandler.sendMessage(myMessage);
			}
		}
	}

	/**
	 * Builds status 2 for replyHandler. A ResponseException gets an authentication or server title
	 * with its messages; any other error gets a connection title with the exception's message.
	 */
	@Override
	public void onGuestAddError(Throwable ex)
	{
		Event event = currentInfo.getEvent();

		if (event != null)
		{
			Log.d(tag, "onGuestAddError called: " + ex.getMessage());
			
			Message myMessage = Message.obtain();
			Bundle resBundle = new Bundle();
			
			resBundle.putInt("status", 2);
			resBundle.putBoolean("opened", event.isOpened());
			
			if (ex instanceof ResponseException)
			{
				ResponseException response = (ResponseException)ex;
				
				if (response.getResults().isErrorAuthentication())
					resBundle.putString("title", "Authentication failure");
				else
					resBundle.putString("title", "Server error");
				
				resBundle.putString("message", response.getMessage());
				resBundle.putString("message1", response.getMessage1());
				resBundle.putString("message2", response.getMessage2());
			}
			else
			{
				resBundle.putString("title", "Connection error");
				resBundle.putString("message", ex.getMessage());
			}

			myMessage.setData(resBundle);
			replyHandler.sendMessage(myMessage);
		}
	}
	
	/**
	 * Closes the registration progress first whatever the status. Status 0 then shows a reply
	 * dialog only when a message is present, and status 2 shows the error dialog.
	 */
	private Handler replyHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (pd != null)
			{
				pd.dismiss();
				pd = null;
			}
			
			Bundle bundle = msg.getData();
			
			int statusCode = bundle.getInt("status", 0);
	        switch(statusCode)
	        {
				case 0:
					boolean registered = bundle.getBoolean("registered");
					boolean guestListed = bundle.getBoolean("listed");
					
					String title = bundle.getString("title");
					String message = bundle.getString("message");

					Log.d(tag, "Reply recieved: " + (registered ? "registered, " : "not registered, ") + (guestListed ? "listed" : "not listed"));

					if (message != null && !"".equals(message))
					{
						alertDialog.showDialog(DIALOG_REPLY_ID, title, message);
					}
					
					return;
		        case 2:
		        	title = bundle.getString("title");
		        	message = bundle.getString("message");
					
		        	Log.w(tag, title + ": " + message);
		        	
					alertDialog.showDialog(DIALOG_ERROR_ID, title, message);
		            break;
			}
			
		}
	};

}
