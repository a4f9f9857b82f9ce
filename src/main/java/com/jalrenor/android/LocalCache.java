/*
 * Holds the shared image and RSS caches and the helpers that pick and clear cache directories.
 * Each clear method runs on both the internal and the external cache directory with an optional
 * cutoff date, and event clearing adds names to keep. initCacheDir chooses one directory and
 * stores it in CacheUtils.CacheDir, so it has to run before code that reads that field.
 */
package com.jalrenor.android;

import android.content.Context;
import android.os.Environment;

import com.jalrenor.datamodel.rss.RSSCache;
import com.jalrenor.utils.CacheUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

public final class LocalCache {
	public static final String DEFAULT_PATH_CACHE = "/jalrenor/inloop";
	/**
	 * Names always excluded when event data is cleared, besides any names the caller passes.
	 */
	public static final String[] ExcludeList = {
		"rss-history.xml", 
		"rss-banners.xml", 
		"rss-config.xml"
	};
	public static final ImageCache Images = new ImageCache();
	public static final RSSCache RSS = new RSSCache();
	
	public static void clearCache(Context context) {
		clearCache(context, null);
	}
	
	public static void clearCache(Context context, Date dateBefore) {
		//clear internal cache
		CacheUtils.clearCache(context.getCacheDir(), dateBefore);
		//clear external cache
		CacheUtils.clearCache(context.getExternalCacheDir(), dateBefore);
	}
	
	public static void clearEventCache(Context context, Date dateBefore) {
		clearEventCache(context, dateBefore, null);
	}
	
	/**
	 * Puts the caller's names first and the fixed names after. With ["a", "b"] the array is "a",
	 * "b" and then the three names above, five entries in all, and duplicates are kept.
	 */
	public static void clearEventCache(Context context, Date dateBefore, List<String> folderNamesIgnore) {
		if (folderNamesIgnore != null) {
			String[] excludeList = new String[folderNamesIgnore.size() + ExcludeList.length];
			int i;
			for (i=0; i<folderNamesIgnore.size(); i++) {
				excludeList[i] = folderNamesIgnore.get(i);
			}
			for (i=0; i<ExcludeList.length; i++) {
				excludeList[folderNamesIgnore.size() + i] = ExcludeList[i];
			}
			
			CacheUtils.clearCache(context.getCacheDir(), dateBefore, excludeList);
			CacheUtils.clearCache(context.getExternalCacheDir(), dateBefore, excludeList);
		} else {
			CacheUtils.clearCache(context.getCacheDir(), dateBefore, ExcludeList);
			CacheUtils.clearCache(context.getExternalCacheDir(), dateBefore, ExcludeList);
		}
	}

	/**
	 * The subfolder is resolved under each cache root; CACHE_FLYERS gives a "flyers" folder in
	 * both.
	 */
	public static void clearCache(Context context, String relativeSubFolder, Date dateBefore) {
		CacheUtils.clearCache(new File(context.getCacheDir(), relativeSubFolder), dateBefore);
		CacheUtils.clearCache(new File(context.getExternalCacheDir(), relativeSubFolder), dateBefore);
	}

	/**
	 * Writes a static field kept in CacheUtils; calling it again replaces the earlier choice.
	 */
	public static void initCacheDir(Context context, boolean preferExternal) {
		CacheUtils.CacheDir = getCacheDir(context, preferExternal);
	}
	
	/**
	 * Returns a cache directory to be used for images
	 * @return InLoop cache directory on external storage.
	 */
	public static File getCustomCacheDir() {
		// A fixed folder under the external storage root rather than one of the app cache dirs, so
		// no clear method here touches it.
		return new File(Environment.getExternalStorageDirectory(), DEFAULT_PATH_CACHE);
	}
	
	/**
	 * Returns a cache directory to be used for images
	 * @param preferExternal true if the external cache dir is preferred
	 */
	public static File getCacheDir(Context context, boolean preferExternal) {
		File ret = null;
		// External is used only when it is requested and the storage state is mounted; otherwise,
		// a read-only mount included, the internal cache dir is returned.
		if (preferExternal && Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ret = context.getExternalCacheDir();
		} else {
			ret = context.getCacheDir();
		}
		
		return ret;
	}
}
