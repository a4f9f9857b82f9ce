/*
 * Declares the remote operations the data model depends on: reading URLs, loading banners,
 * configuration and event listings, and sending guest actions such as registering, joining a guest
 * list, stats, ranking and banner counts. Each query returns a model object and each action
 * returns an RSSResults; these report failures as ConnectionException, while the raw URL readers
 * throw I/O and URI exceptions instead.
 */
package com.jalrenor.datamodel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

public interface IConnection {
	InputStream openURL(URL url) throws IOException, URISyntaxException;
	/**
	 * The parameter list carries name-value pairs for the request alongside the URL.
	 */
	InputStream openURL(URL url, List<NameValuePair> params) throws URISyntaxException, ClientProtocolException, IOException;
	String getWebsiteEventURL(Event event);

	/**
	 * Genres and regions are integer filters; loadFromCache chooses whether a cached copy may be
	 * returned.
	 */
	BannerList getBanners(List<Integer> genres, List<Integer> regions, boolean loadFromCache) throws ConnectionException;
	/**
	 * configDt is passed with each request; the second overload replaces the filters with a
	 * showAll flag.
	 */
	RSSConfig getRSSConfig(Date configDt, List<Integer> genres, List<Integer> regions) throws ConnectionException;
	RSSConfig getRSSConfig(Date configDt, boolean showAll) throws ConnectionException;

	/**
	 * The shorter overload below takes no loadFromCache flag.
	 */
	EventListing getCalendarEvents(Date eventDt, boolean sortByRank, List<Integer> genres, List<Integer> regions, boolean loadFromCache) throws ConnectionException;
	EventListing getCalendarEvents(Date eventDt, boolean sortByRank, List<Integer> genres, List<Integer> regions) throws ConnectionException;
	/**
	 * The search methods share the date range, ticketsOnly flag and integer filters;
	 * searchEventsByPromoterID takes a user id instead of search text and searchEventsByID takes
	 * only an event id.
	 */
	EventListing searchEvents(String searchtext, Date startdate, Date enddate, boolean ticketsOnly, List<Integer> genres, List<Integer> regions) throws ConnectionException;

	EventListing searchEventsByName(String searchtext, Date startdate, Date enddate, boolean ticketsOnly, List<Integer> genres, List<Integer> regions) throws ConnectionException;
	EventListing searchEventsByArtist(String searchtext, Date startdate, Date enddate, boolean ticketsOnly, List<Integer> genres, List<Integer> regions) throws ConnectionException;
	EventListing searchEventsByVenue(String searchtext, Date startdate, Date enddate, boolean ticketsOnly, List<Integer> genres, List<Integer> regions) throws ConnectionException;
	EventListing searchEventsByPromoter(String searchtext, Date startdate, Date enddate, boolean ticketsOnly, List<Integer> genres, List<Integer> regions) throws ConnectionException;
	EventListing searchEventsByPromoterID(String userid, Date startdate, Date enddate, boolean ticketsOnly, List<Integer> genres, List<Integer> regions) throws ConnectionException;
	EventListing searchEventsByID(String eventid) throws ConnectionException;

    /**
     * maxEvents caps how many events of the history are returned; a listing's PageNumber starts at
     * 1 when not set.
     */
    EventListing getEventHistory(Guest guest, int maxEvents) throws ConnectionException;

    RSSResults registerGuest(Guest guest) throws ConnectionException;
	RSSResults addGuest(Guest guest, Event event, Promoter promoter, GuestList gl) throws ConnectionException;
	/**
	 * impressions, listed and tickets are counts reported for one event and guest.
	 */
	RSSResults updateStats(Event event, Guest guest, int impressions, int listed, int tickets) throws ConnectionException;
	RSSResults rankEvent(Event event, Guest guest, float rank, String comments) throws ConnectionException;
	RSSResults bannerUpdate(Banner banner, Guest guest, int view, int clickcount) throws ConnectionException;
}
