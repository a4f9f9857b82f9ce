/*
 * Robolectric tests for banners and event statistics, matching clicks on screen against counters
 * read back from the backend. Each test starts from a reseeded backend. shown, counts and stats
 * read the server's counters through the app's own connection, and numbers parses the returned
 * strings, so a test can wait until a click has been counted.
 */
package com.jalrenor.inloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalrenor.android.views.CalendarGridAdapter;
import com.jalrenor.datamodel.Banner;
import com.jalrenor.datamodel.BannerList;
import com.jalrenor.datamodel.Event;
import com.jalrenor.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	private InLoopApplication app;

	@Before
	public void setUp() {
		AppHost.startBackend();
		app = (InLoopApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void weightedPickIsShownAfterEachDayCountedAndOpensItsLink() throws Exception {
		InLoopActivity calendar = AppHost.startApp();
		// Waits for the first impression before taking the baseline, so the later rise comes from
		// the day change.
		AppHost.idleUntil(() -> shown() >= 1);
		int before = shown();
		for (View cell : AppHost.findAll(calendar.getWindow().getDecorView(), R.id.calendar_day_gridcell))
			if (cell.isShown() && !((CalendarGridAdapter.GridCell) cell.getTag()).Date.equals(DateUtils.today().getTime())) {
				cell.performClick();
				break;
			}
		// A rise in the summed impressions shows the banner was shown again after the new day
		// loaded.
		AppHost.idleUntil(() -> shown() > before);
		((ImageView) AppHost.findShown(calendar, R.id.addBanner)).performClick();
		// banner 1 links to an events:// search, banner 2 to a web page
		Intent link = AppHost.nextStartedActivity();
		final int id = link.getComponent() != null ? 1 : 2;
		assertEquals(id == 1 ? "events://event/101" : "http://127.0.0.1:18089/tickets/106", link.getDataString());
		// Index 1 is the click counter; the wait ends only when exactly one click reached the
		// server.
		AppHost.idleUntil(() -> counts(id)[1] == 1);
		// weights 2 and 1: the first banner takes about two picks in three
		BannerList list = app.getBanners().getBannerList();
		int first = 0;
		// 3000 draws with weights 2 and 1 give an expected 2000 for banner 1. The standard
		// deviation is about 26, so the 1800 to 2200 band is roughly eight of them wide on each
		// side.
		for (int i = 0; i < 3000; i++)
			if (list.getNextBanner().BannerID == 1)
				first++;
		assertTrue(first + " of 3000", first > 1800 && first < 2200);
	}

	@Test
	public void withoutBannersTheBundledOneLinksToTheSite() throws Exception {
		// Set before the app starts, so the first load uses only this location, for which the test
		// expects no banners and one listed event.
		app.getProfile().Locations = new ArrayList<String>(Arrays.asList("Miami"));
		InLoopActivity calendar = AppHost.startApp();
		AppHost.idleUntil(() -> {
			ListView list = AppHost.findShown(calendar, R.id.eventListing);
			// Waiting for the row means loading has run before the empty banner list is checked.
			return list != null && list.getAdapter().getCount() == 1;
		});
		assertTrue(app.getBanners().getBannerList().isEmpty());
		ImageView banner = AppHost.findShown(calendar, R.id.addBanner);
		assertNotNull(banner.getDrawable());
		banner.performClick();
		Intent link = AppHost.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The bundled banner links to the backend's root URL.
		assertEquals("http://127.0.0.1:18089", link.getDataString());
	}

	@Test
	public void eventImpressionsListedAndTicketClicksReachTheServer() {
		AppHost.registerJane();
		InLoopActivity calendar = AppHost.startApp();
		AppHost.idleUntil(() -> {
			ListView list = AppHost.findShown(calendar, R.id.eventListing);
			return list != null && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.event_name) != null;
		});
		View row = ((ListView) AppHost.findShown(calendar, R.id.eventListing)).getChildAt(0);
		calendar.openContextMenu(row);
		// The tickets pick opens that event's ticket URL on the backend port.
		calendar.onContextItemSelected(new RoboMenuItem(R.id.popup_tickets));
		assertEquals("http://127.0.0.1:18089/tickets/101", AppHost.nextStartedActivity().getDataString());
		calendar.onContextItemSelected(new RoboMenuItem(R.id.popup_guestlist));
		row.performClick();
		AppHost.launchNext();
		AppHost.idleUntil(() -> {
			int[] stats = stats(101);
			// The first counter must be at least one and the other two exactly one, so no action
			// was counted twice.
			return stats[0] >= 1 && stats[1] == 1 && stats[2] == 1;
		});
	}

	/** The banners' impressions on the server, read back through an update that adds nothing. */
	private int shown() {
		// Index 0 of each banner's counters; the sum covers whichever banner was picked.
		return counts(1)[0] + counts(2)[0];
	}

	private int[] counts(int bannerId) {
		Banner banner = new Banner();
		banner.BannerID = bannerId;
		try {
			return numbers(app.getConnection().bannerUpdate(banner, null, 0, 0).getDataArray());
		} catch (Exception e) {
			// Failures become assertion errors because these calls run inside BooleanSupplier
			// lambdas, which cannot throw checked exceptions.
			throw new AssertionError(e);
		}
	}

	private int[] stats(int eventId) {
		Event event = new Event();
		event.EventID = eventId;
		try {
			return numbers(app.getConnection().updateStats(event, null, 0, 0, 0).getDataArray());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Parses each returned string in order; a non-numeric entry throws NumberFormatException.
	 */
	private static int[] numbers(String[] data) {
		int[] numbers = new int[data.length];
		for (int i = 0; i < data.length; i++)
			numbers[i] = Integer.parseInt(data[i]);
		return numbers;
	}
}
