/*
 * Drives registration, the guest-list screen and My Events end to end under Robolectric, walking
 * screens by clicking views and selecting menu items as a user would. Each test starts the backend
 * in setUp, starts the app, and then waits on AppHost.idleUntil for asynchronous replies before
 * asserting on dialogs, views and the application's stored profile. The private helpers at the end
 * wrap the repeated steps: accepting the welcome dialog, filling the form, selecting a menu item,
 * and waiting for the dialog that replaces a request's progress dialog. Dialogs are always read
 * through ShadowDialog.getLatestDialog, so the order of clicks decides which dialog a helper sees.
 */
package com.jalrenor.inloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.Profile;
import com.jalrenor.inloop.calendar.EventRegistration;
import com.jalrenor.inloop.rss.GuestParcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Registration, the guest-list screen and My Events against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Before
	public void setUp() {
		// Runs before every test, ahead of startApp or registerJane inside the test, so the app's
		// first requests have a backend to reach.
		AppHost.startBackend();
	}

	@Test
	public void registersANewGuestFromTheWelcomeDialog() {
		AppHost.startApp();
		// acceptWelcome clicks the positive button of the latest dialog, so it must follow
		// startApp directly, while the welcome dialog is still the newest one.
		RegistrationActivity ra = acceptWelcome();
		// Both the terms and the privacy dialogs are opened here; the last assertion of the test
		// expects TOSRead and PrivacyRead to be true on the profile read back.
		ra.findViewById(R.id.btnProfileTerms).performClick();
		assertTrue(dialogText(R.id.textView).startsWith("InLoop Terms of Service\n"));
		ShadowDialog.getLatestDialog().dismiss();
		ra.findViewById(R.id.btnProfilePrivacy).performClick();
		assertTrue(dialogText(R.id.textView).startsWith("InLoop Privacy Statement\n"));
		ShadowDialog.getLatestDialog().dismiss();
		// One click on the notifications button before registering; the profile read back at the
		// end is expected to have Notifications false.
		ra.findViewById(R.id.btnEmailNotifications).performClick();
		fill(ra, "Ann", "Lee", "ann@example.com");
		ra.onPause(); // the user leaves and comes back: the typed form stays
		ra.onResume();
		// menu builds the options menu before selecting register, the same order a real menu tap
		// goes through.
		menu(ra, R.id.menu_register);

		// The verify message only appears once the progress dialog of the register request has
		// been replaced, which awaitReply waits for.
		AlertDialog verify = awaitReply();
		assertEquals(ra.getString(R.string.message_register_verify), shadowOf(verify).getMessage().toString());
		verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The screen finishes asynchronously after OK, so the test polls isFinishing instead of
		// checking it once.
		AppHost.idleUntil(ra::isFinishing);
		ra.onPause(); // as the host pauses the finishing screen
		// a restart reads the profile the screen saved
		app().getRegistration().setProfile(new Profile());
		app().loadProfile();
		Profile profile = app().getProfile();
		// A fresh registration is expected to get id 1002, while the guest set up by registerJane
		// in the update test keeps 1001.
		assertEquals(1002, profile.Guest.GuestID);
		// The guest code is expected to be at least four characters, each an uppercase letter or a
		// digit.
		assertTrue(profile.Guest.getCode().matches("[A-Z0-9]{4,}"));
		assertFalse(profile.Guest.Verified);
		assertFalse(profile.Guest.Notifications);
		assertTrue(profile.TOSRead && profile.PrivacyRead);
	}

	@Test
	public void missingNameOrEmailIsNotSentAndBackendErrorsAreShown() {
		AppHost.startApp();
		RegistrationActivity ra = acceptWelcome();
		// A last name of a single space counts as missing: message_no_name is shown and no request
		// is made.
		fill(ra, "Ann", " ", "ann@example.com");
		menu(ra, R.id.menu_register);
		// The validation message appears in the textPasswordMessage view of the latest dialog, not
		// in a reply dialog.
		assertEquals(ra.getString(R.string.message_no_name), dialogText(R.id.textPasswordMessage));
		fill(ra, "Ann", "Lee", "");
		menu(ra, R.id.menu_register);
		assertEquals(ra.getString(R.string.message_no_email), dialogText(R.id.textPasswordMessage));
		// No guest is stored after either rejected form, since neither reached the backend.
		assertNull(app().getProfile().Guest);

		// An address without an at sign passes the local non-empty check, so it is sent; the
		// backend's rejection comes back as a register-fail dialog quoting the address.
		fill(ra, "Ann", "Lee", "ann.example.com");
		menu(ra, R.id.menu_register);
		AlertDialog error = awaitReply();
		assertEquals(ra.getString(R.string.label_register_fail), shadowOf(error).getTitle().toString());
		assertEquals("Invalid e-mail address (ann.example.com)", shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil(() -> !error.isShowing());
		// After acknowledging the error the screen stays open, so the user can correct the form.
		assertFalse(ra.isFinishing());
		assertNull(app().getProfile().Guest);
	}

	@Test
	public void backWhileRegisteringLeavesAndTheReplyStillLands() {
		AppHost.startApp();
		RegistrationActivity ra = acceptWelcome();
		fill(ra, "Ann", "Lee", "ann@example.com");
		menu(ra, R.id.menu_register);
		// the back key reaches the progress dialog first
		ShadowDialog.getLatestDialog().onBackPressed();
		// Back on the progress dialog finishes the registration screen while the request is still
		// running.
		AppHost.idleUntil(ra::isFinishing);
		awaitReply();
		// The reply arriving after the screen has finished is still applied to the application's
		// profile.
		assertEquals(1002, app().getProfile().Guest.GuestID);
	}

	@Test
	public void updatesARegisteredGuestAndLinksADeviceAccount() {
		AccountManager accounts = AccountManager.get(app());
		// Three device accounts of different types are added; the chooser below is expected to
		// list only two of them.
		shadowOf(accounts).addAccount(new Account("jane@example.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("janedoe", "com.twitter"));
		shadowOf(accounts).addAccount(new Account("jane@work.example", "com.example.mail"));
		// With a guest already registered, the registration screen opens in update mode, which is
		// why its menu has no register item.
		AppHost.registerJane();
		InLoopActivity calendar = AppHost.startApp();
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		// The calendar's preferences item leads to the profile screen, whose account button opens
		// registration.
		Activity profile = AppHost.launchNext();
		profile.findViewById(R.id.btnProfileAccount).performClick();
		RegistrationActivity ra = AppHost.launchNext();
		RoboMenu menu = new RoboMenu(ra);
		ra.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.menu_register));

		Button link = (Button) ra.findViewById(R.id.btnLinkProfiles);
		link.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = AppHost.<View>findAll(dialog.getWindow().getDecorView(), View.NO_ID).stream()
			.filter(ListView.class::isInstance).map(ListView.class::cast).findFirst().get();
		// The chooser's rows fill asynchronously, so the test waits until both rows exist.
		AppHost.idleUntil(() -> list.getChildCount() == 2);
		View google = list.getChildAt(0);
		assertEquals("Google", ((TextView) google.findViewById(R.id.choiceTitle)).getText().toString());
		// getCreatedFromResId tells which drawable resource each row's icon was built from.
		assertEquals(R.drawable.google, shadowOf(((ImageView) google.findViewById(R.id.choiceIcon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.twitter, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.choiceIcon)).getDrawable()).getCreatedFromResId());
		// Choosing the first account copies its name into the email field, disables the field and
		// relabels the link button.
		google.performClick();
		EditText email = (EditText) ra.findViewById(R.id.editRegisterEmail);
		assertEquals("jane@example.com", email.getText().toString());
		assertFalse(email.isEnabled());
		assertEquals(" Linked to Google", link.getText().toString());

		// Clicking the link button while linked and confirming with the positive button is
		// expected to unlink: the email field is enabled again and the label reverts.
		link.performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil(email::isEnabled);
		assertEquals(ra.getString(R.string.label_linked_off), link.getText().toString());
		fill(ra, "Jane", "Doe", "jane@example.com");
		ra.findViewById(R.id.btnEmailNotifications).performClick();
		// In update mode the menu item is menu_register_update, not menu_register.
		menu(ra, R.id.menu_register_update);
		AppHost.idleUntil(ra::isFinishing);
		assertFalse(app().getProfile().Guest.Notifications);
		assertEquals(1001, app().getProfile().Guest.GuestID);
		// After unlinking, the stored linked value is an empty string rather than null.
		assertEquals("", app().getProfile().Guest.getLinked());
	}

	@Test
	public void aGuestRegisteredOnTheScreenGetsOnAListAndIntoMyEvents() {
		InLoopActivity calendar = AppHost.startApp();
		RegistrationActivity ra = acceptWelcome();
		fill(ra, "Ann", "Lee", "ann@example.com");
		menu(ra, R.id.menu_register);
		// The verify dialog is accepted without waiting for the registration screen to finish; the
		// calendar is used next.
		awaitReply().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		GuestListActivity gla = openGuestLists(calendar);
		// The first calendar row leads to this event, which has two guest lists in the order VIP,
		// Ladies Free.
		assertEquals("Saturday Night Sessions", shownText(gla, R.id.event_title));
		ListView lists = AppHost.findShown(gla, R.id.listDetails);
		assertEquals("VIP", ((TextView) lists.getChildAt(0).findViewById(R.id.choiceTitle)).getText().toString());
		assertEquals("Reduced admission before 11pm. ID required.", ((TextView) lists.getChildAt(0).findViewById(R.id.choiceDescription)).getText().toString());
		assertEquals("Ladies Free", ((TextView) lists.getChildAt(1).findViewById(R.id.choiceTitle)).getText().toString());
		// the next event has no guest lists
		step(gla, R.id.nextEvent, "After Work Social");
		// getCount is read instead of getChildCount because an empty adapter has no child rows to
		// count.
		assertEquals(0, ((ListView) AppHost.findShown(gla, R.id.listDetails)).getCount());
		step(gla, R.id.prevEvent, "Saturday Night Sessions");

		((ListView) AppHost.findShown(gla, R.id.listDetails)).getChildAt(0).performClick();
		// back closes the progress dialog, not the screen, and the reply still lands
		Dialog progress = ShadowDialog.getLatestDialog();
		// Tapping the first list, VIP, starts a request whose progress dialog is the latest one.
		progress.onBackPressed();
		assertFalse(progress.isShowing());
		AlertDialog reply = awaitReply();
		// Unlike the registration screen, back during the request leaves the guest-list screen
		// open.
		assertFalse(gla.isFinishing());
		assertTrue(shadowOf(reply).getMessage().toString().startsWith("You are on the VIP list for Saturday Night Sessions"));
		reply.dismiss();
		gla.onCreateOptionsMenu(new RoboMenu(gla));
		// The options menu is created before the selection, as the helper menu does for
		// registration.
		gla.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
		HistoryActivity history = AppHost.launchNext();
		ListView future = awaitHistory(history, R.id.eventHistoryFuture, 1);
		// Event names in history rows carry a relative day in parentheses after the title.
		assertTrue(rowText(future, 0, R.id.event_name).startsWith("Saturday Night Sessions (Today, "));
		assertTrue(rowText(future, 0, R.id.event_promoter).startsWith("Guest list info: You're on the VIP list"));
	}

	@Test
	public void guestListTapAsksAnUnregisteredOrUnknownGuestToRegister() {
		InLoopActivity calendar = AppHost.startApp();
		// The welcome dialog is dismissed instead of accepted, so the profile's guest stays
		// unregistered.
		ShadowDialog.getLatestDialog().dismiss();
		awaitCalendarRow(calendar).performClick();
		// Consumes the intent started by the calendar row, so the check after the dialog sees only
		// the registration screen.
		AppHost.nextStartedActivity();
		// the intent the calendar's guest-list chooser sends
		GuestListActivity gla = AppHost.launch(new Intent(app(), GuestListActivity.class)
			.putExtra("GUEST", new GuestParcel(new Guest(app().getProfile().Guest))));
		((ListView) AppHost.findShown(gla, R.id.listDetails)).getChildAt(0).performClick();
		// For an unregistered guest the list tap asks to register instead of sending a request.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(gla.getString(R.string.message_not_registered), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(RegistrationActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());

		// A guest with a name and email but not known to the backend is set as the registration;
		// the same tap now sends a request that fails authentication.
		Guest stranger = new Guest();
		stranger.FirstName = "Sam";
		stranger.Email = "sam@example.com";
		app().setRegistration(stranger);
		((ListView) AppHost.findShown(gla, R.id.listDetails)).getChildAt(0).performClick();
		AlertDialog error = awaitReply();
		assertEquals("Authentication failure", shadowOf(error).getTitle().toString());
		assertEquals("Authentication failed (Unknown guest)", shadowOf(error).getMessage().toString());
	}

	@Test
	public void myEventsListsUpcomingAndPastEventsAndRefreshReloads() throws Exception {
		// A registered guest with earlier attendances is needed, so that history has past rows to
		// show.
		AppHost.registerJane();
		InLoopActivity calendar = AppHost.startApp();
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
		HistoryActivity history = AppHost.launchNext();
		ListView past = awaitHistory(history, R.id.eventHistoryPast, 2);
		// With no upcoming events for the guest, the future list is hidden rather than shown
		// empty.
		assertEquals(View.GONE, history.findViewById(R.id.eventHistoryFuture).getVisibility());
		assertTrue(rowText(past, 0, R.id.event_name).startsWith("Last Saturday (5 days ago, "));
		assertEquals("Guest list info: Confirmed: VIP, +1, before 11pm.", rowText(past, 0, R.id.event_promoter));
		assertTrue(rowText(past, 1, R.id.event_name).startsWith("Warehouse Rave (12 days ago, "));

		// Jane says she attends an event elsewhere; refresh shows it
		Event event = new Event();
		// Only EventID is set; the refreshed list below shows this event as After Work Social, so
		// the id alone identifies it to addGuest.
		event.EventID = 102;
		app().getConnection().addGuest(app().getProfile().Guest, event, null, null);
		history.onCreateOptionsMenu(new RoboMenu(history));
		// Refresh reloads both lists, so the new future row appears without reopening the screen.
		history.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		ListView future = awaitHistory(history, R.id.eventHistoryFuture, 1);
		assertTrue(rowText(future, 0, R.id.event_name).startsWith("After Work Social (Today, "));

		// Tapping a past row opens the event page with listing type HISTORY and records that event
		// as the current history.
		past.getChildAt(0).performClick();
		Intent venue = AppHost.nextStartedActivity();
		assertEquals(VenueActivity.class.getName(), venue.getComponent().getClassName());
		assertEquals("HISTORY", venue.getStringExtra("LISTING_TYPE"));
		assertEquals("Last Saturday", app().getCurrentHistory().getEvent().getName());
	}

	@Test
	public void registeringWithoutAProfileKeepsTheGuest() throws Exception {
		// The second argument is null, so the registration starts with no profile of its own.
		EventRegistration registration = new EventRegistration(app().getConnection(), null);
		Guest ann = new Guest();
		ann.FirstName = "Ann";
		ann.LastName = "Lee";
		ann.Email = "ann@example.com";
		registration.registerGuest(ann);
		// assertSame expects the very Guest object passed to registerGuest to end up in the new
		// profile, not an equal copy.
		assertSame(ann, registration.getProfile().Guest);
	}

	private static InLoopApplication app() {
		// Every screen in these tests shares this application instance, so profile and
		// registration state carry across screens within one test.
		return (InLoopApplication) RuntimeEnvironment.getApplication();
	}

	/** The registration screen that OK on the calendar's welcome dialog opens. */
	private static RegistrationActivity acceptWelcome() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// launchNext creates the activity that the click just started and returns it typed as the
		// caller expects.
		return AppHost.launchNext();
	}

	/**
	 * All three fields are set on every call, so blank values such as "" or " " replace anything
	 * typed earlier.
	 */
	private static void fill(RegistrationActivity ra, String first, String last, String email) {
		((EditText) ra.findViewById(R.id.editRegisterFirstName)).setText(first);
		((EditText) ra.findViewById(R.id.editRegisterLastName)).setText(last);
		((EditText) ra.findViewById(R.id.editRegisterEmail)).setText(email);
	}

	private static void menu(RegistrationActivity ra, int id) {
		// A fresh RoboMenu each time, since the screen builds a different menu in update mode than
		// for a new guest.
		ra.onCreateOptionsMenu(new RoboMenu(ra));
		ra.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** The dialog that follows the progress dialog of a request. */
	private static AlertDialog awaitReply() {
		// Polls until the latest dialog is no longer a ProgressDialog; if a request opened none,
		// this returns at once with whatever dialog is newest.
		AppHost.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// The cast fails the test if the dialog that replaced the progress dialog is not an
		// AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String dialogText(int id) {
		// findViewById returns null for an id the dialog lacks, so a wrong id fails the test with
		// a NullPointerException here.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static View awaitCalendarRow(InLoopActivity calendar) {
		AppHost.idleUntil(() -> {
			ListView list = AppHost.findShown(calendar, R.id.eventListing);
			// The first row must contain an event_name view, so the wait ends only once real event
			// rows are shown, not merely when the list has children.
			return list != null && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.event_name) != null;
		});
		return ((ListView) AppHost.findShown(calendar, R.id.eventListing)).getChildAt(0);
	}

	/** From the first calendar row through the event page's guest-list chooser ("Details"). */
	private static GuestListActivity openGuestLists(InLoopActivity calendar) {
		awaitCalendarRow(calendar).performClick();
		VenueActivity venue = AppHost.launchNext();
		AppHost.findShown(venue, R.id.getListed).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		return AppHost.launchNext();
	}

	/** Taps prev / next and lets the pager's scroll run to the page showing the title. */
	private static void step(GuestListActivity gla, int button, String title) {
		AppHost.findShown(gla, button).performClick();
		ViewPager pager = (ViewPager) gla.findViewById(R.id.venuePager);
		AppHost.idleUntil(() -> {
			// ViewPager advances a smooth scroll inside computeScroll, which is normally driven by
			// drawing, so each poll calls it to move the page on.
			pager.computeScroll();
			return title.equals(shownText(gla, R.id.event_title));
		});
	}

	private static String shownText(Activity activity, int id) {
		return ((TextView) AppHost.findShown(activity, id)).getText().toString();
	}

	private static ListView awaitHistory(HistoryActivity history, int id, int rows) {
		ListView list = (ListView) history.findViewById(id);
		// eventAdapterPast.Loading is checked whichever list id is passed, together with an exact
		// row count for that list.
		AppHost.idleUntil(() -> !history.eventAdapterPast.Loading && list.getChildCount() == rows);
		return list;
	}

	private static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
