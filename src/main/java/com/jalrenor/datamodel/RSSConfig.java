/*
 * Holds the app configuration fetched from the server: region and genre lists, a featured message
 * with optional version and expiry limits, tips, the banner update date and a map of last update
 * times per event date. Lists and the map start null and are created by the first add, so counts
 * and lookups treat null as empty while the plain list getters can return null. Regions are stored
 * as RSSConfigItem entries that the region lookups cast to Region.
 */
package com.jalrenor.datamodel;

import com.jalrenor.utils.DateUtils;
import com.jalrenor.utils.Version;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RSSConfig {
    public Version MessageVersion; // Define which version of app uses this message
    public Date MessageExpireDate; // Date this message expires, can be null
    public boolean MessagePersistant;

	public Date BannersUpdated;
	public List<RSSConfigItem> Regions;
	public List<RSSConfigItem> Genres;

    public String FeaturedTitle;
	public String FeaturedMessage;
	public String FeaturedMessage2;
	public String FeaturedUrl;
    public List<String> Tips;

	// Last update date per event date
	public Map<Date, Date> LastUpdates;

	public Date getBannersUpdated() {
		return BannersUpdated;
	}

	/**
	 * Resets the featured text to empty strings and removes the version and expiry limits, so both
	 * message checks then pass.
	 */
	public void clearFeatured() {
		FeaturedTitle = "";
		FeaturedMessage = "";
		FeaturedMessage2 = "";
		FeaturedUrl = "";

        MessageVersion = null;
        MessageExpireDate = null;
        MessagePersistant = false;
	}

    /**
     * Valid when no version is set or MessageVersion compares at or above the given one.
     */
    public boolean isVersionValid(Version version) {
        // Check version range
        return MessageVersion == null || MessageVersion.compareTo(version) >= 0;
    }

    public boolean isMessageExpired() {
        // Check Date range
        return isMessageExpired(DateUtils.today().getTime());
    }

    /**
     * Without an expiry date nothing expires; a current date equal to the expiry date is not yet
     * expired.
     */
    public boolean isMessageExpired(Date currentDate) {
        // Check Date range
        return MessageExpireDate == null ? false : currentDate.after(MessageExpireDate);
    }

	public String getFeaturedTitle() {
		return FeaturedTitle == null ? "" : FeaturedTitle;
	}

	public String getFeaturedMessage() {
		return FeaturedMessage == null ? "" : FeaturedMessage;
	}

	public String getFeaturedMessage2() {
		return FeaturedMessage2 == null ? "" : FeaturedMessage2;
	}

	// Get Featured URL.
	public String getFeaturedUrl() {
		return FeaturedUrl == null ? "" : FeaturedUrl;
	}

	public void clearLastUpdates() {
		if(LastUpdates != null) {
			LastUpdates.clear();
		}
	}

	/**
	 * A repeated event date replaces its earlier entry, since the map keys on the date.
	 */
	public void addLastUpdate(Date eventdt, Date lastUpdate) {
		if(LastUpdates == null) {
			LastUpdates = new HashMap<Date, Date>();
		}
		LastUpdates.put(eventdt, lastUpdate);
	}

	/**
	 * The index goes straight to the list, so an index out of range throws
	 * IndexOutOfBoundsException.
	 */
	public RSSConfigItem getGenre(int index) {
		return Genres == null ? null : Genres.get(index);
	}

	public RSSConfigItem getRegion(int index) {
		return Regions == null ? null : Regions.get(index);
	}

	public boolean isEmpty() {
		return getGenreCount() == 0 && getRegionCount() == 0;
	}

	public int getRegionCount() {
		return Regions != null ? Regions.size() : 0;
	}

	public Region getRegionByID(Integer regionID) {
		if(Regions != null) {
			Iterator<RSSConfigItem> iterator = Regions.iterator();
			while(iterator.hasNext()) {
				RSSConfigItem item = iterator.next();
				// Compares the unboxed ID, so regionID must not be null.
				if(item.ID == regionID.intValue()) {
					return (Region)item;
				}
			}
		}
		return null;
	}

	public List<RSSConfigItem> getRegions() {
		return Regions;
	}

	/**
	 * Returns null without regions, otherwise the regions whose own inRegion check accepts the
	 * distance, with the nearest located region moved to the front even when it is outside every
	 * range. E.g. distances A 5, B 2 and C 8 with only C in range give [B, C]; regions without a
	 * location are skipped, so none located gives an empty list.
	 */
	public List<RSSConfigItem> getRegions(double latitude, double longitude) {
		if(Regions != null) {
			Region min = null;
			double distance = 0;
			ArrayList<RSSConfigItem> list = new ArrayList<RSSConfigItem>();
			for(RSSConfigItem item : Regions) {
				Region region = (Region)item;
				if(region.hasLocation()) {
					double dist = Math.abs(region.getDistance(latitude,  longitude));
					if(min == null) {
						min = region;
						distance = dist;
					} else {
						// Set as nearest region as default
						if(distance > dist) {
							min = region;
							distance = dist;
						}
					}

					// Check if we are in Region
					if(region.inRegion(dist)) {
						list.add(region);
					}
				}
			}

			if(min != null) {
				// Move the nearest region to the front
				list.remove(min);
				list.add(0, min);
			}
			return list;
		}
		return null;
	}

	public Region findRegion(String value) {
		if(Regions != null) {
			for(RSSConfigItem item : Regions) {
				if(item.getValue().equals(value)) {
					return (Region)item;
				}
			}
		}
		return null;
	}

	public String[] getRegionValues() {
		return Regions == null ? null : Region.getRegionValues(Regions);
	}

	public void addRegion(Region region) {
		if(Regions == null)
			Regions = new ArrayList<RSSConfigItem>();
		Regions.add(region);
	}

	public int getGenreCount() {
		return Genres != null ? Genres.size() : 0;
	}

	public List<RSSConfigItem> getGenres() {
		return Genres;
	}

	public RSSConfigItem findGenre(String value) {
		if(Genres != null) {
			for(RSSConfigItem item : Genres) {
				if(item.getValue().equals(value)) {
					return item;
				}
			}
		}
		return null;
	}

	public String[] getGenreValues() {
		return Genres == null ? null : RSSConfigItem.getItemValues(Genres);
	}

	public void addGenre(RSSConfigItem item) {
		if(Genres == null)
			Genres = new ArrayList<RSSConfigItem>();
		Genres.add(item);
	}

    public List<String> getTips() { return Tips; }
    public void addTip(String desc) {
        if(Tips == null)
            Tips = new ArrayList<String>();
        Tips.add(desc);
    }

	/**
	 * A config has no key of its own, so it equals only itself.
	 */
	@Override
	public boolean equals(Object aThat) {
		return this == aThat;
	}
}
