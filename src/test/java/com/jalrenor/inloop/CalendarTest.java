/*
 * Robolectric tests for the calendar screen, the search screen and the event page, run at a fixed
 * screen size so the month grid and list are laid out. Each test reseeds the backend, starts the
 * app through the splash, and waits until the event list shows the expected names in order.
 * Helpers find day cells by their offset from today and read context menus from the dialogs they
 * open. Other helpers settle pager scrolls by calling computeScroll themselves. Server-side
 * effects are checked through the app's connection, for example rank counts looked up by event id.
 */
package com.jalrenor.inloop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrenor.android.views.CalendarGridAdapter;
import com.jalrenor.android.views.EventListAdapter;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The fixed screen qualifiers give the pagers a real width, so the page-offset and visibility
 * checks in AppHost have positions to compare.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1000dp-mdpi")
public class CalendarTest {

	@Before
	public void setUp() {
		AppHost.startBackend();
	}

	@Test
	public void monthPagerMarksTodayAndLoadsTheTappedDay() {
		InLoopActivity activity = AppHost.startApp();
		// Waiting for today's rows means the grid is laid out and today's load is done before any
		// cell is read.
		waitRows(activity, "Saturday Night Sessions", "After Work Social");
		CalendarGridAdapter grid = (CalendarGridAdapter) ((GridView) AppHost.findShown(activity, R.id.calendar)).getAdapter();
		Button today = dayCell(activity, 0);
		// Today starts out selected, so it carries the selected background.
		assertSame(grid.getBackgroundOn(), today.getBackground());

		// Techno Tuesday is in two days, Last Saturday five days ago: whichever this month's grid holds
		int eventDay = dayCell(activity, 2) != null ? 2 : -5;
		dayCell(activity, eventDay).performClick();
		// The popup label shows the tapped day's short weekday name.
		assertEquals(DateUtils.getShortWeekdayString(day(eventDay)), ((TextView) AppHost.findShown(activity, R.id.calendarPopup)).getText().toString());
		waitRows(activity, eventDay == 2 ? "Techno Tuesday" : "Last Saturday");
		// Once another day is selected, today switches from the selected background to its today
		// background.
		assertSame(grid.getBackgroundToday(), today.getBackground());
		// The day next to today, on whichever side is in this grid, has no events and shows the
		// placeholder row.
		dayCell(activity, dayCell(activity, 1) != null ? 1 : -1).performClick();
		waitRows(activity, "No events");

		// Each turn waits for the pager to settle and the title to match the given offset from the
		// current month. The sequence goes forward twice, back once, then swipes forward and back,
		// and the title button returns to offset 0.
		turn(activity, () -> AppHost.findShown(activity, R.id.nextMonth).performClick(), 1);
		turn(activity, () -> AppHost.findShown(activity, R.id.nextMonth).performClick(), 2);
		turn(activity, () -> AppHost.findShown(activity, R.id.prevMonth).performClick(), 1);
		// A leftward drag of 200 px moves forward a month; a rightward drag moves back one.
		turn(activity, () -> swipe(activity, -200), 2);
		turn(activity, () -> swipe(activity, 200), 1);
		turn(activity, () -> AppHost.findShown(activity, R.id.currentMonth).performClick(), 0);
	}

	@Test
	public void refreshReloadsTheSelectedDayFromTheBackend() throws Exception {
		InLoopActivity activity = AppHost.startApp();
		waitRows(activity, "Saturday Night Sessions", "After Work Social");
		// A guest rates After Work Social, which the backend now ranks first
		app().getConnection().rankEvent(event(AppHost.row(list(activity), "After Work Social")), AppHost.registerJane(), 5, "");
		// Refresh reloads the selected day, here today, so the two rows must swap.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitRows(activity, "After Work Social", "Saturday Night Sessions");
	}

