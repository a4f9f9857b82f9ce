package com.jalrenor.inloop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() {
		AppHost.startBackend();
		// Static state of the provider outlives the app between tests in one JVM.
		SearchSuggestionsProvider.clearSearchData();
		// The tickets flag is reset as well, since the tickets test expects it to be false until a
		// menu sets it.
		SearchSuggestionsProvider.SearchWithTickets = false;
	}

	@Test
	public void freeTextSearchFromTheMenuGroupsTheMatches() {
		InLoopActivity calendar = AppHost.startApp();
		// The find item only opens the search UI; the query is then delivered as the submit intent
		// the search dialog would send.
		shadowOf(calendar).clickMenuItem(R.id.menu_find);
		SearchActivity search = AppHost.launch(submit("rooftop"));
		awaitResult(search);
		assertEquals("3 events found", search.getTitle().toString());
		// Three matches are split over the three lists and read top to bottom, the earliest first.
		assertEquals(asList("After Work Social", "Rooftop Sunset", "Hip Hop Classics"), rows(search));
		TextView thisPeriod = (TextView) search.findViewById(R.id.labelThisPeriod);
		TextView nextPeriod = (TextView) search.findViewById(R.id.labelNextPeriod);
		// Whether the labels speak of weeks or months is not fixed here, only that the next-period
		// label matches the current one.
		boolean weeks = "This week".equals(thisPeriod.getText().toString());
		assertTrue(weeks || "This month".equals(thisPeriod.getText().toString()));
		assertEquals(weeks ? "Next week" : "Next month", nextPeriod.getText().toString());

		// onNewIntent reuses the open screen; a search with no matches shows a single "No events"
		// row.
		search.onNewIntent(submit("no such party"));
		awaitResult(search);
		assertEquals("No events found", search.getTitle().toString());
		assertEquals(asList("No events"), rows(search));
		// Coming back to the screen, e.g. from an event page, reruns its latest search.
		search.onPause();
		search.onResume();
		awaitResult(search);
		assertEquals("No events found", search.getTitle().toString());
	}

	@Test
	public void afterAFullWeekAnEventPastNextWeekIsListedLater() throws Exception {
		AppHost.seed("event|111|Marathon Warmup|+0|6:00 PM - 8:00 PM|1|7|p5|DJ One|Free||||0|0/0|",
				"event|112|Marathon Main|+0|8:00 PM - 11:00 PM|1|7|p5|DJ One|Free||||0|0/0|",
				"event|113|Marathon Late|+0|11:00 PM - 4:00 AM|1|7|p5|DJ One|Free||||0|0/0|",
				"event|114|Marathon Finale|+21|10:00 PM - 4:00 AM|1|7|p5|DJ One|Free||||0|0/0|");
		AppHost.startApp();
		SearchActivity search = AppHost.launch(submit("marathon"));
		awaitResult(search);
		// With three matches in this period, the next-period list stays empty and the fourth match
		// is listed in the later list, eventSearch.
		assertEquals("This week", ((TextView) search.findViewById(R.id.labelThisPeriod)).getText().toString());
		assertEquals(asList("Marathon Warmup", "Marathon Main", "Marathon Late"), rows(search, R.id.thisPeriodSearch));
		assertEquals(asList(), rows(search, R.id.nextPeriodSearch));
		assertEquals(asList("Marathon Finale"), rows(search, R.id.eventSearch));
	}

	@Test
	public void venueButtonLinkSearchesTheVenue() {
		InLoopActivity calendar = AppHost.startApp();
		AppHost.idleUntil(() -> AppHost.row(AppHost.findShown(calendar, R.id.eventListing), "Saturday Night Sessions") != null);
		AppHost.row(AppHost.findShown(calendar, R.id.eventListing), "Saturday Night Sessions").performClick();
		Activity venue = AppHost.launchNext();
		AppHost.<Button>findShown(venue, R.id.currentEvent).performClick();
		// nextStartedActivity only returns the started intent, so the test launches the search
		// itself with that link.
		Intent link = AppHost.nextStartedActivity();
		assertEquals("events://venues/Club Example", link.getDataString());
		SearchActivity search = AppHost.launch(link);
		awaitResult(search);
		assertEquals(asList("Saturday Night Sessions", "Deep House Night"), rows(search));
	}

	@Test
	public void typedLinksSearchByTypeAndKeepToTickets() {
		InLoopActivity calendar = AppHost.startApp();
		assertEquals(asList("Saturday Night Sessions", "Rooftop Sunset"), rows(view(calendar, "events://artists/DJ Two")));
		assertEquals(asList("Techno Tuesday"), rows(view(calendar, "events://events/Techno")));
		assertEquals(asList("Techno Tuesday", "Bass Society Presents"), rows(view(calendar, "events://promoters/Bass Society")));
		assertEquals(asList("Rooftop Sunset"), rows(view(calendar, "events://event/104")));
		assertEquals(asList("Saturday Night Sessions", "After Work Social", "Rooftop Sunset", "Hip Hop Classics"),
				rows(view(calendar, "events://promoter/p9")));
		assertEquals(asList("Saturday Night Sessions", "Techno Tuesday", "Bass Society Presents", "Deep House Night", "Hip Hop Classics"),
				rows(view(calendar, "events://tickets/")));
		// tickets first, then type and query
		assertEquals(asList("Hip Hop Classics"), rows(view(calendar, "events://tickets/venues/Rooftop 230")));
		// a missing query searches the type for anything
		assertEquals("7 events found", view(calendar, "events://artists").getTitle().toString());
		// An unknown type such as bands finds nothing and shows the "No events" row.
		SearchActivity unknown = view(calendar, "events://bands/Kilo");
		assertEquals("No events found", unknown.getTitle().toString());
		assertEquals(asList("No events"), rows(unknown));
		// too few parts: only logged, the screen stays as it was
		SearchActivity tooShort = AppHost.launch(new Intent(calendar, SearchActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse("events://")));
		AppHost.idleUntil(() -> true);
		// The screen keeps the app name as its title and its result list never gets an adapter.
		assertEquals(calendar.getString(R.string.app_name), tooShort.getTitle().toString());
		assertNull(((ListView) tooShort.findViewById(R.id.eventSearch)).getAdapter());
	}

	@Test
	public void ticketsSearchFromTheMenusKeepsToTickets() {
		InLoopActivity calendar = AppHost.startApp();
		shadowOf(calendar).clickMenuItem(R.id.menu_tickets);
		assertEquals("All Tickets events://tickets/", suggestions("").get(0));
		SearchActivity search = AppHost.launch(submit("rooftop"));
		awaitResult(search);
		// Of the three rooftop matches only Hip Hop Classics remains with tickets on.
		assertEquals(asList("Hip Hop Classics"), rows(search));
		// The flag is cleared after one search, so tickets must be chosen again for the next.
		assertFalse(SearchSuggestionsProvider.SearchWithTickets);

		shadowOf(search).clickMenuItem(R.id.menu_tickets);
		search.onNewIntent(submit("Rooftop Sunset"));
		awaitResult(search);
		// A match without tickets yields this title, which awaitResult also accepts as a finished
		// search.
		assertEquals("Tickets not available", search.getTitle().toString());
	}

	@Test
	public void suggestionsOfferWhatLoadedListingsShowedWithTheirLinks() {
		InLoopActivity calendar = AppHost.startApp();
		// Suggestions come from listings already loaded, so the calendar rows must be shown first.
		AppHost.idleUntil(() -> AppHost.row(AppHost.findShown(calendar, R.id.eventListing), "Saturday Night Sessions") != null);
		// Each suggestion reads as name, kind and link; matching ignores case, as the query ROOF
		// shows, and the DJ rows come back in alphabetical order.
		assertEquals(asList("DJ One Artist events://artists/DJ One", "DJ Three Artist events://artists/DJ Three",
				"DJ Two Artist events://artists/DJ Two"), suggestions("dj"));
		assertEquals(asList("MC Rooftop Artist events://artists/MC Rooftop", "Rooftop 230 Venue events://venues/Rooftop 230"),
				suggestions("ROOF"));
		assertEquals(asList("Night Crew Promoter events://promoters/Night Crew"), suggestions("crew"));

		// A suggestion tap arrives as ACTION_VIEW with the link as data, sent to the searchable
		// activity named in the metadata.
		SearchActivity search = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("events://artists/DJ One"))
				.setComponent(searchable().getSearchActivity()));
		awaitResult(search);
		assertEquals(asList("Saturday Night Sessions", "Deep House Night"), rows(search));
	}

	@Test
	public void resultRowsOpenTheEventTheContextMenuAndTheGuestLists() {
		InLoopActivity calendar = AppHost.startApp();
		AppHost.registerJane();
		// as the banner's link sends it
		SearchActivity search = view(calendar, "events://event/101");
		View row = AppHost.row((ListView) search.findViewById(R.id.eventSearch), "Saturday Night Sessions");
		row.performClick();
		Intent next = AppHost.nextStartedActivity();
		// Event pages opened from search get LISTING_TYPE SEARCH, as history rows get HISTORY.
		assertEquals("SEARCH", next.getStringExtra("LISTING_TYPE"));
		assertEquals("Saturday Night Sessions", AppHost.<TextView>findShown(AppHost.launch(next), R.id.event_title).getText().toString());

		search.openContextMenu(row);
		// An upcoming event offers tickets, the guest list and hype; the past event below offers
		// only rating.
		assertEquals(asList("Buy tickets", "Get on the guest list", "Hype event"), items(ShadowAlertDialog.getLatestAlertDialog()));
		search.onContextItemSelected(new RoboMenuItem(R.id.popup_tickets));
		// The tickets item opens a backend link ending in the event id.
		assertEquals("http://127.0.0.1:" + AppHost.PORT + "/tickets/101", AppHost.nextStartedActivity().getDataString());
		search.onContextItemSelected(new RoboMenuItem(R.id.popup_guestlist));
		Button details = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(search.getString(R.string.button_details), details.getText().toString());
		// Details on the guest-list dialog opens the guest-list screen for the same event.
		details.performClick();
		Activity guestLists = AppHost.launchNext();
		assertEquals("Saturday Night Sessions", AppHost.<TextView>findShown(guestLists, R.id.event_title).getText().toString());

		SearchActivity past = view(calendar, "events://event/109");
		past.openContextMenu(AppHost.row((ListView) past.findViewById(R.id.eventSearch), "Last Saturday"));
		assertEquals(asList("Rate event"), items(ShadowAlertDialog.getLatestAlertDialog()));
	}

	/** The intent the search dialog sends to the searchable activity when the query is submitted. */
	private static Intent submit(String query) {
		// The component comes from the searchable metadata, so the intent reaches whichever
		// activity the manifest declares.
		return new Intent(Intent.ACTION_SEARCH).setComponent(searchable().getSearchActivity()).putExtra(SearchManager.QUERY, query);
	}

	/** A typed link, sent as the app's screens send them. */
	private static SearchActivity view(Context context, String uri) {
		// An explicit intent to SearchActivity with ACTION_VIEW and the link as data; the helper
		// waits for the result before returning.
		Intent i = new Intent(context, SearchActivity.class);
		i.setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		SearchActivity search = AppHost.launch(i);
		awaitResult(search);
		return search;
	}

	private static SearchableInfo searchable() {
		try {
			Context app = RuntimeEnvironment.getApplication();
			return SearchableInfo.getActivityMetaData(app, app.getPackageManager().getActivityInfo(
					new ComponentName(app, SearchActivity.class), PackageManager.GET_META_DATA), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing SearchActivity entry means the test cannot run at all, so it becomes an
			// assertion failure.
			throw new AssertionError(e);
		}
	}

	/** The search dialog's suggestions for the query: text 1, text 2 and intent data of each row. */
	private static List<String> suggestions(String query) {
		Context app = RuntimeEnvironment.getApplication();
		List<String> found = new ArrayList<String>();
		// try-with-resources closes the cursor even when an assertion inside the loop fails.
		try (Cursor c = ((SearchManager) app.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable(), query)) {
			while (c.moveToNext()) {
				// Every suggestion row must open with ACTION_VIEW, matching the intents the search
				// screen handles.
				assertEquals(Intent.ACTION_VIEW, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
				found.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " "
						+ c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)) + " "
						+ c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
			}
		}
		return found;
	}

	private static void awaitResult(SearchActivity search) {
		// Matches titles ending in " found", such as "3 events found" or "No events found", or
		// exactly "Tickets not available".
		AppHost.idleUntil(() -> search.getTitle().toString().matches(".* found|Tickets not available"));
	}

	/** Event names of the rows in the three lists, top to bottom. */
	private static List<String> rows(SearchActivity search) {
		// The three lists in display order: this period, next period, then later.
		return rows(search, R.id.thisPeriodSearch, R.id.nextPeriodSearch, R.id.eventSearch);
	}

	/** Event names of the rows in the lists with the ids, top to bottom. */
	private static List<String> rows(SearchActivity search, int... lists) {
		List<String> names = new ArrayList<String>();
		for (int id : lists) {
			ListView list = (ListView) search.findViewById(id);
			// Hidden lists add no names; each name is cut before " (", so "Last Saturday (5 days
			// ago, ...)" becomes "Last Saturday".
			for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++)
				names.add(((TextView) list.getChildAt(i).findViewById(R.id.event_name)).getText().toString().replaceAll(" \\(.*", ""));
		}
		return names;
	}

	private static List<String> items(AlertDialog dialog) {
		List<String> titles = new ArrayList<String>();
		// The context menu is shown as an alert dialog whose list adapter holds the item titles.
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(adapter.getItem(i).toString());
		return titles;
	}
}
