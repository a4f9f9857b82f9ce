package com.jalrenor.datamodel.rss;

import com.jalrenor.utils.CacheUtils;
import com.jalrenor.utils.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one RSSFile locator per filename. Keys are held weakly, so an entry can be dropped once
 * nothing else references its key string. A later get then builds a new locator.
 */
public class RSSCache {

	// map of rss files
	private Map<String, RSSFile> cache = new WeakHashMap<String, RSSFile>();

	/*
	 * Providers
	 */

	/**
	 * Gets the path to locate the RSS file associated with the specified
	 * parameters.
	 * 
	 * @param date
	 *            The date associated with the RSS file.
	 * @param genres
	 *            The genres associated with the RSS file.
	 * @param regions
	 *            The regions associated with the RSS file.
	 * @return The path to the specified RSS file.
	 */
	public static String getRSSPath(String date, List<Integer> genres,
			List<Integer> regions) {

		// Path is "<genres>-<regions>/rss-<date>.xml", and a null list becomes "0". If join puts
		// "_" between items, genres [3,5] with null regions give "3_5-0/rss-<date>.xml".
		StringBuffer dir = new StringBuffer();

		// append genre token
		if (genres == null) {
			dir.append("0");
		} else {
			dir.append(DateUtils.join(genres, "_"));
		}

		// append region token
		if (regions == null) {
			dir.append("-0");
		} else {
			dir.append("-" + DateUtils.join(regions, "_"));
		}

		// merge token with date for complete filename
		return dir + "/rss-" + date + ".xml";
	}

	/**
	 * Gets the RSS file locator with the specified name. Initializes if it does
	 * not already exist.
	 * 
	 * @param filename
	 *            The name of the RSS file to retrieve.
	 * @return The RSS file locator.
	 */
	public synchronized RSSFile get(String filename) {

		// attempt to retrieve item
		RSSFile rss = cache.get(filename);

		// create item if null
		if (rss == null) {
			// Lookup and insert happen under the same lock. Concurrent callers asking for a live
			// entry therefore share one locator and its synchronized parsing.
			rss = new RSSFile(filename);
			cache.put(filename, rss);
		}

		return rss;
	}

	/**
	 * Gets the RSS file locator for the RSS configuration file. Initializes the
	 * file locator if it does not already exist.
	 * 
	 * @return The RSS file locator.
	 */
	public RSSFile getConfigFile() {
		// The key is a string literal, which is interned. This entry is not dropped by the weak
		// map while this class stays loaded. The same holds for the banner and history files.
		return get("rss-config.xml");
	}

	/**
	 * Gets the RSS file locator for the RSS banner file. Initializes the file
	 * locator if it does not already exist.
	 * 
	 * @return The RSS file locator.
	 */
	public RSSFile getBannerFile() {
		return get("rss-banners.xml");
	}

	/**
	 * Gets the RSS file locator for the RSS event history file. Initializes the
	 * file locator if it does not already exist.
	 * 
	 * @return The RSS file locator.
	 */
	public RSSFile getHistoryFile() {
		return get("rss-history.xml");
	}

	/**
	 * Gets the RSS file locator for the RSS file with the specified
	 * parameters.
	 * 
	 * @param date
	 *            The date for which to retrieve events.
	 * @param genres
	 *            The genres for which to retrieve events.
	 * @param regions
	 *            The regions for which to retrieve events.
	 * @return The RSS file locator.
	 */
	public RSSFile getRSSFile(Date date, List<Integer> genres,
			List<Integer> regions) {
		return getRSSFile(DateUtils.getDateString(date).toString(), genres,
				regions);
	}

	/**
	 * Gets the RSS file locator for the RSS file with the specified
	 * parameters.
	 * 
	 * @param date
	 *            The date for which to retrieve events.
	 * @param genres
	 *            The genres for which to retrieve events.
	 * @param regions
	 *            The regions for which to retrieve events.
	 * @return The RSS file locator.
	 */
	public RSSFile getRSSFile(String date, List<Integer> genres,
			List<Integer> regions) {

		// get name of file
		String filename = getRSSPath(date, genres, regions);

		// get file locator using name
		return get(filename);
	}

	/**
	 * Clears the rss file handlers cached in memory.
	 */
	public synchronized void clear() {
		// Only forgets the in-memory locators. Callers still holding an RSSFile can keep using it.
		cache.clear();
	}

	/*
	 * Mutators
	 */

	public void clearBanners() {
		// Unlike clear(), this goes through CacheUtils by filename and leaves the locator map
		// untouched.
		CacheUtils.clearCache("rss-banners.xml", null);
	}

	public void clearHistory() {
		CacheUtils.clearCache("rss-history.xml", null);
	}
}