	@Test
	public void refreshOnAMonthWithNoSelectedDayLeavesThePage() {
		InLoopActivity activity = AppHost.startApp();
		waitRows(activity, "Saturday Night Sessions", "After Work Social");
		turn(activity, () -> AppHost.findShown(activity, R.id.nextMonth).performClick(), 1);
		// Two months ahead no day is selected, so the refresh has no day to reload.
		turn(activity, () -> AppHost.findShown(activity, R.id.nextMonth).performClick(), 2);
		List<String> shown = rows(list(activity));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		// An always-true condition idles exactly once, letting anything the refresh posted run
		// before the rows are compared.
		AppHost.idleUntil(() -> true);
		assertEquals(shown, rows(list(activity)));
	}

	@Test
	public void eventRowsOpenTheEventPageAndAContextMenuByTheEventsState() {
		InLoopActivity activity = AppHost.startApp();
		waitRows(activity, "Saturday Night Sessions", "After Work Social");
		// Closes the start-up welcome dialog, so later calls to latest() see the dialogs the test
		// opens.
		latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// The items depend on the event's state. Picking tickets must open the event's ticket URL.
		assertEquals(asList("Buy tickets", "Get on the guest list", "Hype event"), contextMenu(activity, AppHost.row(list(activity), "Saturday Night Sessions"), R.id.popup_tickets));
		assertEquals("http://127.0.0.1:" + AppHost.PORT + "/tickets/101", AppHost.nextStartedActivity().getDataString());

		// Attending needs registration: the dialog asks for it and leads to the registration screen
		assertEquals(asList("Attend", "Hype event"), contextMenu(activity, AppHost.row(list(activity), "After Work Social"), R.id.popup_attend));
		assertEquals(activity.getString(R.string.message_not_registered), shadowOf(latest()).getMessage());
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(RegistrationActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());

		// Five days ago may fall in the previous month; the pager then turns back one month first.
		if (dayCell(activity, -5) == null)
			turn(activity, () -> AppHost.findShown(activity, R.id.prevMonth).performClick(), -1);
		dayCell(activity, -5).performClick();
		waitRows(activity, "Last Saturday");
		// A past event offers only rating; 0 picks nothing.
		assertEquals(asList("Rate event"), contextMenu(activity, AppHost.row(list(activity), "Last Saturday"), 0));

		// A plain click opens the event page, which is launched and must show the same title.
		AppHost.row(list(activity), "Last Saturday").performClick();
		assertEquals("Last Saturday", ((TextView) AppHost.findShown(AppHost.launchNext(), R.id.event_title)).getText().toString());
	}

