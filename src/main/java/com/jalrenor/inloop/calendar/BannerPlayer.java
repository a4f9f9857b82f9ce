/*
 * Fetches the banner list through an IConnection, filtered by genre and region lists, and keeps it
 * in memory. getBannerList loads lazily: when AsyncLoading is set it starts a single background
 * loader, and otherwise it loads on the calling thread. A successful load stores the list,
 * notifies the listener and starts image loading. updateBannerStatus reports impressions and
 * clicks, in the background or inline depending on the same flag.
 */
package com.jalrenor.inloop.calendar;

import android.util.Log;

import com.jalrenor.android.LocalCache;
import com.jalrenor.datamodel.Banner;
import com.jalrenor.datamodel.BannerList;
import com.jalrenor.datamodel.ConnectionException;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.IConnection;
import com.jalrenor.datamodel.Profile;

import java.util.List;

/**
 * The Class BannerPlayer loads the banner listing from the server.  See the BannerList datamodel for more info.
 */
public class BannerPlayer {

	final static private String tag = BannerPlayer.class.getSimpleName();
	private BannerList banners;
	private OnBannersLoadedListener listener;
	private Thread thread;
	/**
	 * The genre and region filters are passed unchanged to conn.getBanners and stay null until
	 * set.
	 */
	private List<Integer> genres;
	private List<Integer> regions;
	private IConnection conn;
	private Profile profile;
	
	/**
	 * Selects background or inline work in both getBannerList and updateBannerStatus.
	 */
	public boolean AsyncLoading = false;
	
	public void setBannersLoadedListener(OnBannersLoadedListener l) {
		listener = l;
	}
	
	public BannerPlayer(IConnection connection, Profile myProfile) {
		conn = connection;
		profile = myProfile;
	}
	
	public List<Integer> getGenres() {
		return genres;
	}

	public void setGenres(List<Integer> genreList) {
		genres = genreList;
	}
	
	public List<Integer> getRegions() {
		return regions;
	}

	public void setRegions(List<Integer> regionList) {
		regions = regionList;
	}
	
	public IConnection getConnection() {
		return conn;
	}

	public synchronized Profile getProfile() {
		return profile;
	}

	public synchronized void setProfile(Profile profile) {
		this.profile = profile;
	}

	public Guest getGuest() {
		Profile profile = getProfile();
		if (profile != null && profile.isRegistered()) {
			return profile.Guest;
		} else {
			// A null guest is passed to the server when the profile is missing or not registered.
			return null; //have not logged in yet...
		}
	}
	
	public void clearBannerList() {
		setBannerList(null);
		// Clears both the in-memory list and the list cached in LocalCache.RSS.
		LocalCache.RSS.clearBanners();
}
	public synchronized BannerList getBannerList() throws ConnectionException {
		if (null == banners) {
			// In async mode this returns null while the list is empty. setBannerList is
			// synchronized on this same object, so the loader thread cannot store its result until
			// this method returns.
			if (AsyncLoading) {
				loadBannerListAsync();
			} else {
				loadBannerList();
			}
		}
		return banners;
	}
	public void loadBannerList() throws ConnectionException {
		loadBannerList(false);
	}
	public boolean loadBannerList(boolean cacheOnly) throws ConnectionException {
		boolean result = false;
		// A null result leaves the stored list untouched and returns false.
		BannerList list = conn.getBanners(genres, regions, cacheOnly);
		if (list != null) {
			result = true;
			setBannerList(list);
			if (listener != null) {
				// The listener runs on the loading thread before images are requested.
				listener.onBannersLoaded(list);
			}
			if (null == list.Banners) {
				// No banners for tonight...
			} else {
				LocalCache.Images.loadImages(conn, list, listener); //Load banner images in background
			}
		}
		return result;
	}

	public void loadBannerListAsync() {
		// Skips starting a loader while one is still running. The finally block clears the field,
		// so a later call can start a new loader.
		if (null == this.thread) {
			thread = new Thread() {
				@Override
				public void run() {
					try {
						loadBannerList();
					} catch (Exception ex) {
						Log.e(tag, "Error loading banners", ex);
						try {
							if (listener != null) {
								// On failure the listener gets an empty BannerList with the
								// exception. Errors from the listener itself are swallowed.
								listener.onBannersLoadError(new BannerList(), ex);
							}
						} catch (Exception ex2) {
							//oh well, we tried.
						}
					} finally {
						thread = null;
					}
				}
			};
			thread.start();
		}
	}
	
	public synchronized void setBannerList(BannerList banners) {
		this.banners = banners;
	}

	public void updateBannerStatus(Banner banner, int impressions, int clicks) throws ConnectionException {
		// Inform server of banner impressions...
		final Guest guest = getGuest();
		// Final copies let the anonymous thread read the arguments.
		final Banner bannerAsync = banner;
		final int impressionsAsync = impressions;
		final int clicksAsync = clicks;
		if (null != banner) {
			if (AsyncLoading) {
				// Fire-and-forget: failures are only logged and never reach the caller.
				Thread statusThread = new Thread() {
					@Override
					public void run() {
						try {
							conn.bannerUpdate(bannerAsync, guest, impressionsAsync, clicksAsync);
						} catch (Exception ex) {
							Log.e(tag, "Error updating banner stats", ex);
						}
					}
				};
				statusThread.start();
			} else {
				// On the inline path, ConnectionException propagates to the caller.
				conn.bannerUpdate(banner, getGuest(), impressions, clicks);
			}
		}
	}
}
