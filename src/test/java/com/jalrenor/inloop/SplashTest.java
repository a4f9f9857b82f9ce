/*
 * Checks what the splash does when it starts a session: it loads the config and featured message,
 * loads the guest history and banners, preloads days on Wi-Fi, and removes old cache files except
 * history flyers. It also checks the NO_BANNERS and NO_LAUNCH extras and an offline start that
 * reads everything from the cache. Network state is set through Robolectric's ConnectivityManager
 * shadow, and cache contents are checked as files under CacheUtils.getLocalStoragePath.
 */
package com.jalrenor.inloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.jalrenor.android.LocalCache;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.RSSConfig;
import com.jalrenor.inloop.calendar.EventCalendar;
import com.jalrenor.utils.CacheUtils;
import com.jalrenor.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	/**
	 * The Robolectric application, the same instance the launched activities use, so its state can
	 * be read and reset directly.
	 */
	private InLoopApplication app;

	@Before
	public void setUp() {
		AppHost.startBackend();
		app = (InLoopApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void newSessionLoadsConfigHistoryBannersAndPreloadsOnWifi() {
		// Tests that check guest history call AppHost.registerJane before the app starts.
		AppHost.registerJane();
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		InLoopActivity calendar = AppHost.startApp();
		assertEquals("Guest lists are open", app.getFeaturedTitle());
		assertTrue(cached("rss-config.xml") && cached("rss-history.xml"));
		assertTrue(app.getRegistration().getHistoryImageFiles().contains("flyers/e109-7f8c8d.png"));
		// The banner images are fetched in the background, so the test waits for both files
		// instead of asserting at once.
		AppHost.idleUntil(() -> cached("banners/b1-e74c3c.png") && cached("banners/b2-3498db.png"));
		// on Wi-Fi the DaysToLoad (30) days after today are preloaded into the cache
		AppHost.idleUntil(() -> dayCached(1) && dayCached(30));
		assertFalse(calendar.isFinishing());
	}

	@Test
	public void cleanUpKeepsTheHistoryFlyers() throws Exception {
		AppHost.registerJane();
		app.getRegistration().loadEventHistory();
		// Sixty days ago: 60 × 24 × 3600 × 1000 = 5,184,000,000 ms. This exceeds the int range, so
		// the leading 60L keeps the product in long arithmetic.
		long old = System.currentTimeMillis() - 60L * 24 * 3600 * 1000;
		// Every file, history flyers included, is backdated. Only the flyers listed in the loaded
		// event history, and rss-history.xml, are expected to survive the start.
		for (String name : new String[] {"flyers/e109-7f8c8d.png", "flyers/e110-34495e.png", "flyers/e1-old.png", "rss-old.xml", "rss-history.xml"}) {
			File file = CacheUtils.getLocalStoragePath(name);
			file.getParentFile().mkdirs();
			file.createNewFile();
			file.setLastModified(old);
		}
		AppHost.startApp();
		assertTrue(cached("flyers/e109-7f8c8d.png") && cached("flyers/e110-34495e.png") && cached("rss-history.xml"));
		assertFalse(cached("flyers/e1-old.png") || cached("rss-old.xml"));
	}

	@Test
	public void extrasSkipTheCalendarAndTheBanners() {
		// With NO_LAUNCH (from splashIntent) the splash finishes without starting another
		// activity, and with NO_BANNERS it writes no banner list.
		Activity splash = AppHost.launch(splashIntent().putExtra("NO_BANNERS", true));
		AppHost.idleUntil(splash::isFinishing);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(cached("rss-config.xml"));
		assertFalse(cached("rss-banners.xml"));
		// without NO_BANNERS the splash itself loads the banner list and its images
		splash = AppHost.launch(splashIntent());
		AppHost.idleUntil(splash::isFinishing);
		assertNull(shadowOf(app).getNextStartedActivity());
		AppHost.idleUntil(() -> cached("rss-banners.xml") && cached("banners/b1-e74c3c.png"));
	}

	@Test
	public void offlineSessionReadsTheCacheFiles() throws Exception {
		AppHost.registerJane();
		// The first session fills the cache files that the offline session reads later.
		AppHost.startApp().finish();
		AppHost.idleUntil(() -> cached("rss-history.xml") && cached("rss-banners.xml"));
		// forget what the first session holds in memory, as a new process would
		RSSConfig config = app.getRSSConfig();
		app.getCalendar().invalidate();
		app.getRegistration().setEventHistory(null);
		app.getBanners().setBannerList(null);
		// A disconnected mobile network is the active one, so the second start runs offline.
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		InLoopActivity calendar = AppHost.startApp();
		assertNotSame(config, app.getRSSConfig());
		assertEquals("Guest lists are open", app.getFeaturedTitle());
		assertNotNull(app.getRegistration().getHistoryImageFiles());
		assertNotNull(app.getBanners().getBannerList());
		// Two events in the listing means the calendar was filled from the cached files.
		AppHost.idleUntil(() -> {
			ListView list = AppHost.findShown(calendar, R.id.eventListing);
			return list != null && list.getAdapter().getCount() == 2;
		});
	}

	private Intent splashIntent() {
		// SESSION asks for a new session; NO_LAUNCH keeps the splash from opening the calendar
		// afterwards.
		return new Intent(app, SplashActivity.class).putExtra("SESSION", true).putExtra("NO_LAUNCH", true);
	}

	private void network(int type, NetworkInfo.State state) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// ShadowNetworkInfo.newInstance takes the detailed state (null here), the type, subtype 0,
		// available = true, and the connection state.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, 0, true, state));
	}

	private static boolean cached(String name) {
		// Only checks that the file exists; an empty file counts as cached.
		return CacheUtils.getLocalStoragePath(name).exists();
	}

	private boolean dayCached(int days) {
		// dayCached(30) looks at the day 30 days after today. The file is keyed by the calendar's
		// current genres and regions, so it must match the filters that were preloaded.
		Calendar day = DateUtils.today();
		day.add(Calendar.DATE, days);
		EventCalendar calendar = app.getCalendar();
		return LocalCache.RSS.getRSSFile(day.getTime(), calendar.getGenres(), calendar.getRegions()).exists();
	}
}
