/*
 * Robolectric tests that start the app against the local backend, open an event from the calendar
 * screen, and drive the event page and the flyer screen. They tap views on the current pager page,
 * then check texts, button states, dialogs and the intents started. Every test gets a fresh
 * backend from setUp and reaches the page through openEvent. The private helpers find views on the
 * venue or flyer pager, pick dialogs out of those Robolectric recorded as shown, and compare
 * button labels and text colours. Some tests change app-wide state, such as the registered guest
 * or the static tickets-search flag, and rely on the order of their own steps.
 */
package com.jalrenor.inloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrenor.android.LocalCache;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.Guest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/** The event page (VenueActivity) and the flyer screen (FlyerActivity), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EventPageTest {
	/**
	 * Ticket and share links are expected to start with this base, so it follows whatever port
	 * AppHost.PORT holds.
	 */
	private static final String SITE = "http://127.0.0.1:" + AppHost.PORT;
	/**
	 * Lets tests read and change backend state directly through the app's connection, registration
	 * and current-event accessors, without going through screens.
	 */
	private final InLoopApplication app = (InLoopApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Each test needs the backend up before the app starts, because the calendar, event, stats
		// and rank calls all go to it.
		AppHost.startBackend();
	}

	@Test
	public void eventPageShowsTheEventAndItsFlyerOnceItArrivesAndStepsThroughTheCalendar() {
		VenueActivity venue;
		// Holding the image cache keeps the flyer download waiting, as on a slow network, until the page shows.
		synchronized (LocalCache.Images) {
			// openEvent returns once the title shows, but the flyer cannot finish downloading
			// while this thread holds the cache lock.
			venue = openEvent("Saturday Night Sessions");
			// tall is false for the placeholder, so this shows the page was drawn before the flyer
			// arrived.
			assertFalse(tall(AppHost.onPage(venue, R.id.venuePager, R.id.flyer)));
		}
		// The download can complete only now that the lock is released, so the test waits for a
		// tall image instead of asserting at once.
		AppHost.idleUntil(() -> tall(AppHost.onPage(venue, R.id.venuePager, R.id.flyer)));
		assertEquals("Club Example", text(venue, R.id.currentEvent));
		assertEquals("12 Main St", text(venue, R.id.event_address));
		assertEquals("New York, NY 10001", text(venue, R.id.event_citystate));
		assertEquals("DJ One, DJ Two, DJ Three", text(venue, R.id.event_lineup));
		assertEquals("$20 before midnight, $30 after", text(venue, R.id.event_price));
		// Compared with today's date in the default locale, so the seeded event must fall on the
		// day the test runs; the pattern gives weekday, month and day with no year.
		assertEquals(new SimpleDateFormat("EEE, MMM d").format(new Date()), text(venue, R.id.event_date));
		assertEquals("10:00 PM - 4:00 AM", text(venue, R.id.event_time));
		assertEquals("Doors 10pm. Call 212-555-0100 for tables.", text(venue, R.id.event_details));
		assertEquals("37", text(venue, R.id.event_guests));
		assertEquals(4.5f, rating(venue), 0.01f);
		// The first event of the day has no earlier one, so the previous button starts disabled.
		assertFalse(AppHost.onPage(venue, R.id.venuePager, R.id.prevEvent).isEnabled());

		AppHost.onPage(venue, R.id.venuePager, R.id.nextEvent).performClick();
		// Stepping is asynchronous; waiting on the title makes the later checks see the second
		// event, not the first.
		AppHost.idleUntil(() -> "After Work Social".equals(text(venue, R.id.event_title)));
		// The second event shows the wider-than-high placeholder, not a downloaded flyer.
		assertFalse(tall(AppHost.onPage(venue, R.id.venuePager, R.id.flyer)));
		assertEquals("Rooftop 230", text(venue, R.id.currentEvent));
		// The second event is the last one of the day, so next is disabled; its tickets button is
		// disabled too.
		assertFalse(AppHost.onPage(venue, R.id.venuePager, R.id.nextEvent).isEnabled());
		assertFalse(AppHost.onPage(venue, R.id.venuePager, R.id.getTickets).isEnabled());
		AppHost.onPage(venue, R.id.venuePager, R.id.prevEvent).performClick();
		AppHost.idleUntil(() -> "Saturday Night Sessions".equals(text(venue, R.id.event_title)));

		// Tapping the venue name starts a search whose data URI carries the venue name as is,
		// space included.
		AppHost.onPage(venue, R.id.venuePager, R.id.currentEvent).performClick();
		Intent search = AppHost.nextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("events://venues/Club Example", search.getDataString());
	}

	@Test
	public void getListedFollowsTheGuestsStateAndTheBackendsReply() throws Exception {
		VenueActivity venue = openEvent("Saturday Night Sessions");
		// With no guest registered, the button shows the list label in orange.
		assertListed(venue, R.string.button_inlooplist, R.color.inloop_orange);
		// Unregistered, the tap asks the guest to register first; its positive button opens the
		// registration screen.
		AppHost.onPage(venue, R.id.venuePager, R.id.getListed).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(venue.getString(R.string.app_register), shadow(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(RegistrationActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());

		// Registers through the application object, so the page's next tap sees a registered guest
		// without the registration screen running.
		register();
		// Two lists: the chooser; the manual Ladies Free list leaves the guest waiting for the promoter.
		AppHost.onPage(venue, R.id.venuePager, R.id.getListed).performClick();
		// Row 1 is the manual list; the reply then leaves the button in the waiting state.
		chooseList(1);
		assertReply("You asked to join the Ladies Free list for Saturday Night Sessions");
		assertListed(venue, R.string.button_wait_for_reply, R.color.inloop_light);
		// Already listed: the resubmit dialog, whose OK goes back to the chooser; VIP confirms at once.
		AppHost.onPage(venue, R.id.venuePager, R.id.getListed).performClick();
		// The guest is already on a list, so the tap opens the resubmit dialog rather than the
		// chooser.
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(venue.getString(R.string.label_guestlist_info), shadow(dialog).getTitle().toString());
		assertEquals(venue.getString(R.string.message_still_attending), ((TextView) dialog.findViewById(R.id.featuredMessage)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Row 0 is the VIP list, which the backend confirms at once, so a promoter message
		// follows.
		chooseList(0);
		assertReply("You are on the VIP list for Saturday Night Sessions");
		// The promoter message shows only after the reply has come back; the label check depends
		// on waiting for it first.
		AppHost.idleUntil(() -> AppHost.onPage(venue, R.id.venuePager, R.id.promoter_message).isShown());
		assertListed(venue, R.string.button_reply_received, android.R.color.white);
		assertTrue(text(venue, R.id.promoter_message).startsWith("You're on the VIP list for Saturday Night Sessions"));

		// No list: attend goes straight to the backend.
		AppHost.onPage(venue, R.id.venuePager, R.id.nextEvent).performClick();
		AppHost.idleUntil(() -> "After Work Social".equals(text(venue, R.id.event_title)));
		// The next event has no guest lists, so the button offers to attend instead.
		assertListed(venue, R.string.button_attendevent, R.color.inloop_cyan);
		AppHost.onPage(venue, R.id.venuePager, R.id.getListed).performClick();
		assertReply("You are attending After Work Social");
		assertListed(venue, R.string.button_attending, android.R.color.white);
	}

	@Test
	public void ticketsOpenTheTicketPageAndCountTheClick() throws Exception {
		VenueActivity venue = openEvent("Saturday Night Sessions");
		AppHost.onPage(venue, R.id.venuePager, R.id.getTickets).performClick();
		Intent browser = AppHost.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// 101 is the event ID that LibraryTest also searches by, so the ticket page is keyed by
		// that event's ID.
		assertEquals(SITE + "/tickets/101", browser.getDataString());
		// The event currently on the page, whose counters are read below.
		Event event = app.getCurrentInfo().getEvent();
		// The backend answers a stats update with its counters: impressions|listed|tickets.
		AppHost.idleUntil(() -> {
			try {
				return app.getConnection().updateStats(event, null, 0, 0, 0).getData().endsWith("|1");
			} catch (Exception e) {
				// Wraps the checked exception so the lambda can serve as a plain condition and a
				// failing backend call fails the test.
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void ratingFromMyEventsSendsRankAndCommentAndThePageShowsThem() throws Exception {
		// Registration has to come first: unregistered, the history menu opens the register dialog
		// instead, as the options-menu test shows.
		register();
		VenueActivity venue = openEvent("Saturday Night Sessions");
		venue.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
		HistoryActivity history = AppHost.launchNext();
		ListView past = (ListView) history.findViewById(R.id.eventHistoryPast);
		// Rows can exist before they are bound; only a row with an event_name view is an event row
		// that can be clicked.
		AppHost.idleUntil(() -> past.getChildCount() > 0 && past.getChildAt(0).findViewById(R.id.event_name) != null);
		past.getChildAt(0).performClick();
		VenueActivity page = AppHost.launchNext();
		AppHost.idleUntil(() -> "Last Saturday".equals(text(page, R.id.event_title)));
		// A past event shows the expired label and colour, and the listing button is disabled.
		assertListed(page, R.string.button_expired, R.color.inloop_expired);
		assertFalse(AppHost.onPage(page, R.id.venuePager, R.id.getListed).isEnabled());

		AppHost.onPage(page, R.id.venuePager, R.id.doComment).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.label_rate_event), shadow(dialog).getTitle().toString());
		// The rate dialog opens filled with the rank and comment the backend already holds for
		// this guest.
		assertEquals("Great night", ((TextView) dialog.findViewById(R.id.rateComment)).getText().toString());
		((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(2);
		((TextView) dialog.findViewById(R.id.rateComment)).setText("Too crowded");
		// OK sends the new rank and comment to the backend.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The page refreshes once the rank has reached the backend, and shows it.
		AppHost.idleUntil(() -> app.getCurrentHistory().getEvent().GuestRank == 2f);
		AppHost.onPage(page, R.id.venuePager, R.id.doComment).performClick();
		// The same dialog reference is read again, because the managed dialog is shown again, not
		// rebuilt; it now holds the values just sent.
		assertEquals(2f, ((RatingBar) dialog.findViewById(R.id.ratingBar)).getRating(), 0.01f);
		assertEquals("Too crowded", ((TextView) dialog.findViewById(R.id.rateComment)).getText().toString());

		AppHost.onPage(page, R.id.venuePager, R.id.nextEvent).performClick();
		// Stepping also works on a page opened from history; the next past event is reached by its
		// title.
		AppHost.idleUntil(() -> "Warehouse Rave".equals(text(page, R.id.event_title)));
	}

	@Test
	public void mapDirectionsAndShareCarryTheVenueAndTheEventLink() {
		VenueActivity venue = openEvent("Saturday Night Sessions");
		AppHost.onPage(venue, R.id.venuePager, R.id.doMap).performClick();
		Intent map = AppHost.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The query joins venue name, address and city-state with spaces, form-encoded as plus
		// signs.
		assertEquals("geo:0,0?q=Club+Example+12+Main+St+New+York,+NY+10001", map.getDataString());
		AppHost.onPage(venue, R.id.venuePager, R.id.doDirections).performClick();
		assertEquals("google.navigation:q=Club+Example+12+Main+St+New+York,+NY+10001", AppHost.nextStartedActivity().getDataString());
		AppHost.onPage(venue, R.id.venuePager, R.id.doShare).performClick();
		// Share goes through a chooser; the ACTION_SEND intent is inside its EXTRA_INTENT.
		Intent share = AppHost.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// Here the lineup is joined with bare commas, unlike the comma-and-space form shown on the
		// page.
		assertTrue(text, text.contains("to see DJ One,DJ Two,DJ Three at Club Example"));
		// The share link carries the same event ID as the ticket link.
		assertTrue(text, text.contains(SITE + "?page_id=267&event_id=101"));
	}

	@Test
	public void optionsMenuOfTheEventPage() {
		VenueActivity venue = openEvent("Saturday Night Sessions");
		venue.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent home = AppHost.nextStartedActivity();
		assertEquals(InLoopActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP brings back the existing calendar screen rather than stacking a new one.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(venue.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tickets)));
		assertTrue(SearchSuggestionsProvider.SearchWithTickets);
		// Reset by hand because a static field can outlive this test and alter later searches.
		SearchSuggestionsProvider.SearchWithTickets = false;
		assertTrue(venue.onOptionsItemSelected(new RoboMenuItem(R.id.menu_find)));
		venue.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		// Refresh only confirms with a toast here; the reload itself is checked in the flyer test.
		assertEquals("Refreshing event information", ShadowToast.getTextOfLatestToast());
		venue.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
		// Unregistered, the history menu asks the guest to register instead of opening history.
		assertEquals(venue.getString(R.string.app_register), shadow(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		venue.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		assertEquals(ProfileActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void flyerScreenShowsTheFlyerScaledToTheScreenAndStepsThroughTheListing() throws Exception {
		VenueActivity venue = openEvent("After Work Social");
		AppHost.onPage(venue, R.id.venuePager, R.id.flyer).performClick();
		Intent intent = AppHost.nextStartedActivity();
		// The flyer screen is told it steps through the calendar listing, the same events the
		// venue pager steps through.
		assertEquals("CALENDAR", intent.getStringExtra("LISTING_TYPE"));
		FlyerActivity flyer = AppHost.launch(intent);
		assertEquals("Rooftop 230", text(flyer, R.id.currentFlyer));
		// The opening event is the last of the day, so the flyer screen's next button is disabled
		// as well.
		assertFalse(AppHost.onPage(flyer, R.id.flyerPager, R.id.nextFlyer).isEnabled());
		RoboMenu menu = new RoboMenu(flyer);
		flyer.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());
		flyer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		assertEquals(ProfileActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
		flyer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
		assertEquals(flyer.getString(R.string.app_register), shadow(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Refresh reloads from the backend: a rank given meanwhile shows on the event page.
		Guest jane = new Guest();
		jane.Email = "jane@example.com";
		// The rank is sent straight to the backend, so only a reload can bring it to the screens.
		app.getConnection().rankEvent(app.getCurrentInfo().getEvent(), jane, 2, "");
		flyer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		// The refresh is triggered from the flyer screen, but the rating is read on the event page
		// still open beneath it.
		AppHost.idleUntil(() -> rating(venue) == 2f);

		AppHost.onPage(flyer, R.id.flyerPager, R.id.prevFlyer).performClick();
		// The earlier event has a downloaded flyer, unlike the placeholder on the opening one.
		AppHost.idleUntil(() -> "Club Example".equals(text(flyer, R.id.currentFlyer)));
		ImageView image = AppHost.onPage(flyer, R.id.flyerPager, R.id.largeFlyer);
		assertTrue(tall(image));
		// The 320-wide flyer is scaled to the display width, 480 px under this test's qualifiers.
		assertEquals(flyer.getWindowManager().getDefaultDisplay().getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		image.performClick();
		// Tapping the large flyer closes the flyer screen.
		assertTrue(flyer.isFinishing());
	}

	/** Starts the app and opens today's event by its row on the calendar screen. */
	private VenueActivity openEvent(String name) {
		InLoopActivity calendar = AppHost.startApp();
		// Waits until the calendar listing has a row with this name, since it loads from the
		// backend.
		AppHost.idleUntil(() -> AppHost.row(AppHost.findShown(calendar, R.id.eventListing), name) != null);
		// Looks the row up again because the waiting lambda keeps nothing.
		AppHost.row(AppHost.findShown(calendar, R.id.eventListing), name).performClick();
		VenueActivity venue = AppHost.launchNext();
		// Returns only once the page shows the chosen event, so callers never see a previous
		// event's texts.
		AppHost.idleUntil(() -> name.equals(text(venue, R.id.event_title)));
		return venue;
	}

	/** Registers the seeded guest Jane as the registration screen does. */
	private void register() throws Exception {
		Guest guest = new Guest();
		guest.FirstName = "Jane";
		guest.LastName = "Doe";
		guest.Email = "jane@example.com";
		// Goes through the app's registration object directly, as the registration screen's submit
		// would.
		app.getRegistration().registerGuest(guest);
	}

	/** Taps a list in the guest-list chooser on screen. */
	private void chooseList(int index) {
		// The chooser is recognised as any dialog with a ListView somewhere in its view tree,
		// since its title and class are not checked.
		Predicate<Dialog> chooser = d -> listIn(d.getWindow().getDecorView()) != null;
		AppHost.idleUntil(() -> showing(chooser) != null);
		ListView lists = listIn(showing(chooser).getWindow().getDecorView());
		// Rows must be laid out before getChildAt can return them; the event has exactly two
		// lists.
		AppHost.idleUntil(() -> lists.getChildCount() == 2);
		lists.getChildAt(index).performClick();
	}

	/** The dialog on screen that matches; managed dialogs are shown again, not built again. */
	private static Dialog showing(Predicate<Dialog> match) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from newest to oldest so the latest matching dialog wins; dismissed dialogs remain
		// in the list and are skipped by isShowing.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && match.test(shown.get(i)))
				return shown.get(i);
		// null when nothing showing matches, which the waiting callers treat as not yet.
		return null;
	}

	private static ListView listIn(View view) {
		// Depth-first, children before the view itself; for a leaf view the loop never runs.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		// The first ListView found wins, or null when the tree has none.
		return view instanceof ListView ? (ListView) view : null;
	}

	private void assertReply(String start) {
		// String.valueOf turns a null message into "null", so a dialog with no message never
		// matches and never throws.
		Predicate<Dialog> reply = d -> d instanceof AlertDialog && String.valueOf(shadow((AlertDialog) d).getMessage()).startsWith(start);
		AppHost.idleUntil(() -> showing(reply) != null);
		// Dismissing the reply means a later assertReply cannot match this old dialog again.
		showing(reply).dismiss();
	}

	private void assertListed(Activity activity, int label, int colour) {
		// Waits for the label because the button's state is updated asynchronously after replies
		// and page changes.
		AppHost.idleUntil(() -> activity.getString(label).equals(text(activity, R.id.getListed)));
		Button button = AppHost.onPage(activity, R.id.venuePager, R.id.getListed);
		// The colour resource is resolved through the activity, so this compares actual colour
		// values, not IDs.
		assertEquals(activity.getColor(colour), button.getCurrentTextColor());
	}

	private static ShadowAlertDialog shadow(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog);
	}

	/** A downloaded flyer is 320x480; the no-flyer placeholder is wider than high. */
	private static boolean tall(ImageView image) {
		// For example a 320x480 flyer gives 480 > 320, so true; the placeholder, a non-bitmap
		// drawable or no drawable gives false.
		return image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() > ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private static float rating(Activity activity) {
		return AppHost.<RatingBar>onPage(activity, R.id.venuePager, R.id.ratingBar).getRating();
	}

	private static String text(Activity activity, int id) {
		// Flyer screens keep their views on the flyer pager and every other screen on the venue
		// pager.
		int pager = activity instanceof FlyerActivity ? R.id.flyerPager : R.id.venuePager;
		TextView view = AppHost.onPage(activity, pager, id);
		// null while the view is not on the current page yet, so waiting conditions can poll
		// without failing.
		return view == null ? null : view.getText().toString();
	}
}
