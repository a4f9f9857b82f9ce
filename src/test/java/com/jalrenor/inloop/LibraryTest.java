/*
 * Robolectric tests of library pieces the app builds on: the swipe container, the promoter row
 * adapter, the image downloader, the banner parser, equality on data objects, and RSS connection
 * calls against the local backend. setUp starts the backend and takes the application's
 * connection, so the tests can call searches, event updates and guest-list mail directly. Each
 * test builds its own host activity or objects, and the swipe helper feeds synthetic touch strokes
 * and then lets the main looper run.
 */
package com.jalrenor.inloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenor.android.ImageDownloader;
import com.jalrenor.android.views.PromoterListAdapter;
import com.jalrenor.android.views.ViewSwiper;
import com.jalrenor.datamodel.Banner;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.GuestList;
import com.jalrenor.datamodel.Promoter;
import com.jalrenor.datamodel.RSSConfig;
import com.jalrenor.datamodel.RSSConfigItem;
import com.jalrenor.datamodel.Region;
import com.jalrenor.datamodel.Venue;
import com.jalrenor.datamodel.parsers.BannerParser;
import com.jalrenor.datamodel.rss.RSSConnection;
import com.jalrenor.utils.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private RSSConnection conn;

	@Before
	public void setUp() {
		AppHost.startBackend();
		// The cast relies on the app's connection being the RSS implementation; any other type
		// fails here with a ClassCastException.
		conn = (RSSConnection) ((InLoopApplication) RuntimeEnvironment.getApplication()).getConnection();
	}

	@Test
	public void viewSwiperFlipsOnARecognisedSwipeAndItsListenerCanVeto() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewSwiper swiper = new ViewSwiper(activity);
		for (int i = 0; i < 3; i++)
			swiper.getFlipper().addView(new TextView(activity));
		activity.setContentView(swiper);
		// A stroke from x 300 to 20 moves forward, from index 0 to 1.
		swipe(swiper, 300, 20);
		assertEquals(1, swiper.getCurrentIndex());
		final List<String> asked = new ArrayList<String>();
		// East returns false and vetoes the flip, while west returns true and lets it happen.
		swiper.setOnSwipeListener(new ViewSwiper.OnSwipeListener() {
			public boolean onSwipeEast(View nextView, int page) {
				asked.add("east " + page);
				return false;
			}

			public boolean onSwipeWest(View nextView, int page) {
				asked.add("west " + page);
				return true;
			}
		});
		swipe(swiper, 300, 20);
		// The forward stroke asked onSwipeEast and was vetoed, so the index stays 1.
		assertEquals(1, swiper.getCurrentIndex());
		swipe(swiper, 20, 300);
		assertEquals(0, swiper.getCurrentIndex());
		// Each call is given the index it would move to: 2 when moving forward from 1, 0 when
		// moving back from 1.
		assertEquals("[east 2, west 0]", asked.toString());
	}

	@Test
	public void promoterListAdapterShowsPromotersInListChoiceRows() throws Exception {
		// Event 101's promoters, as the backend serves them; the test expects two.
		List<Promoter> promoters = conn.searchEventsByID("101").Events.get(0).PromoterList;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PromoterListAdapter adapter = new PromoterListAdapter(activity, promoters);
		final Promoter[] clicked = new Promoter[1];
		// The listener gets the Promoter from the ViewHolder that the adapter stores as the row's
		// tag.
		adapter.setOnClickListener(v -> clicked[0] = ((PromoterListAdapter.ViewHolder) v.getTag()).Promoter);
		assertEquals(2, adapter.getCount());
		// With no convertView the adapter inflates a new row.
		View row = adapter.getView(0, null, new FrameLayout(activity));
		assertEquals("Night Crew", ((TextView) row.findViewById(R.id.choiceTitle)).getText().toString());
		assertEquals("Pay at the door", ((TextView) row.findViewById(R.id.choiceDescription)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.choiceIcon).getVisibility());
		// The old row is passed back as convertView with no parent and must be rebound to position
		// 1.
		row = adapter.getView(1, row, null);
		assertEquals("Sunrise Collective", ((TextView) row.findViewById(R.id.choiceTitle)).getText().toString());
		row.performClick();
		// assertSame: the click reports the adapter's own Promoter object, not a copy.
		assertSame(promoters.get(1), clicked[0]);
	}

	@Test
	public void imageDownloaderCountsAnImageOnceItShowsAndRestartsAStoppedPool() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView view = new ImageView(activity);
		List<Object> tagsAtCompletion = new ArrayList<Object>();
		int[] attempts = {0};
		ImageDownloader loader = new ImageDownloader(activity, null, new ImageDownloader.ImageURLDecoder() {
			public Bitmap loadBitmap(String url) {
				// not in the cache yet on the first attempt
				return attempts[0]++ == 0 ? null : Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
			}

			public void initialDownloadComplete() {
				tagsAtCompletion.add(view.getTag());
			}
		});
		// With one image expected, initialDownloadComplete should fire once that image has shown.
		loader.setExpectedCount(1);
		// The shared pool is stopped before the download, so download itself must bring it back
		// for the image to load.
		ImageDownloader.shutdownExecutorService();
		loader.download("flyer.png", view);
		AppHost.idleUntil(() -> "flyer.png".equals(view.getTag()));
		// Exactly one completion, and by then the view's tag already held the URL.
		assertEquals("[flyer.png]", tagsAtCompletion.toString());
	}

	@Test
	public void bannerPromoterTagsComeInEitherOrderAndNoonStampsStayNoon() throws Exception {
		String xml = "<rss><channel><entry><im:last_update update_time=\"2026-12-16 12:30:00\"/>"
			+ "<im:banner_promoter_id>p5</im:banner_promoter_id><im:banner_promoter>Night Crew</im:banner_promoter></entry></channel></rss>";
		Banner banner = new BannerParser().parseRSS(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getBanner(0);
		assertEquals("p5", banner.Promoter.PromoterID);
		assertEquals("Night Crew", banner.Promoter.Name);
		Calendar stamp = Calendar.getInstance();
		stamp.setTime(banner.LastUpdated);
		// A 12:30 stamp must still read hour 12 on the 24-hour clock after parsing.
		assertEquals(12, stamp.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void guestListsReadTheirManualFlagAndASearchStopsAtItsEndDate() throws Exception {
		for (GuestList list : conn.searchEventsByID("101").Events.get(0).GuestLists)
			assertEquals(list.ListID == 12, list.Manual);
		Calendar end = DateUtils.today();
		end.add(Calendar.DATE, 3);
		// An empty query with an end date three days ahead; the test expects four events by then.
		List<Event> found = conn.searchEvents("", null, end.getTime(), false, null, null).Events;
		assertEquals(4, found.size());
		for (Event event : found)
			assertFalse(event.getEventDate().after(end.getTime()));
	}

	@Test
	public void eventsEqualByIdHashAlikeAndConfigsAndRegionsKeepTheirFields() {
		Event event = new Event("Launch Party"), renamed = new Event("Launch Party (moved)"), undated = new Event("Launch Party");
		event.EventID = renamed.EventID = 7;
		event.EventDate = new Date();
		undated.EventID = 8;
		// Equal IDs make the events equal and hash alike despite different names, so the set keeps
		// one.
		assertEquals(1, new HashSet<Event>(Arrays.asList(event, renamed)).size());
		assertFalse(undated.equals(event));
		RSSConfig config = new RSSConfig();
		// Two fresh configs are not equal, so RSSConfig does not compare by field values.
		assertFalse(config.equals(new RSSConfig()));
		assertFalse(config.equals(new RSSConfigItem(1, "Rock")));
		// The third constructor argument is what getDescription returns.
		assertEquals("Downtown", new Region(3, "New York", "Downtown").getDescription());
	}

	@Test
	public void updateEventCreatesAnEventThatShowEventsLists() throws Exception {
		Calendar day = DateUtils.today();
		day.add(Calendar.DATE, 3);
		Event event = new Event("Launch Party");
		event.EventDate = day.getTime();
		event.EventTime = "9:00 PM - 2:00 AM";
		event.Venue = new Venue("7", "Club Example");
		// Create mode makes the backend assign an ID, which getData returns for the lookup.
		String id = conn.updateEvent(event, Event.CreateMode.Create).getData();
		Event shown = conn.searchEventsByID(id).Events.get(0);
		assertEquals("Launch Party", shown.getName());
		// Compared as date strings because the stored event may carry a different time of day.
		assertEquals(DateUtils.getDateString(day.getTime()).toString(), DateUtils.getDateString(shown.getEventDate()).toString());
		assertEquals("Club Example", shown.Venue.getName());
	}

	@Test
	public void emailGuestlistsGivesTheJsonForADate() throws Exception {
		// The backend's reply is JSON with the date, a count of three, and the mailed events.
		JSONObject json = new JSONObject(conn.emailGuestlists(DateUtils.today().getTime()));
		assertEquals(DateUtils.getDateString(DateUtils.today().getTime()).toString(), json.getString("date"));
		assertEquals(3, json.getInt("count"));
		assertEquals("Saturday Night Sessions", json.getJSONArray("emailed").getJSONObject(0).getString("event"));
	}

	/** A horizontal stroke across the swiper, as a finger draws it, then the time the overlay takes to hand it on. */
	private static void swipe(View view, float fromX, float toX) {
		long start = SystemClock.uptimeMillis();
		// All events sit on y 200 and carry no meta state; only x changes.
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 16, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 200, 0));
		// The up comes 176 ms after the down, one step after the last move.
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 176, MotionEvent.ACTION_UP, toX, 200, 0));
		// Two seconds of main-looper time let posted and delayed work, such as the flip, run
		// before the caller checks the index.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
