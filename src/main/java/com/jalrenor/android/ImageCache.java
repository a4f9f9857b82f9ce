/*
 * Keeps one Image object per cache filename and downloads event flyers or banner images into them.
 * get hands out the shared Image for a filename, creating it on first request; the map holds its
 * keys weakly, so an entry can disappear once its key string is no longer reachable elsewhere.
 * Each loadImages pass walks the list in order and fetches only files missing on disk, unless
 * ForceImageLoad is set. It reports each download, then the total, to the listener.
 */
package com.jalrenor.android;

import android.util.Log;

import com.jalrenor.datamodel.Banner;
import com.jalrenor.datamodel.BannerList;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.Graphic;
import com.jalrenor.datamodel.IConnection;
import com.jalrenor.inloop.calendar.OnBannersLoadedListener;
import com.jalrenor.inloop.calendar.OnImagesLoadedListener;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads InLoop images into a local cache.
 *
 */
public class ImageCache {
	public static final String CACHE_FLYERS = "flyers";
	public static final String CACHE_BANNERS = "banners";
	private static final String tag = "ImageCache";
	
	private Map<String, Image> images = new WeakHashMap<String, Image>();
	/**
	 * When true, every item with a non-empty filename is downloaded again even if its file exists.
	 */
	public boolean ForceImageLoad;
	
	ImageCache() {
		
	}
	
	public synchronized void clear() {
		images.clear();
	}
	
	public Image get(Graphic image) {
		return get(image.getFilename());
	}
	
	/**
	 * Synchronized so that threads asking for the same name share one Image while the entry lives.
	 */
	public synchronized Image get(String filename) {
		Image ret = images.get(filename);
		if (ret == null) {
			ret = new Image(filename);
			images.put(filename, ret);
		}
		
		return ret;
	}

	/**
	 * Does network work on the calling thread. Items with no flyer, no URL or an empty filename
	 * are skipped, and a failed download is logged without stopping the loop. With 5 events of
	 * which 2 were missing, the listener gets two calls carrying event indexes, then one with a
	 * null event and total 2.
	 */
	public void loadImages(IConnection conn, EventListing eventListing, OnImagesLoadedListener listener) {
		int total = 0;
		int i = 0, l = 0;
		List<Event> events = eventListing.Events;
		l = events.size();
		
		for (i = 0; i < l; i++) {
			Event event = events.get(i);
			
			try {
				if (event.Flyer != null && event.Flyer.URL != null) {
					String filename = event.Flyer.getFilename();
					if (!"".equals(filename)) {
						Log.d(tag, "Loading flyer: " + event.Flyer.toString());
						Image image = get(filename);
						if (!image.exists() || ForceImageLoad) {
							image.saveFile(
									conn.openURL(event.Flyer.URL));
							total++;
							if (listener != null) listener.onImagesLoaded(eventListing, event, i);
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
		
		if (listener != null) listener.onImagesLoaded(eventListing, null, total);
	}
	
	/**
	 * Same steps as the event overload, applied to banner images.
	 */
	public void loadImages(IConnection conn, BannerList bannerList, OnBannersLoadedListener listener) {
		int total = 0;
		int i = 0, l = 0;
		List<Banner> banners = bannerList.Banners;
		l = banners.size();
		
		for (i = 0; i < l; i++) {
			Banner banner = banners.get(i);
			
			try {
				if (banner.Image != null && banner.Image.URL != null) {
					String filename = banner.Image.getFilename();
					if (!"".equals(filename)) {
						Log.d(tag, "Loading banner: " + banner.Image.toString());
						Image image = get(filename);
						if (!image.exists() || ForceImageLoad) {
							image.saveFile(
									conn.openURL(banner.Image.URL));
							total++;
							if (listener != null) listener.onImagesLoaded(bannerList, banner, i);
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
		
		if (listener != null) listener.onImagesLoaded(bannerList, null, total);
	}
}
