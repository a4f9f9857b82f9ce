/*
 * Acts as the process-wide hub that builds one RSS connection and the calendar, search, banner and
 * registration objects over it, then keeps their region, genre and sort settings in line with the
 * user's profile. At startup it sets up those objects, then the cache, then restores the profile
 * and three listing states from private shared preferences. Region and genre names are turned into
 * IDs through an RSS config that is first parsed from a bundled asset and then swapped, on a
 * background thread, for one fetched from the server. The profile object lives inside the
 * registration object, so every profile read or write goes through it. Tips, featured messages and
 * the location picker read the same config and preferences.
 */
package com.jalrenor.inloop;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import com.jalrenor.android.ImageDownloader;
import com.jalrenor.android.LocalCache;
import com.jalrenor.android.LocationFinder;
import com.jalrenor.datamodel.ConnectionException;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.IConnection;
import com.jalrenor.datamodel.Profile;
import com.jalrenor.datamodel.RSSConfig;
import com.jalrenor.datamodel.RSSConfigItem;
import com.jalrenor.datamodel.Region;
import com.jalrenor.datamodel.Settings;
import com.jalrenor.datamodel.parsers.RSSConfigParser;
import com.jalrenor.inloop.calendar.BannerPlayer;
import com.jalrenor.inloop.calendar.CurrentInfo;
import com.jalrenor.inloop.calendar.EventCalendar;
import com.jalrenor.inloop.calendar.EventRegistration;
import com.jalrenor.inloop.calendar.EventSearch;
import com.jalrenor.inloop.rss.ProfileParcel;
import com.jalrenor.inloop.rss.RSSConnection;
import com.jalrenor.utils.DateUtils;
import com.jalrenor.utils.Version;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class InLoopApplication extends Application implements LocationFinder.LocationUpdateListener {

	/**
	 * Name of the private shared-preferences file that holds the profile, listing states, tip
	 * index and last featured message.
	 */
	public static final String KEY_PREFERENCES = "INLOOP";
	public static final String KEY_PROFILE = "PROFILE";
	public static final String KEY_NO_LAUNCH = "NO_LAUNCH";
	public static final String KEY_NO_BANNERS = "NO_BANNERS";
	public static final String KEY_LISTING = "LISTING";
	public static final String KEY_LISTING_TYPE = "LISTING_TYPE";
	public static final String KEY_DATE = "DATE";
	public static final String KEY_YEAR = "YEAR";
	public static final String KEY_MONTH = "MONTH";
	public static final String KEY_GUEST = "GUEST";
	public static final String KEY_SESSION = "SESSION";
	public static final String KEY_TIP_INDEX = "TIP_INDEX";
	public static final String KEY_FEATURED_MESSAGE = "FEATURED_MESSAGE";
	
	public static final String ACTION_REFRESH = "REFRESH";
	public static final String TYPE_CALENDAR = "CALENDAR";
	public static final String TYPE_HISTORY = "HISTORY";
	public static final String TYPE_SEARCH = "SEARCH";
	
	public static final String USER_AGENT = "Android";

	/**
	 * Log tag shared by every message written from this class.
	 */
	private static final String tag = InLoopApplication.class.getSimpleName();

	/**
	 * These objects are built in initializeConnections and all share the one connection, so region
	 * and genre changes are pushed to each of them in turn.
	 */
	private RSSConnection connection;
	private EventCalendar calendar;
	private EventSearch search;
	private EventRegistration registration;
	private BannerPlayer banners;
	/**
	 * Saved listing positions for the calendar, history and search screens, written to and read
	 * from a single parcel in that order.
	 */
	private CurrentInfo current, currentHistory, currentSearch;
	private LocationFinder finder;
	/**
	 * Guarded by configLock, because a background download can replace it while UI code is reading
	 * it.
	 */
	private RSSConfig config;
	private Object configLock = new Object();

	/**
	 * The three listing states are made here so their getters never return null, even before
	 * loadProfile runs. The finder reports back through onLocationUpdated.
	 */
	public InLoopApplication() {
		current = new CurrentInfo();
		currentHistory = new CurrentInfo();
		currentSearch = new CurrentInfo();
		finder = new LocationFinder(this);
		finder.setLocationUpdateListener(this);
	}

	/**
	 * The order matters: initCache and loadProfile both read the profile held by the registration
	 * object, so initializeConnections must run first. initCache therefore uses the settings of
	 * the fresh profile made there, because the saved profile is only applied afterwards by
	 * loadProfile.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initialize connection and restore profile
		initializeConnections();
		loadVersionInfo();
		initCache();
		loadProfile();
		
		// Initialize search data
		SearchSuggestionsProvider.initSearchData(this);
	}

	/**
	 * Stops the shared image download thread pool when the process ends.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		ImageDownloader.shutdownExecutorService();
	}

	/**
	 * Only the in-memory image and RSS caches are dropped here; the on-disk cache is left alone.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w(tag, "Low memory");
		LocalCache.Images.clear();
		LocalCache.RSS.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initCache();
	}
	
	/**
	 * Points the cache directory at SD card or internal storage and turns RSS offline mode on or
	 * off, both taken from the current profile settings. It runs again on every configuration
	 * change.
	 */
	public void initCache() {
		LocalCache.initCacheDir(this, getSettings().CacheToSD);
		connection.setOfflineMode(getSettings().CacheRSS);
	}

	public String getSiteURL() {
		return this.getResources().getString(R.string.site_inloop);
	}

	public String getSiteLogin() {
		return this.getResources().getString(R.string.site_login);
	}

	public String getSitePassword() {
		return this.getResources().getString(R.string.site_password);
	}

	public Integer getSiteTimeoutMillis() {
		return this.getResources().getInteger(R.integer.site_timeout_millis);
	}

	public String getVersion() {
		return this.getResources().getString(R.string.app_version);
	}

	/**
	 * Computes a SHA digest of each signing certificate of the named package and logs it in
	 * Base64. Lookup and digest failures are only logged.
	 */
	public void logKey() {
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo("**YOURPACKAGENAME**", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				
				Log.i("PXR", android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(tag, "logKey", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(tag, "logKey", e);
		}
	}
	
	/**
	 * Returns 1 when the package info cannot be read.
	 */
	public int GetVersionCode() {
		int versionCode = 1;
		try {
			PackageInfo pinfo;
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (Exception ex) {
			Log.e(tag, "Error getting versionCode", ex);
		}
		return versionCode;
	}

	/**
	 * Uses the device model as the user agent, except that the emulator model "sdk" is reported as
	 * USER_AGENT.
	 */
	public String getUserAgent() {
		String userAgent = Build.MODEL;
		if ("sdk".equals(userAgent)) userAgent = USER_AGENT;
		return userAgent;
	}

	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}

	/**
	 * Banners and registration are given the same Profile instance, and registration's copy is
	 * what getProfile returns from then on.
	 */
	private void initializeConnections() {
		// Initialize connections
		connection = new RSSConnection(this, getSiteLogin(), getSitePassword());
		connection.SiteURL = getSiteURL();
		connection.HttpTimeoutMillis = getSiteTimeoutMillis();
		calendar = new EventCalendar(connection);
		calendar.AsyncLoading = true;
		search = new EventSearch(connection);
		search.AsyncLoading = true;
		Profile profile = new Profile();
		banners = new BannerPlayer(connection, profile);
		banners.AsyncLoading = true;
		registration = new EventRegistration(connection, profile);
		registration.AsyncLoading = true;
		
		// Set defaults prior to loading profile
		setProfileDefaults(profile);
	}

	public void stopLocationUpdates() {
		finder.stopUpdates();
	}

	public void updateMyLocation() {
		finder.queryMyLocation(false);
	}

	public List<RSSConfigItem> getMyRegions() throws ConnectionException {
		return finder.getMyRegions(getRSSConfig());
	}

	public String getMyLocation() throws ConnectionException {
		return finder.getMyLocation(getRSSConfig());
	}
	
	/**
	 * Finds the region named inside the parentheses of a "My Location (...)" label and returns its
	 * ID, or the default ID when the label is null, has no '(' or has nothing after it, or the
	 * region is unknown. Example: "My Location (Boston)" has '(' at index 12, so substring(13, 19)
	 * gives "Boston". "My Location ()" has length 14 and 12 + 2 >= 14, so it gets the default.
	 */
	private Integer getDefaultLocationID(RSSConfig config, String defLocation) {
		Integer locationId;
		
		if (defLocation == null) {
			locationId = Region.DefaultLocationID;
		} else {
			// Region name is given in parentheses, e.g. "My Location (Region)"
			int index = defLocation.indexOf('(');
			// The substring drops the last character, on the assumption that the label ends with
			// ')'.
			if (index == -1 || index + 2 >= defLocation.length()) {
				locationId = Region.DefaultLocationID;
			} else {
				String region = defLocation.substring(index + 1, defLocation.length() - 1);
				Region r = config.findRegion(region);
				if (r != null) {
					locationId = r.ID;
				} else {
					locationId = Region.DefaultLocationID;
				}
			}
		}
		
		return locationId;
	}
	
	/**
	 * Called by the LocationFinder when the device position changes, so that profiles that follow
	 * the current location are refreshed.
	 */
	public void onLocationUpdated() {
		try {
			setLocations(getProfile().Locations);
		} catch (ConnectionException e) {
			Log.w(tag, "Unable to update locations.", e);
		}
	}

	/**
	 * Turns location names into region IDs and pushes them to the calendar, search and banners,
	 * then stores the names in the profile and drops search suggestions. A null list means the
	 * regions come from the device position alone, and the default ID is used when that is
	 * unknown.
	 */
	public void setLocations(List<String> locations) throws ConnectionException {
		List<Integer> regions = new ArrayList<Integer>();
		
		// No user selected locations
		if (locations == null) {
			regions.clear();
			List<RSSConfigItem> myLocations = getMyRegions();
			if (myLocations == null || myLocations.size() == 0) {
				Log.w(tag, "Current location cannot be determined.  Setting default: New York");
				regions.add(Region.DefaultLocationID);
			} else {
				for (RSSConfigItem region : myLocations) {
					regions.add(Integer.valueOf(region.getID()));
				}
			}
			
			calendar.setRegions(regions);
			search.setRegions(regions);
			banners.setRegions(regions);
			getProfile().Locations = locations;
			SearchSuggestionsProvider.clearSearchData();
			return;
		}
		
		// Loop through user selected regions
		RSSConfig config = getRSSConfig();
		String myLocation = null;
		// Only the first "My Location" entry is kept. Later ones are removed from the caller's
		// list, and i is stepped back so the element that moves into slot i is still checked.
		// Example: ["My Location", "Boston", "My Location (X)"] loses its third entry.
		for (int i = 0; i < locations.size(); i++) {
			String loc = locations.get(i);
			if (loc.startsWith("My Location")) {
				if (myLocation == null) {
					myLocation = loc;
				} else {
					locations.remove(i);
					i--;
				}
			} else {
				RSSConfigItem region = config.findRegion(loc);
				if (region != null) {
					Integer id = region.getID();
					if (!regions.contains(id)) regions.add(id);
				}
			}
		}
		
		// If no regions were found, lookup my location
		if (regions.size() == 0 || myLocation != null) {
			Log.d(tag, "Setting current location.");
			
			// Try to get regions from current location
			List<RSSConfigItem> myRegions = getMyRegions();
			if (myRegions == null || myRegions.size() == 0) {
				if (myLocation != null) {
					Log.w(tag, "Current location cannot be determined. Setting " + myLocation);
				} else {
					Log.w(tag, "Current location cannot be determined. Setting default location (New York)");
				}
				
				// Use default region
				regions.add(getDefaultLocationID(config, myLocation));
			} else {
				// Add current locations unless already added
				for (RSSConfigItem region : myRegions) {
					if (!regions.contains(region.getID())) regions.add(Integer.valueOf(region.getID()));
				}
			}
		}
		
		// Set regions and save locations
		calendar.setRegions(regions);
		search.setRegions(regions);
		banners.setRegions(regions);
		getProfile().Locations = locations;
		SearchSuggestionsProvider.clearSearchData();
	}
	
	/**
	 * A null list selects every genre in the config marked Visible and saves null in the profile,
	 * so later loads keep selecting all of them. Otherwise each name is matched through findGenre,
	 * and names with no match are dropped without notice.
	 */
	public void setGenres(List<String> genreNames) throws ConnectionException {
		// No user selected genre
		if (genreNames == null) {
			List<Integer> genres = new ArrayList<Integer>();
			RSSConfig config = getRSSConfig();
			for (RSSConfigItem genre : config.getGenres()) {
				if (genre.Visible) genres.add(Integer.valueOf(genre.getID()));
			}
			
			calendar.setGenres(genres);
			search.setGenres(genres);
			banners.setGenres(genres);
			getProfile().Genres = null;
			SearchSuggestionsProvider.clearSearchData();
			return;
		}
			
		RSSConfig config = getRSSConfig();
		List<Integer> genres = new ArrayList<Integer>();
		for (String genreName : genreNames) {
			RSSConfigItem genre = config.findGenre(genreName);
			if (genre != null) {
				genres.add(Integer.valueOf(genre.getID()));
			}
		}
		
		calendar.setGenres(genres);
		search.setGenres(genres);
		banners.setGenres(genres);
		getProfile().Genres = genreNames;
		SearchSuggestionsProvider.clearSearchData();
	}

	/**
	 * Registration must get the new profile first, because setLocations and setGenres write back
	 * through getProfile, which reads it from registration. When the config has not been loaded
	 * yet, locations and genres are left for loadRSSConfig(true) to apply later.
	 */
	private void setProfile(Profile newProfile) {
		registration.setProfile(newProfile);
		banners.setProfile(newProfile);

		// Use profile settings for sort order
		calendar.SortByRank = newProfile.getSettings().SortByRank;
		
		// Do not lookup locations and genres unless config available
		try { if (!isConfigLoaded()) return; } catch (Exception ex) { Log.e(tag, "Error loading RSS config", ex); }
		
		// Set locations and genres
		try { setLocations(newProfile.Locations); } catch (Exception ex) { Log.w(tag, "Failed to set locations", ex); }
		try { setGenres(newProfile.Genres); } catch (Exception ex) { Log.w(tag, "Failed to set genres", ex); }
	}

	/**
	 * Puts the default region and rank sorting in place before any saved profile is applied, so
	 * the views always start with a usable filter. The profile argument is not read.
	 */
	private void setProfileDefaults(Profile profile) {
		List<Integer> myRegions = new ArrayList<Integer>();
		myRegions.add(Region.DefaultLocationID);
		calendar.SortByRank = true;
		calendar.setRegions(myRegions);
		search.setRegions(myRegions);
		banners.setRegions(myRegions);
	}

	/**
	 * These are static on RSSConnection, so they apply to every request made through any
	 * connection.
	 */
	private void loadVersionInfo() {
		String version = getVersion();
		RSSConnection.Version = new Version(version);
		RSSConnection.AppName = getAppName();
		RSSConnection.UserAgent = getUserAgent();
	}

	public void saveProfile() {
		SharedPreferences settings = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
		saveProfile(settings);
	}

	/**
	 * The profile and the listing states are written as two separately Base64-encoded parcels
	 * under their own keys, and commit writes them synchronously. The three CurrentInfo values go
	 * in a fixed order that loadProfile must read back in the same order.
	 */
	private void saveProfile(SharedPreferences settings) {
		Profile profile = registration.getProfile();
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new ProfileParcel(profile), 0);
		byte[] data = parcel.marshall();
		SharedPreferences.Editor editor = settings.edit();
		String enc = Base64.encodeToString(data, Base64.DEFAULT);
		editor.putString(KEY_PROFILE, enc);
		
		parcel = Parcel.obtain();
		parcel.writeParcelable(current, 0);
		parcel.writeParcelable(currentHistory, 0);
		parcel.writeParcelable(currentSearch, 0);
		editor.putString(KEY_LISTING, Base64.encodeToString(parcel.marshall(), Base64.DEFAULT));
		editor.commit();
		Log.d(tag, "Profile saved: " + profile);
	}

	public void clearCache() {
		LocalCache.clearCache(this);
		LocalCache.Images.clear();
		LocalCache.RSS.clear();
		SearchSuggestionsProvider.clearSearchData();
	}

	/**
	 * editor.clear() wipes the whole preferences file, which also resets the tip index and the
	 * last featured message. A new profile is then given defaults and applied; if the config is
	 * loaded, its null locations and genres select the current position and every visible genre.
	 */
	public void clearProfile() {
		SharedPreferences settings = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
		clearProfile(settings);
		current.clear();
		currentHistory.clear();
		currentSearch.clear();
		calendar.invalidate();
		registration.clearEventHistory();
		search.clearEventSearch();
		
		Profile profile = new Profile();
		setProfileDefaults(profile);
		setProfile(profile);
	}

	private void clearProfile(SharedPreferences settings) {
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	public void loadProfile() {
		SharedPreferences settings = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
		loadProfile(settings);
	}

	/**
	 * An empty string means the key was never saved. The two parcels are decoded independently, so
	 * a bad profile does not stop the listing states from loading. setDataPosition(0) rewinds
	 * after unmarshall so reading starts at the first value written. A null result keeps the
	 * in-memory instance.
	 */
	private void loadProfile(SharedPreferences settings) {
		String encData = settings.getString(KEY_PROFILE, "");
		if (!"".equals(encData)) {
			try {
				byte[] data = Base64.decode(encData, Base64.DEFAULT);
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				ProfileParcel savedProfile = parcel.readParcelable(ProfileParcel.class.getClassLoader());
				if (savedProfile != null) {
					Log.d(tag, "Profile loaded: " + savedProfile);
					setProfile(savedProfile.Profile);
				}
			} catch (Exception ex) {
				Log.e(tag, "Error loading profile", ex);
			}
		}

		encData = settings.getString(KEY_LISTING, "");
		if (!"".equals(encData)) {
			try {
				byte[] data = Base64.decode(encData, Base64.DEFAULT);
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				CurrentInfo loadedInfo = parcel.readParcelable(CurrentInfo.class.getClassLoader());
				if (loadedInfo != null) current = loadedInfo;
				CurrentInfo loadedHistory = parcel.readParcelable(CurrentInfo.class.getClassLoader());
				if (loadedHistory != null) currentHistory = loadedHistory;
				CurrentInfo loadedSearch = parcel.readParcelable(CurrentInfo.class.getClassLoader());
				if (loadedSearch != null) currentSearch = loadedSearch;
			} catch (Exception ex) {
				Log.e(tag, "Error reading profile state", ex);
			}
		}
	}

	public boolean isProfileLoaded() {
		return registration.getProfile() != null;
	}

	/**
	 * Reads under the lock so a config set by the download thread is seen here.
	 */
	public boolean isConfigLoaded() {
		synchronized (configLock) {
			return config != null;
		}
	}

	public Profile getProfile() {
		return registration.getProfile();
	}
	
	public Settings getSettings() {
		return getProfile().getSettings();
	}

	public IConnection getConnection() {
		return connection;
	}
	
	public EventRegistration getRegistration() {
		return registration;
	}
	
	public void setRegistration(Guest guest) {
		registration.setRegistration(guest);
		saveProfile();
	}

	public EventSearch getSearch() {
		return search;
	}

	public BannerPlayer getBanners() {
		return banners;
	}

	public EventCalendar getCalendar() {
		return calendar;
	}

	public CurrentInfo getCurrentInfo() {
		return current;
	}

	public CurrentInfo getCurrentHistory() {
		return currentHistory;
	}

	public CurrentInfo getCurrentSearch() {
		return currentSearch;
	}
	
	/**
	 * The first call parses the bundled default_config.xml so callers get a usable config at once,
	 * then starts a thread that downloads the server config and reapplies the profile's locations
	 * and genres. If the asset fails to parse, a ConnectionException is thrown and config stays
	 * null, so the next call tries again. Nested calls from that thread find config set and start
	 * no second thread.
	 */
	public RSSConfig getRSSConfig() throws ConnectionException {
		synchronized(configLock) {
			if (config == null) {
				// Load config from device
				try {
					config = RSSConfigParser.parseRSS(this.getAssets().open("default_config.xml"));
				} catch (Exception e) {
					throw new ConnectionException("Unable to load default RSS config.", e);
				}
	
				// Start thread to download config from connection
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							loadRSSConfig(true);
						} catch (Exception ex) {
							Log.w(tag, "Unable to download RSS config.", ex);
						}
					}
				};
				t.start();
			}
			return config;
		}
	}

	/**
	 * The request sends today's date together with the genres and regions search has at that
	 * moment. The network call runs outside the lock, and only the assignment is locked. A failure
	 * throws before config is touched, which leaves the previous config in place.
	 */
	public void loadRSSConfig(boolean setConfigItems) throws ConnectionException {
		RSSConfig c = connection.getRSSConfig(DateUtils.today().getTime(), search.getGenres(), search.getRegions());

		// Update config and related objects
		synchronized(configLock) {
			config = c;
		}
		calendar.setLastUpdates(config);

		// Apply profile locations and genres to the new config
		if (setConfigItems) {
			Profile profile = getProfile();
			try { setLocations(profile.Locations); } catch (Exception e) { Log.w(tag, "Failed to set startup locations", e); }
			try { setGenres(profile.Genres); } catch (Exception e) { Log.w(tag, "Failed to set startup genre", e); }
		}
	}

	/**
	 * If the profile has no locations, this first selects and saves "My Location". It then returns
	 * the title, the message text and the target screen name, in that order, for the caller to
	 * present.
	 */
	public String[] getSpecialAction() {
		// Set the default location if the profile has none
		Profile profile = getProfile();
		List<String> locations = profile.Locations;
		if (locations == null) {
			try {
				List<String> defaultLocations = new ArrayList<String>();
				defaultLocations.add("My Location"); // Set default location
				setLocations(defaultLocations);
				profile.Locations = defaultLocations;
				saveProfile();
			} catch (ConnectionException e) {
				Log.w(tag, "Failed to set default location.", e);
			}
		}
		
		String title = getResources().getString(R.string.label_new_locations);
		String text = getResources().getString(R.string.message_new_locations);
		String target = "ProfileActivity";

		return new String[] { title, text, target };
	}
	
	/**
	 * Always false, so the special action is never requested through this check.
	 */
	public boolean isActionRequired() {
		return false;
	}
	
	/**
	 * Setting the index back to 0 makes getFeaturedTip start again from the first tip.
	 */
	public void resetTips() {
		SharedPreferences prefs = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_TIP_INDEX, 0);
		editor.commit();
	}

	/**
	 * True while the stored tip index has not passed the end of the config's tip list and tips are
	 * enabled in settings. Config errors count as false.
	 */
	public boolean isShowingTips() {
		if (getSettings().ShowTips) {
			try {
				List<String> tips = getRSSConfig().getTips();
				if (tips != null) {
					SharedPreferences prefs = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
					int tipIndex = prefs.getInt(KEY_TIP_INDEX, 0);
					return tipIndex < tips.size();
				}
			} catch (Exception e) {
				Log.w(tag, "Cannot access RSS config.", e);
			}
		}
		return false;
	}

	/**
	 * Returns the tip at the stored index and saves index + 1, so each call shows the next tip
	 * once. Example: with 3 tips, calls return tips 0, 1 and 2, then "" until resetTips. Disabled
	 * tips, an empty list or any error give "".
	 */
	public String getFeaturedTip() {
		if (!getSettings().ShowTips) return "";

		try {
			// Get list of tips
			List<String> tips = getRSSConfig().getTips();
			if (tips == null || tips.size() == 0) return "";
			
			// Get current tip index
			SharedPreferences prefs = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
			int tipIndex = prefs.getInt(KEY_TIP_INDEX, 0);
			
			// Has the end of the list been reached?
			if (tipIndex >= tips.size()) return "";
			
			// Update tip index for next call
			int nextTipIndex = tipIndex + 1;
			
			// Return current tip
			String tip = tips.get(tipIndex);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(KEY_TIP_INDEX, nextTipIndex);
			editor.commit();
			return tip;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * An expired message gives "" and a persistent one is always returned. Otherwise the message
	 * is compared with the last one stored: a new message is saved and returned, while a repeat is
	 * blanked only when getOnce is true. Example: "Sale" when "" is stored is returned and saved;
	 * the next call with getOnce true returns "". Any error gives "".
	 */
	public String getFeaturedMessage(boolean getOnce) {
		String message = "";
		try {
			// Load message
			RSSConfig config = getRSSConfig();
			if (config.isMessageExpired()) return "";
			message = config.getFeaturedMessage();
			
			// Show every time requested?
			if (config.MessagePersistant) return message;
			
			// Compare current message to previously shown one
			SharedPreferences prefs = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
			String oldMessage = prefs.getString(KEY_FEATURED_MESSAGE, "");
			
			// Has message changed?
			if (message.equals(oldMessage)) {
				// Only show the once by default
				if (getOnce) message = "";
			} else {
				// Persist message as last shown
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY_FEATURED_MESSAGE, message);
				editor.commit();
			}
		} catch (Exception ex) {
			Log.w(tag, "Failed to access featured message", ex);
			message = "";
		}
		return message;
	}
	
	public String getFeaturedMessage2() {
		String description = "";
		try {
			description = getRSSConfig().getFeaturedMessage2();
		} catch (Exception ex) {
			Log.w(tag, "Failed to access featured message 2", ex);
		}
		return description;
	}
	
	/**
	 * A null or empty title from the config is replaced by the built-in featured-message label,
	 * but a config error gives "".
	 */
	public String getFeaturedTitle() {
		String title = "";
		try {
			title = getRSSConfig().getFeaturedTitle();
			if (title == null || title.equals("")) title = getResources().getString(R.string.label_featured_message);
		} catch (Exception ex) {
			Log.w(tag, "Failed to access featured title", ex);
			title = "";
		}
		return title;
	}

	public String getFeaturedUrl() {
		String url = "";
		try {
			url = getRSSConfig().getFeaturedUrl();
		} catch (Exception ex) {
			Log.w(tag, "Failed to access featured url", ex);
		}
		return url;
	}
	
	/**
	 * Falls back to the built-in genre list when the config has no genres or cannot be loaded.
	 */
	public String[] getAvailableGenres() {
		try {
			RSSConfig config = getRSSConfig();
			if (config.getGenreCount() > 0) {
				return config.getGenreValues();
			}
		} catch (Exception ex) {
			Log.e(tag, "Failed to access available genres.", ex);
		}

		Log.d(tag, "Loading default genre list.");
		return getResources().getStringArray(R.array.select_genres);
	}
	
	/**
	 * Falls back to the built-in region list when the config has no regions or cannot be loaded.
	 */
	public String[] getAvailableRegions() {
		try {
			RSSConfig config = getRSSConfig();
			if (config.getRegionCount() > 0) {
				return config.getRegionValues();
			}
		} catch (Exception ex) {
			Log.e(tag, "Failed to access available regions.", ex);
		}
		
		Log.d(tag, "Loading default region list.");
		return getResources().getStringArray(R.array.select_regions);
	}

	/**
	 * Fills pendingLocations from the saved profile and returns check states that line up with
	 * items, where index 0 is the current-location entry. items must have at least one element,
	 * and items[0] is overwritten with the current-location label.
	 */
	public boolean[] getCheckedRegions(String[] items, List<String> pendingLocations) {
		int itemCount = items.length;
		String myLocation = null;
		boolean myLocationSet = false;
		
		// Set checked items from saved profile (if any)
		Profile profile = getProfile();
		int setLocations = 0;
		if (profile.Locations != null) {
			for (String savedLoc : profile.Locations) {
				// A saved "My Location (...)" label is added for the current-location slot even
				// when it does not match any item.
				if (DateUtils.contains(items, savedLoc)) {
					pendingLocations.add(savedLoc);
					setLocations++;
				}
				if (savedLoc.startsWith("My Location")) {
					pendingLocations.add(savedLoc);
					myLocation = savedLoc;
					myLocationSet = true;
				}
			}
		}
		
		// Set first item as current location if nothing else set yet
		if (pendingLocations.size() == 0) {
			pendingLocations.add("My Location");
			myLocationSet = true;
		}
		
		// Set proper current location in list array items
		if (myLocation == null || "".equals(myLocation) || "My Location".equals(myLocation)) {
			if (setLocations > 0) {
				myLocation = "My Location";
			} else {
				myLocation = "My Location (New York)";
			}
		}
		try {
			items[0] = myLocation;
			// Get current location for display if available
			String gpsLoc = getMyLocation();
			if (gpsLoc != null) {
				items[0] = "My Location (" + gpsLoc + ")";
			}
		} catch (ConnectionException e) {
			Log.w(tag, "Cannot get current location", e);
		}
		
		// Slot 0 follows myLocationSet rather than a name match, because its label has just been
		// rewritten. The other slots are checked by exact match against pendingLocations.
		boolean[] checkedItems = new boolean[itemCount];
		for (int i = 0; i < itemCount; i++) {
			if (i == 0) {
				checkedItems[i] = myLocationSet;
			} else	if (pendingLocations.contains(items[i])) {
				checkedItems[i] = true;
			}
		}
		return checkedItems;
	}
}
