/*
 * Shows a splash screen while a background thread warms up app data, then opens the main activity.
 * onResume reads launch options from intent extras and, on a new session, starts a thread. The
 * thread loads the RSS config, preloads registration history, prunes the local event cache, loads
 * banners and, on Wi-Fi, starts a calendar preload. It then sleeps so that about three seconds
 * pass in total and posts a message to splashHandler. The handler runs on the thread that created
 * the activity, and it finishes the splash and starts InLoopActivity unless NO_LAUNCH was set.
 */
package com.jalrenor.inloop;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.jalrenor.android.LocalCache;
import com.jalrenor.android.NetworkUtils;
import com.jalrenor.datamodel.BannerList;
import com.jalrenor.datamodel.ConnectionException;
import com.jalrenor.datamodel.Settings;
import com.jalrenor.inloop.calendar.BannerPlayer;
import com.jalrenor.inloop.calendar.EventRegistration;
import com.jalrenor.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class SplashActivity extends BaseActivity {
	static private final String tag = SplashActivity.class.getSimpleName();
	/**
	 * Minimum time in milliseconds from the start of background work to the handler message.
	 */
	private static final long INTERVAL_SPLASH = 3000;
	private boolean isNewSession = true;
	private boolean noBanners = false;
	private boolean noLaunch = false;
	
	private Handler splashHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			// Runs only after the background thread has finished its work and its wait.
			InLoopApplication inloopapp = ((InLoopApplication) getApplication());
			inloopapp.onLocationUpdated();
			finish();
			if (!noLaunch) {
				startInloopActivity();
			}
		}
		
	};
    /** Called when the activity is first created. */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
    }

	private void startInloopActivity() {
		Intent intent = new Intent(this, InLoopActivity.class);
		// CLEAR_TOP removes any activities above an existing InLoopActivity in the task instead of
		// stacking a new one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    @Override
	protected void onResume() {
		super.onResume();
		final InLoopApplication app = ((InLoopApplication) getApplication());
        // Each extra falls back to the field's current value. Because isNewSession is set false
        // below, a later onResume whose intent lacks SESSION does not start a second thread, but
        // an intent carrying SESSION=true starts one on every resume.
        noLaunch=getIntent().getBooleanExtra("NO_LAUNCH", noLaunch);
        noBanners=getIntent().getBooleanExtra("NO_BANNERS", noBanners);
        isNewSession=getIntent().getBooleanExtra("SESSION", isNewSession);
		if (isNewSession) {
			isNewSession = false; // override no matter what.  This resets WHENEVER a new session runs.
	        app.updateMyLocation();
			final SplashActivity activity = this;
			Thread splashThread = new Thread() {
		    	@Override
		       	public void run()
				{
		            try {
						app.loadRSSConfig(true);
					} catch (ConnectionException cex) {
			    		Log.e(tag, "Failed to download RSS config.", cex);
					}
			    	Date now = new Date();
			    	EventRegistration eventReg = null;
			        try {
			        	eventReg = app.getRegistration();
			        	if (eventReg.isRegistered()) {
			        		// When loadEventHistory(true) returns false, the history is requested
			        		// again asynchronously.
			        		if (!eventReg.loadEventHistory(true)) {
			        			eventReg.loadEventHistoryAsync();
			        		}
			        	}
		        	} catch (Exception ex) {
		        		Log.e(tag, "Error preloading event history", ex);
		        	}
		        	Settings settings = app.getSettings();
		        	if (settings.AutoClearCache) {
			        	Calendar oldestDate = DateUtils.today();
			        	// The cutoff is today minus DaysToKeep; for example, DaysToKeep 7 gives a
			        	// date seven days before today.
			        	oldestDate.add(Calendar.DATE, -settings.DaysToKeep);
			        	if (eventReg != null && eventReg.isRegistered()) {
			        		// Registered users also pass their history image files to the cache
			        		// cleanup.
			        		LocalCache.clearEventCache(activity, oldestDate.getTime(), eventReg.getHistoryImageFiles());
			        	} else {
			        		LocalCache.clearEventCache(activity, oldestDate.getTime());
			        	}
		        	}
		        	if (!noBanners) {
			    		try {
			    			BannerPlayer banner = app.getBanners();
			    			// This is a cache-only read. A cache miss triggers an async network
			    			// load, and a cached list older than the RSS banner timestamp is
			    			// reloaded in the background.
			    			if (banner.loadBannerList(true)) {
			    				// Check if newer version is available from RSS...
			    				BannerList bannerconfig = banner.getBannerList();
			    				Date rssDate = app.getRSSConfig().getBannersUpdated();
			    				if (bannerconfig.isUpdatedBefore(rssDate)) {
			    					banner.loadBannerListAsync();
			    				}
			    			} else {
			    				banner.loadBannerListAsync();
			    			}
		            	} catch (Exception ex) {
		            		Log.e(tag, "Error preloading banners", ex);
		            	}
		        	}
		            if (settings.PreloadEvents && NetworkUtils.isWifiConnection(activity)) {
		                // The suggestion maps are emptied before the preload starts.
		                SearchSuggestionsProvider.clearSearchData();
		                // Preload events calendar...
		                Calendar dayCal = DateUtils.today();
		                // The preload starts tomorrow and covers DaysToLoad days.
		                dayCal.add(Calendar.DATE, 1);
		                app.getCalendar().preloadCalendarAsync(dayCal.getTime(), settings.DaysToLoad);
		            }
					Date finished = new Date();
					final long ms = finished.getTime() - now.getTime();
					// The elapsed work time is subtracted. For example, 1200 ms of work leaves an
					// 1800 ms sleep, and work of 3000 ms or more skips the sleep.
					final long duration = INTERVAL_SPLASH - ms;
					if ( duration > 0 ) {
						try 
						{
							sleep (duration);
						}
						catch (InterruptedException e)
						{
							Log.e(tag, "Error during Thread.sleep(" + duration + ")", e);
						}
					}
		        	// The "status" value is never read by splashHandler; only the arrival of the
		        	// message matters.
		        	Message myMessage = Message.obtain();
		        	Bundle b = new Bundle();
		        	b.putInt("status", 0);
		        	myMessage.setData(b);
		        	splashHandler.sendMessage(myMessage);
		       	}
			};
			splashThread.start();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(tag, "Splash activity in landscape mode");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(tag, "Splash activity in portrait mode");
		}
	}
    
}
