package com.jalrenor.inloop;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.Promoter;
import com.jalrenor.datamodel.Venue;
import com.jalrenor.utils.DateUtils;

import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

final static String tag = SearchSuggestionsProvider.class.getSimpleName();
	
/**
 * When true, the next query lists ticketed events first and puts "tickets/" in every row's URI.
 */
public static boolean SearchWithTickets = false;

/**
 * Returns true if Intent response has the "Include Tickets" option enabled.
 */
public static boolean pulseWithTickets() {
	// Read and reset happen under one lock, so a true value is reported once, and a second call
	// returns false until the flag is set again.
	synchronized (lock) {
		boolean result = SearchWithTickets;
		SearchWithTickets = false;
		return result;
	}
}

public static final String URI_SCHEME = "events://";
public static final String SEARCH_TICKETS = "tickets";
public static final String SEARCH_EVENT = "event";
public static final String SEARCH_EVENTS = "events";
public static final String SEARCH_PROMOTER = "promoter";
public static final String SEARCH_PROMOTERS = "promoters";
public static final String SEARCH_ARTISTS = "artists";
public static final String SEARCH_VENUES = "venues";
public static final String AUTHORITY = SearchSuggestionsProvider.class.getName();
/**
 * Column order must match the array order built in createRow, because MatrixCursor.addRow maps
 * values to columns by position.
 */
private static final String[] COLUMNS = {
	BaseColumns._ID,
	SearchManager.SUGGEST_COLUMN_TEXT_1,
	SearchManager.SUGGEST_COLUMN_TEXT_2,
	SearchManager.SUGGEST_COLUMN_INTENT_DATA,
	SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
	SearchManager.SUGGEST_COLUMN_SHORTCUT_ID};
public static final int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

/**
 * Each map is keyed by display name, so a repeated name replaces the earlier entry. The TreeMap
 * keeps each group in case-sensitive String order, which is the order rows appear in a suggestion
 * group.
 */
private static SortedMap<String, Venue> venues = new TreeMap<String, Venue>();
private static SortedMap<String, Event> artists = new TreeMap<String,Event>();
private static SortedMap<String, Event> events = new TreeMap<String,Event>();
private static SortedMap<String, Promoter> promoters = new TreeMap<String,Promoter>();
private static final Object lock = new Object();

public static String getVenueSearchUri(String venueName) {
	return SearchSuggestionsProvider.URI_SCHEME + SearchSuggestionsProvider.SEARCH_VENUES + "/" + venueName; 
}

public static void initSearchData(Context context) {
}
public static void clearSearchData() {
	synchronized (lock) {
		venues.clear();
		artists.clear();
		events.clear();
		promoters.clear();
	}
}
public static void loadSearchData(EventListing listing) {
	// An empty listing adds nothing, and the lock is not taken.
	if (!listing.isEmpty()) {
		synchronized (lock) {
			Log.d(tag, "Loading search cache with event data: " + DateUtils.getDateString(listing.getEventDate()));
			for (Event e : listing.Events) {
				// Only events with tickets go into the events map, which is read only by the
				// ticket branch of queryCustom.
				if (e.hasTickets()) {
					events.put(e.getName(), e);
				}
				// A non-null PromoterList takes precedence, and the single Promoter is used only
				// when the list is null.
				if (e.PromoterList != null) {
					for (Promoter p : e.PromoterList) {
						promoters.put(p.getName(), p);
					}
				} else if (e.Promoter != null) {
					promoters.put(e.Promoter.getName(), e.Promoter);
				}
				if (e.Venue != null) {
					venues.put(e.Venue.getName(), e.Venue);
				}
				if (e.DJLineup != null) {
					for (String artist : e.DJLineup) {
						// Each artist maps to the event being scanned, so an artist in several
						// events keeps the last one seen.
						artists.put(artist, e);
					}
				}
			}
		}
	}
}

public SearchSuggestionsProvider() {
	// Registers the authority and mode with the recent-suggestions base class. query below is
	// overridden, so rows come only from the in-memory maps.
	this.setupSuggestions(AUTHORITY, MODE);
}

private Cursor queryCustom(String query) {

	MatrixCursor cursor = new MatrixCursor(COLUMNS);
	int suggestionId = 0;
	String uri = URI_SCHEME;

	synchronized (lock) {
	if (SearchWithTickets) {
		uri += SEARCH_TICKETS + "/";
		// This fixed first row gets id 0. suggestionId then rises by one per added row, so ids are
		// 0..n-1 in row order.
		cursor.addRow(createRow(suggestionId++, "All", "Tickets", uri));
		for (Entry<String, Event> pairs : events.entrySet()) {
			// Expired events are skipped even though they stay in the map.
			if (!pairs.getValue().isExpired()) {
				// The query arrives already lowercased, so matching is a case-insensitive
				// substring test. For example, "loft" matches "The Loft", and an empty query
				// matches every entry.
				if ("".equals(query) || pairs.getKey().toLowerCase().contains(query)) {
					cursor.addRow(createRow(suggestionId++, pairs.getKey().toString(), "Event", uri + SEARCH_EVENTS + "/" + pairs.getKey().toString()));
				}
			}
		}
	}
	for (Entry<String, Event> pairs : artists.entrySet()) {
		if ("".equals(query) || pairs.getKey().toLowerCase().contains(query)) {
			cursor.addRow(createRow(suggestionId++, pairs.getKey().toString(), "Artist", uri + SEARCH_ARTISTS + "/" + pairs.getKey().toString()));
		}
	}
	for (Entry<String, Venue> pairs : venues.entrySet()) {
		if ("".equals(query) || pairs.getKey().toLowerCase().contains(query)) {
			cursor.addRow(createRow(suggestionId++, pairs.getKey().toString(), "Venue", uri + SEARCH_VENUES + "/" + pairs.getKey().toString()));
		}
	}
	for (Entry<String, Promoter> pairs : promoters.entrySet()) {
		if ("".equals(query) || pairs.getKey().toLowerCase().contains(query)) {
			cursor.addRow(createRow(suggestionId++, pairs.getKey().toString(), "Promoter", uri + SEARCH_PROMOTERS + "/" + pairs.getKey().toString()));
		}
	}
	}
	return cursor;
}

private Object[] createRow(Integer id, String text1, String text2, String uri) {
	// SUGGEST_NEVER_MAKE_SHORTCUT keeps these rows from being saved as shortcuts.
	return new Object[] {
		id,
		text1,
		text2,
		uri,
		Intent.ACTION_VIEW,
		SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT
	};
}

@Override
public Cursor query(Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sortOrder) {
	// Uses only the first selection argument. A null value becomes "", which lists everything.
	String query = selectionArgs[0];
	String lowercaseQuery = (query == null) ? "" : query.toLowerCase();
	return queryCustom(lowercaseQuery);
}

@Override
public Uri insert(Uri uri, ContentValues values) {
	// Suggestions are read-only, so insert, delete and update all throw.
	throw new UnsupportedOperationException("SearchSuggestionsProvider.insert is not supported");
}

@Override
public int delete(Uri uri, String selection, String[] selectionArgs) {
	throw new UnsupportedOperationException("SearchSuggestionsProvider.delete is not supported");
}

@Override
public int update(Uri uri, ContentValues values, String selection,
		String[] selectionArgs) {
	throw new UnsupportedOperationException("SearchSuggestionsProvider.update is not supported");
}
}