	@Test
	public void calendarDialogsActOnTheCurrentEvent() throws Exception {
		seedWithAfterparty();
		InLoopActivity activity = AppHost.startApp();
		waitRows(activity, "Saturday Night Sessions", "After Work Social", "Rooftop Afterparty");
		latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// The chooser for the first event lists that event's two seeded guest lists.
		AlertDialog chooser = guestListChooser(activity, list(activity), "Saturday Night Sessions");
		assertEquals(asList("VIP", "Ladies Free"), choices(chooser));
		// On this chooser the positive button is labelled cancel. Pressing it must start nothing,
		// which is checked after idling.
		assertEquals(activity.getString(R.string.button_cancel), chooser.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The negative button opens the full guest-list screen.
		guestListChooser(activity, list(activity), "Saturday Night Sessions").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(GuestListActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
		// Rooftop Afterparty's own lists must appear, proving the chooser follows the long-pressed
		// event rather than an earlier one.
		chooseAndWaitForTheReply(guestListChooser(activity, list(activity), "Rooftop Afterparty"));

		contextMenu(activity, AppHost.row(list(activity), "Saturday Night Sessions"), R.id.popup_hype);
		assertEquals(activity.getString(R.string.label_hype_event), shadowOf(latest()).getTitle());
		latest().dismiss();
		contextMenu(activity, AppHost.row(list(activity), "After Work Social"), R.id.popup_hype);
		// Rating from the second event's dialog must count for 102 and leave 101 unchanged.
		rateAndWait(latest(), 102, 101);
	}

	@Test
	public void optionsMenuSearchesAndOpensMyEventsAndTheProfile() {
		InLoopActivity activity = AppHost.startApp();
		waitRows(activity, "Saturday Night Sessions", "After Work Social");
		latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_find));
		// The search dialog's presence is read by reflection through the activity's search
		// manager.
		Object searchManager = ReflectionHelpers.getField(activity, "mSearchManager");
		assertNotNull(ReflectionHelpers.getField(searchManager, "mSearchDialog"));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tickets));
		assertTrue(SearchSuggestionsProvider.pulseWithTickets());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
		// Without registration the history item shows the register dialog instead of opening
		// history.
		assertEquals(activity.getString(R.string.app_register), shadowOf(latest()).getTitle());
		AppHost.registerJane();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
		Intent history = AppHost.nextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("REFRESH", history.getAction());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		assertEquals(ProfileActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startUpShowsTheWelcomeThenTheFeaturedMessageThenTips() {
		InLoopActivity activity = AppHost.startApp();
		// The first start shows the welcome, which the negative button closes.
		assertEquals(activity.getString(R.string.label_welcome), shadowOf(latest()).getTitle());
		latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Hyping needs registration too: the same dialog, now asking for it, leads to registration
		waitRows(activity, "Saturday Night Sessions", "After Work Social");
		contextMenu(activity, AppHost.row(list(activity), "After Work Social"), R.id.popup_hype);
		assertEquals(activity.getString(R.string.app_register), shadowOf(latest()).getTitle());
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(RegistrationActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());

		AppHost.registerJane();
		// After registration, the next start shows the server's featured message instead. Its
		// positive button opens a tickets search.
		AppHost.startApp();
		assertEquals("Guest lists are open", shadowOf(latest()).getTitle());
		assertEquals("Get on the list for tonight's parties.", ((TextView) latest().findViewById(R.id.featuredMessage)).getText().toString());
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent search = AppHost.nextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("events://tickets/", search.getDataString());

		// A third start shows a tip. Clearing its box and confirming must turn ShowTips off; the
		// wait allows for the setting to change after the click returns.
		AppHost.startApp();
		assertEquals("Long-press an event to get on the guest list.", ((TextView) latest().findViewById(R.id.featuredTip)).getText().toString());
		CheckBox keepShowing = (CheckBox) latest().findViewById(R.id.checkTips);
		assertTrue(keepShowing.isChecked());
		keepShowing.setChecked(false);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil(() -> !app().getSettings().ShowTips);
	}

	@Test
	public void leapYearMarchStartsAfterFebruary29() {
		// March 1, 2028 is a Wednesday: the first week shows February 27 to 29
		CalendarGridAdapter march = new CalendarGridAdapter(app(), 3, 2028);
		// Items 7 to 10 must run from the last three days of February into the 1st.
		assertEquals(asList("27", "28", "29", "1"), asList(march.getItem(7), march.getItem(8), march.getItem(9), march.getItem(10)));
	}

	@Test
	public void searchScreenDialogsActOnTheCurrentEvent() throws Exception {
		seedWithAfterparty();
		AppHost.startApp();
		// With the guest registered by the seed helper, the start-up dialog is the featured
		// message, whose positive button opens the search screen.
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SearchActivity search = AppHost.launchNext();
		View results = search.getWindow().getDecorView();
		// Both the added event and Techno Tuesday must be present before the results are used.
		AppHost.idleUntil(() -> AppHost.row(results, "Rooftop Afterparty") != null && AppHost.row(results, "Techno Tuesday") != null);

		assertEquals(asList("VIP", "Ladies Free"), choices(guestListChooser(search, results, "Saturday Night Sessions")));
		latest().dismiss();
		chooseAndWaitForTheReply(guestListChooser(search, results, "Rooftop Afterparty"));

		contextMenu(search, AppHost.row(results, "Saturday Night Sessions"), R.id.popup_hype);
		latest().dismiss();
		contextMenu(search, AppHost.row(results, "Techno Tuesday"), R.id.popup_hype);
		// The rating from Techno Tuesday's dialog must count for 103, not 101.
		rateAndWait(latest(), 103, 101);
	}

	@Test
	public void eventPageDialogsActOnTheCurrentEvent() throws Exception {
		seedWithAfterparty();
		InLoopActivity activity = AppHost.startApp();
		waitRows(activity, "Saturday Night Sessions", "After Work Social", "Rooftop Afterparty");
		latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.row(list(activity), "Saturday Night Sessions").performClick();
		// The event page opens on Saturday Night Sessions; its pager steps through the other
		// events.
		Activity venue = AppHost.launchNext();

		AppHost.findShown(venue, R.id.getListed).performClick();
		assertEquals(asList("VIP", "Ladies Free"), choices(latest()));
		latest().dismiss();
		// Every page has a comment button with the same id, so it is taken from the current page.
		AppHost.<View>onPage(venue, R.id.venuePager, R.id.doComment).performClick();
		latest().dismiss();
		// Moves the pager to the next event and waits until its title shows it.
		nextEvent(venue, "After Work Social");
		AppHost.<View>onPage(venue, R.id.venuePager, R.id.doComment).performClick();
		rateAndWait(latest(), 102, 101);
		nextEvent(venue, "Rooftop Afterparty");
		// getListed is found by visibility, so it belongs to the current page.
		AppHost.findShown(venue, R.id.getListed).performClick();
		chooseAndWaitForTheReply(latest());
	}

	/** The seed data plus Rooftop Afterparty tonight, with tickets and two guest lists of its own. */
	private static void seedWithAfterparty() throws Exception {
		// Records in the backend's pipe-separated data format, added to its standard seed.
		AppHost.seed("event|111|Rooftop Afterparty|+0|11:00 PM - 3:00 AM|1|9|p9|Sunny|$15|15|/tickets/111|27ae60|0|0/0|After the sunset.",
				"list|21|111|p9|Early Entry|1|false|0||Free before midnight|Free entry before midnight.|sunrise@events.example",
				"list|22|111|p9|Table Booking|2|true|100||Table for four|Bottle service.|sunrise@events.example");
		// Registered so the guest-list and rating actions in these tests go ahead without the
		// register prompt.
		AppHost.registerJane();
	}

	private static InLoopApplication app() {
		return (InLoopApplication) RuntimeEnvironment.getApplication();
	}

	private static AlertDialog latest() {
		// Context menus show up as alert dialogs here as well, which contextMenu relies on.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Date day(int offset) {
		// Offsets are added with Calendar, so they cross month and year ends.
		Calendar cal = DateUtils.today();
		cal.add(Calendar.DAY_OF_MONTH, offset);
		return cal.getTime();
	}

	private static Button dayCell(InLoopActivity activity, int offset) {
		for (Button cell : AppHost.<Button>findAll(AppHost.findShown(activity, R.id.calendar), R.id.calendar_day_gridcell))
			if (((CalendarGridAdapter.GridCell) cell.getTag()).Date.equals(day(offset)))
				return cell;
		return null;
	}

	private static View list(InLoopActivity activity) {
		return AppHost.findShown(activity, R.id.eventListing);
	}

	private static List<String> rows(View list) {
		// Names in view-tree order, including any placeholder row such as "No events".
		List<String> names = new ArrayList<String>();
		for (TextView name : AppHost.<TextView>findAll(list, R.id.event_name))
			names.add(name.getText().toString());
		return names;
	}

	private static void waitRows(InLoopActivity activity, String... names) {
		// Exact list equality, so both order and count must match.
		AppHost.idleUntil(() -> rows(list(activity)).equals(asList(names)));
	}

	private static com.jalrenor.datamodel.Event event(View row) {
		return ((EventListAdapter.ViewHolder) row.getTag()).Event;
	}

	/** Long-presses the row and picks the item (0: none); returns the context menu's items. */
	private static List<String> contextMenu(Activity activity, View row, int item) {
		// The menu opens as a dialog. Its items are read from the dialog's list, then it is
		// dismissed and the pick goes straight to onContextItemSelected.
		activity.openContextMenu(row);
		AlertDialog menu = latest();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		menu.dismiss();
		if (item != 0)
			activity.onContextItemSelected(new RoboMenuItem(item));
		return items;
	}

	private static AlertDialog guestListChooser(Activity activity, View list, String name) {
		contextMenu(activity, AppHost.row(list, name), R.id.popup_guestlist);
		return latest();
	}

	private static List<String> choices(AlertDialog chooser) {
		// Idles first so any posted work filling the chooser has run.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (TextView title : AppHost.<TextView>findAll(chooser.getWindow().getDecorView(), R.id.choiceTitle))
			names.add(title.getText().toString());
		return names;
	}

	/** Picks Rooftop Afterparty's Early Entry list and waits for the backend's reply on screen. */
	private static void chooseAndWaitForTheReply(AlertDialog chooser) {
		assertEquals(asList("Early Entry", "Table Booking"), choices(chooser));
		((View) AppHost.findAll(chooser.getWindow().getDecorView(), R.id.choiceContainer).get(0).getParent()).performClick();
		// String.valueOf turns a null message into text, so the check does not throw while the
		// reply is still pending.
		AppHost.idleUntil(() -> String.valueOf(shadowOf(latest()).getMessage()).startsWith("You are on the Early Entry list for Rooftop Afterparty"));
	}

	/** Gives four stars and waits until the backend counts the rating for the event, not the other. */
	private static void rateAndWait(AlertDialog rate, int event, int other) {
		// Both counts are taken before the click so a rise can be detected.
		int ranks = rankCount(event), others = rankCount(other);
		((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Ends on a rise for either event, then fails if the other one rose. A rating sent to the
		// wrong event therefore fails at once instead of timing out.
		AppHost.idleUntil(() -> rankCount(event) > ranks || rankCount(other) > others);
		assertEquals(others, rankCount(other));
	}

	private static int rankCount(int event) {
		try {
			// The first result of the search by id is taken as the event.
			return app().getConnection().searchEventsByID(String.valueOf(event)).Events.get(0).EventRankCount;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String month(Activity activity) {
		return ((Button) AppHost.findShown(activity, R.id.currentMonth)).getText().toString();
	}

	private static String title(int months) {
		Calendar cal = DateUtils.today();
		// Day 1 is set first so the title depends only on the month, not on today's day of month.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, months);
		return DateFormat.format("MMMM yyyy", cal.getTime()).toString();
	}

	/** Runs the action, then plays the host's drawing of the pager's scroll until it settles and done holds. */
	private static void settle(Activity activity, int pagerId, Runnable action, BooleanSupplier done) {
		ViewPager pager = (ViewPager) activity.findViewById(pagerId);
		action.run();
		AppHost.idleUntil(() -> {
			// The pager's scroller advances only when computeScroll is called, which normally
			// happens while drawing. Calling it here steps the scroll on each idle until the
			// offset equals the current page's position.
			pager.computeScroll();
			return pager.getScrollX() == pager.getCurrentItem() * pager.getWidth() && done.getAsBoolean();
		});
	}

	private static void turn(InLoopActivity activity, Runnable action, int months) {
		settle(activity, R.id.inloopPager, action, () -> month(activity).equals(title(months)));
	}

	private static void nextEvent(Activity venue, String name) {
		settle(venue, R.id.venuePager, () -> AppHost.findShown(venue, R.id.nextEvent).performClick(),
				() -> ((TextView) AppHost.findShown(venue, R.id.event_title)).getText().toString().equals(name));
	}

	private static void swipe(InLoopActivity activity, int dx) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.inloopPager);
		long t = SystemClock.uptimeMillis();
		// The touch starts at mid-width, 40 px down, inside the pager.
		float x = pager.getWidth() / 2, y = 40;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves of a fifth of dx each, 10 ms apart, then the up at 60 ms; with dx of -200 the
		// touch reaches x-40, x-80, and so on down to x-200.
		for (int i = 1; i <= 5; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
	}
}
