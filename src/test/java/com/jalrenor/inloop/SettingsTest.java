/*
 * Drives the settings screen (ManageSpaceActivity) the way a user reaches it, then checks its four
 * toggles, the cache-management dialog, and the Clear cache and Clear data confirmations.
 * openSettings walks calendar, then profile, then settings, and returns the activity controller so
 * a test can pause and resume the screen; pausing is what makes the screen save. The open and
 * press helpers idle the main looper after each click so that posted work and dialog handlers have
 * finished before anything is asserted. The toggles and cacheDialog helpers turn screen state into
 * one string, so a single assertEquals checks every value at once.
 */
package com.jalrenor.inloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalrenor.utils.CacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Settings / manage space: the toggles, the cache-management dialog, Clear cache and Clear data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Runs before each test, so every test calls AppHost.startBackend before it touches the app.
	 */
	@Before
	public void setUp() {
		AppHost.startBackend();
	}

	/** Settings as the app opens it from the start (calendar menu, profile, settings button), kept to pause it. */
	private static ActivityController<ManageSpaceActivity> openSettings() {
		// The calendar's preferences menu item opens the profile screen, and the profile's
		// settings button opens ManageSpaceActivity.
		InLoopActivity calendar = AppHost.startApp();
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		ProfileActivity profile = AppHost.launchNext();
		profile.findViewById(R.id.btnProfileSettings).performClick();
		// Builds the activity from the intent the settings button actually started, so the screen
		// gets the same extras it would get in the app; setup() takes it through create, start and
		// resume.
		return Robolectric.buildActivity(ManageSpaceActivity.class, AppHost.nextStartedActivity()).setup();
	}

	/**
	 * After the click, the looper is idled so the dialog is shown. Then the most recently created
	 * AlertDialog is returned, which is an older dialog if this click showed none.
	 */
	private static AlertDialog open(ManageSpaceActivity space, int button) {
		space.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling after the click lets the button's handler and anything it posts finish before the
	 * caller asserts.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Throws ClassCastException if the view is not a ToggleButton.
	 */
	private static boolean on(View toggle) {
		return ((ToggleButton) toggle).isChecked();
	}

	/** The screen's toggles: cache on SD card, offline mode, sort by rank, show tips. */
	private static String toggles(ManageSpaceActivity space) {
		// The values come in the fixed order SD, offline, sort, tips. For example, "true false
		// true true" means only offline mode is off.
		return on(space.findViewById(R.id.btnSpaceUseSD)) + " " + on(space.findViewById(R.id.btnSpaceOffline)) + " "
			+ on(space.findViewById(R.id.btnSettingsSortByRank)) + " " + on(space.findViewById(R.id.btnSettingsShowTips));
	}

	/** The cache-management dialog as "auto-clear/days to keep preload/days to load". */
	private static String cacheDialog(AlertDialog dialog) {
		// The defaults read "true/30 true/30": auto-clear on, keep 30 days, preload on, load 30
		// days.
		return on(dialog.findViewById(R.id.btnAutoClearCache)) + "/" + ((EditText) dialog.findViewById(R.id.editDaysToKeep)).getText() + " "
			+ on(dialog.findViewById(R.id.btnPreloadEvents)) + "/" + ((EditText) dialog.findViewById(R.id.editDaysToLoad)).getText();
	}

	/**
	 * Types both fields and presses OK. The tests expect an empty or non-numeric entry to switch
	 * that option off and keep the last valid number. For example, "7" and "" give "true/7
	 * false/30".
	 */
	private static void saveCacheDialog(ManageSpaceActivity space, String daysToKeep, String daysToLoad) {
		AlertDialog dialog = open(space, R.id.btnCacheManagement);
		((EditText) dialog.findViewById(R.id.editDaysToKeep)).setText(daysToKeep);
		((EditText) dialog.findViewById(R.id.editDaysToLoad)).setText(daysToLoad);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Collects regular files at any depth; folders themselves are not listed. A null folder, or
	 * one listFiles cannot read, gives an empty list, so a cache that holds only empty folders
	 * counts as empty.
	 */
	private static List<File> files(File dir) {
		List<File> found = new ArrayList<File>();
		File[] entries = dir == null ? null : dir.listFiles();
		for (int i = 0; entries != null && i < entries.length; i++)
			if (entries[i].isDirectory())
				found.addAll(files(entries[i]));
			else
				found.add(entries[i]);
		return found;
	}

	@Test
	public void settingsAreSavedOnPauseAndReadBackOnTheNextStart() {
		// Keeps the controller so the first settings screen can be paused, which triggers the
		// save.
		ActivityController<ManageSpaceActivity> controller = openSettings();
		ManageSpaceActivity space = controller.get();
		InLoopApplication app = (InLoopApplication) space.getApplication();
		// All four toggles are expected on by default.
		assertEquals("true true true true", toggles(space));
		space.findViewById(R.id.btnSpaceOffline).performClick();
		space.findViewById(R.id.btnSettingsSortByRank).performClick();
		space.findViewById(R.id.btnSettingsShowTips).performClick();
		// An empty days-to-load turns preloading off, so the saved cache settings become "true/7
		// false/30".
		saveCacheDialog(space, "7", "");
		controller.pause();

		// Running onCreate again on the same application imitates a restart that reads the saved
		// profile back.
		app.onCreate(); // the next start reads the saved profile back
		space = openSettings().get();
		// SD stays on and the three flipped toggles read back off; the calendar and application
		// must agree (checked below).
		assertEquals("true false false false", toggles(space));
		assertEquals("true/7 false/30", cacheDialog(open(space, R.id.btnCacheManagement)));
		assertFalse(app.getCalendar().SortByRank);
		assertFalse(app.isShowingTips());
	}

	@Test
	public void cacheDialogShowsAndSavesTheCurrentSettingsEachTimeItOpens() {
		ManageSpaceActivity space = openSettings().get();
		InLoopApplication app = (InLoopApplication) space.getApplication();
		// Each opening of the dialog must show the current saved values, not the ones typed
		// earlier.
		assertEquals("true/30 true/30", cacheDialog(open(space, R.id.btnCacheManagement)));
		saveCacheDialog(space, "7", "");
		assertEquals("true/7 false/30", cacheDialog(open(space, R.id.btnCacheManagement)));
		// An empty days-to-keep turns auto-clear off but keeps 7, and "1x" is rejected, so
		// days-to-load stays 30.
		saveCacheDialog(space, "", "1x");
		assertEquals("false/7 false/30", cacheDialog(open(space, R.id.btnCacheManagement)));
		assertFalse(app.getSettings().AutoClearCache);

		// Confirming Clear data brings the dialog back to its defaults before new values are saved
		// again.
		press(open(space, R.id.btnSpaceClearData), DialogInterface.BUTTON_POSITIVE);
		assertEquals("true/30 true/30", cacheDialog(open(space, R.id.btnCacheManagement)));
		saveCacheDialog(space, "14", "3");
		// The saved fields reach the application's settings as numbers: 14 days to keep, 3 days to
		// load.
		assertEquals(14, app.getSettings().DaysToKeep);
		assertEquals(3, app.getSettings().DaysToLoad);
	}

	@Test
	public void clearCacheAndClearDataAskFirstFromTheManageSpaceEntry() {
		InLoopApplication app = (InLoopApplication) AppHost.startApp().getApplication();
		// Waits until the calendar has a listing, so the cache folder holds files before the clear
		// is tested.
		AppHost.idleUntil(() -> app.getCurrentInfo().getCurrentListing() != null);
		app.getSettings().CacheRSS = false;
		// One saved genre gives Clear data something visible to remove; its cancel path must leave
		// exactly one genre.
		app.getProfile().addGenre("House");
		app.saveProfile();
		assertFalse(files(CacheUtils.CacheDir).isEmpty());

		// The system's "Manage space" button opens the manifest's manageSpaceActivity.
		ApplicationInfo info = app.getApplicationInfo();
		// Uses the manageSpaceActivity named in the manifest's application info, as the system's
		// Manage space button does, instead of the profile path.
		ActivityController<ManageSpaceActivity> controller = Robolectric.buildActivity(ManageSpaceActivity.class,
			new Intent().setClassName(app, info.manageSpaceActivityName)).setup();
		ManageSpaceActivity space = controller.get();
		assertEquals("true false true true", toggles(space));

		AlertDialog confirm = open(space, R.id.btnSpaceClearCache);
		assertEquals("Delete all cached events and images?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		// Cancelling Clear cache must leave every cached file in place.
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(files(CacheUtils.CacheDir).isEmpty());
		press(open(space, R.id.btnSpaceClearCache), DialogInterface.BUTTON_POSITIVE);
		// Confirming Clear cache must leave no regular file at any depth under the cache folder.
		assertEquals(new ArrayList<File>(), files(CacheUtils.CacheDir));

		press(open(space, R.id.btnSpaceClearData), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, app.getProfile().Genres.size());
		// Confirming Clear data empties the shared preferences and clears the profile genres and
		// the current listing.
		press(open(space, R.id.btnSpaceClearData), DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.getSharedPreferences(InLoopApplication.KEY_PREFERENCES, Context.MODE_PRIVATE).getAll().isEmpty());
		assertNull(app.getProfile().Genres);
		assertNull(app.getCurrentInfo().getCurrentListing());

		// A new session starts without the calendar, and the screen comes back with the defaults.
		Intent splash = AppHost.nextStartedActivity();
		// Clear data starts the splash with NO_LAUNCH, so the new session must not open the
		// calendar.
		assertTrue(splash.getBooleanExtra("NO_LAUNCH", false));
		// Pauses the settings screen while the splash runs, then resumes it, as when the user
		// returns from another activity.
		controller.pause();
		SplashActivity session = AppHost.launch(splash);
		AppHost.idleUntil(session::isFinishing);
		controller.resume();
		assertEquals("true true true true", toggles(space));
	}
}
