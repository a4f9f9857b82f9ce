/*
 * Robolectric tests of the profile screen, opened from the calendar's preferences menu, after
 * setUp starts the backend. Helpers fake the device location, open a profile dialog and let the
 * main looper run, read its rows with their check state, tap rows and press buttons. Each test
 * then checks the saved profile, the button labels, or the calendar listing after a refresh.
 * Location tests set the fix before or after the app starts, which decides the first region shown.
 */
package com.jalrenor.inloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrenor.datamodel.Guest;
import com.jalrenor.inloop.rss.GuestParcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The profile screen: locations (with the device's location), genres, language, account, contact, invite, help. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * The names the calendar should list for today in each region, in listing order.
	 */
	private static final List<String> NEW_YORK_TODAY = Arrays.asList("Saturday Night Sessions", "After Work Social");
	private static final List<String> MIAMI_TODAY = Arrays.asList("Miami Beach Opening");

	@Before
	public void setUp() {
		AppHost.startBackend();
	}

	/** The device's location manager with coarse location allowed and the network provider on. */
	private static ShadowLocationManager deviceLocation() {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before the app starts, so the app can read the location.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
		// The network provider is turned on because the fixes below come from it.
		manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return manager;
	}

	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	private static List<String> shownEvents(InLoopActivity calendar) {
		List<String> names = new ArrayList<String>();
		ListView list = AppHost.findShown(calendar, R.id.eventListing);
		// Empty when the listing is not shown; rows without an event_name view are skipped.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.event_name);
			if (name != null)
				names.add(name.getText().toString());
		}
		return names;
	}

	/** Refreshes the calendar's day, i.e. its next load, and waits for the listing. */
	private static void refreshUntilShown(InLoopActivity calendar, List<String> events) {
		// Refresh is what makes the next load use the changed profile.
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		AppHost.idleUntil(() -> events.equals(shownEvents(calendar)));
	}

	private static ProfileActivity openProfile(InLoopActivity calendar) {
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		return AppHost.launchNext();
	}

	private static AlertDialog open(ProfileActivity profile, int button) {
		profile.findViewById(button).performClick();
		// Lets the click's posted work build and show the dialog before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The dialog's rows as "name+" (checked) or "name-". */
	private static String rows(AlertDialog dialog) {
		ListView list = dialog.getListView();
		StringBuilder rows = new StringBuilder();
		// For example a dialog with House checked and Techno not gives "House+ Techno-".
		for (int i = 0; i < list.getCount(); i++)
			rows.append(list.getItemAtPosition(i)).append(list.isItemChecked(i) ? "+" : "-").append(' ');
		return rows.toString().trim();
	}

	private static void tap(AlertDialog dialog, int... rows) {
		ListView list = dialog.getListView();
		for (int row : rows)
			list.performItemClick(list.getChildAt(row), row, row);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Lets the button's handler, and anything it posts, finish before the test checks the
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(ProfileActivity profile, int button) {
		return ((Button) profile.findViewById(button)).getText().toString();
	}

	@Test
	public void locationsStartFromTheDeviceAndOkAppliesTheChoice() {
		// The fix exists before the app starts, so the first listing is already the Miami one.
		deviceLocation().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(25.79, -80.13)); // Miami Beach
		InLoopActivity calendar = AppHost.startApp();
		AppHost.idleUntil(() -> MIAMI_TODAY.equals(shownEvents(calendar)));

		ProfileActivity profile = openProfile(calendar);
		AlertDialog dialog = open(profile, R.id.btnProfileLocations);
		// Row 0 is the device-location row, named after its region and checked by default.
		assertEquals("My Location (Miami)+ New York- Miami-", rows(dialog));
		// Unticks the device row and ticks New York, which leaves one location.
		tap(dialog, 0, 1);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Locations (1)", text(profile, R.id.btnProfileLocations));
		InLoopApplication app = (InLoopApplication) profile.getApplication();
		// New York is region 1, and both the search and the banners take the choice.
		assertEquals(Arrays.asList(1), app.getSearch().getRegions());
		assertEquals(Arrays.asList(1), app.getBanners().getRegions());
		// Opening again shows the saved choice, not the defaults.
		assertEquals("My Location (Miami)- New York+ Miami-", rows(open(profile, R.id.btnProfileLocations)));

		refreshUntilShown(calendar, NEW_YORK_TODAY);
	}

	@Test
	public void defaultRegionUntilAFixOutsideAllRegionsPicksTheNearest() {
		// With no fix yet, the device row falls back to the New York region.
		ShadowLocationManager device = deviceLocation();
		InLoopActivity calendar = AppHost.startApp();
		AppHost.idleUntil(() -> NEW_YORK_TODAY.equals(shownEvents(calendar)));
		assertEquals("My Location (New York)+ New York- Miami-", rows(open(openProfile(calendar), R.id.btnProfileLocations)));

		device.simulateLocation(at(23.11, -82.37)); // Havana: in no region, nearest to Miami
		// Lets the location update reach the app before the profile is opened again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("My Location (Miami)+ New York- Miami-", rows(open(openProfile(calendar), R.id.btnProfileLocations)));
		refreshUntilShown(calendar, MIAMI_TODAY);
	}

	@Test
	public void genresAndLanguageApplyOnOk() {
		InLoopActivity calendar = AppHost.startApp();
		ProfileActivity profile = openProfile(calendar);
		AlertDialog genres = open(profile, R.id.btnProfileGenres);
		// The first three genres start checked.
		assertEquals("House+ Techno+ Hip Hop+ Private Parties-", rows(genres));
		// Unticking House and Techno leaves only Hip Hop, hence the count of 1.
		tap(genres, 0, 1);
		press(genres, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Genres (1)", text(profile, R.id.btnProfileGenres));

		AlertDialog language = open(profile, R.id.btnProfileLanguage);
		assertEquals("English+ Español-", rows(language));
		tap(language, 1);
		press(language, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Language (Español)", text(profile, R.id.btnProfileLanguage));

		// With these genres and Spanish, only one of today's New York events is listed.
		refreshUntilShown(calendar, Arrays.asList("After Work Social"));
	}

	@Test
	public void cancelKeepsTheSavedProfileAndEachOpenShowsIt() {
		ProfileActivity profile = openProfile(AppHost.startApp());
		InLoopApplication app = (InLoopApplication) profile.getApplication();
		AlertDialog genres = open(profile, R.id.btnProfileGenres);
		tap(genres, 0);
		// OK after unticking House saves Techno and Hip Hop.
		press(genres, DialogInterface.BUTTON_POSITIVE);
		genres = open(profile, R.id.btnProfileGenres);
		tap(genres, 1);
		// The Techno tap is dropped by Cancel, so the saved list stays the same.
		press(genres, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("Techno", "Hip Hop"), app.getProfile().Genres);
		assertEquals("House- Techno+ Hip Hop+ Private Parties-", rows(open(profile, R.id.btnProfileGenres)));

		AlertDialog locations = open(profile, R.id.btnProfileLocations);
		tap(locations, 2);
		press(locations, DialogInterface.BUTTON_NEGATIVE);
		// Locations stay null because OK was never pressed in this dialog.
		assertNull(app.getProfile().Locations);
		assertEquals("My Location (New York)+ New York- Miami-", rows(open(profile, R.id.btnProfileLocations)));

		AlertDialog language = open(profile, R.id.btnProfileLanguage);
		tap(language, 1);
		press(language, DialogInterface.BUTTON_NEGATIVE);
		// The language stays the empty string, and the dialog still shows English checked.
		assertEquals("", app.getProfile().getLanguage());
		assertEquals("English+ Español-", rows(open(profile, R.id.btnProfileLanguage)));
	}

	@Test
	public void accountShowsTheGuestAndOpensRegistration() {
		InLoopActivity calendar = AppHost.startApp();
		// Before registration the account button names no guest.
		assertEquals("Account (Unregistered)", text(openProfile(calendar), R.id.btnProfileAccount));

		// Reopening the profile afterwards shows the registered guest's name.
		AppHost.registerJane();
		ProfileActivity profile = openProfile(calendar);
		assertEquals("Account (Jane Doe)", text(profile, R.id.btnProfileAccount));
		profile.findViewById(R.id.btnProfileAccount).performClick();
		RegistrationActivity registration = AppHost.launchNext();
		// The registration screen receives the current guest as a parcel, so it opens with their
		// details filled in.
		GuestParcel guest = registration.getIntent().getParcelableExtra("GUEST");
		assertEquals("jane@example.com", guest.Guest.Email);
	}

	@Test
	public void contactAndInviteSendMail() {
		ProfileActivity profile = openProfile(AppHost.startApp());
		profile.findViewById(R.id.btnProfileContact).performClick();
		// Contact mail goes through a chooser; the ACTION_SEND intent is inside its EXTRA_INTENT.
		Intent contact = AppHost.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, contact.getAction());
		assertEquals("info@inloop.example", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Contact InLoop", contact.getStringExtra(Intent.EXTRA_SUBJECT));

		profile.findViewById(R.id.btnProfileInvite).performClick();
		Intent invite = AppHost.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertEquals("text/plain", invite.getType());
		// The invite text carries both store links, one per line.
		assertEquals("I use InLoop to find out what's on tonight. Get it here:\n\niTunes:\nhttp://apps.inloop.example/iphone\n"
			+ "Google Play:\nhttp://apps.inloop.example/android", invite.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helpImageOpensTheWiki() {
		ProfileActivity profile = openProfile(AppHost.startApp());
		profile.findViewById(R.id.btnProfileHelp).performClick();
		HelpActivity help = AppHost.launchNext();
		// The help screen's image is what opens the wiki page in a browser.
		help.findViewById(R.id.helpImage).performClick();
		Intent wiki = AppHost.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, wiki.getAction());
		assertEquals("http://www.inloop.example/wiki", wiki.getDataString());
	}
}
