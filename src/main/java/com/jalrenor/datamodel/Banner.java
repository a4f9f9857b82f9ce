/*
 * Holds one advertising banner: its promoter, image, genre and region tags, a selection weight, a
 * link, and impression and click limits. The image setters create the Graphic on first use so that
 * a URL or a filename can be set on its own. Weight drives the proportional pick in BannerList.
 */
package com.jalrenor.datamodel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class Banner {
	public int BannerID;
	public String Name;
	public Promoter Promoter;
	public Graphic Image;
	public RSSConfigItem Genre;
	public RSSConfigItem Region;
	public float Weight;
	public String URL;
	public int MaxImpressions;
	public int MaxClicks;
	
	public Date LastUpdated;
	
	public String getName() {
		return Name;
	}

	public String getGenre() {
		return Genre != null? Genre.getValue() : "";
	}

	public String getRegion() {
		return Region != null? Region.getValue() : "";
	}
	
	public String getURL() {
		return URL != null ? URL : "";
	}
	
	/**
	 * The Graphic is created before the URL is parsed, so a malformed URL still leaves an empty
	 * Image in place.
	 */
	public void setBannerURL(String url) throws MalformedURLException {
		if(Image==null) {
			Image = new Graphic();
		}
		Image.URL = new URL(url);
	}
	
	public void setBannerFilename(String uri) {
		if(Image==null) {
			Image = new Graphic();
		}
		Image.Filename = uri;
	}
	
	public String toString() {
		// Returns null when Name is unset.
		return getName();
	}

}
