/*
 * Test helpers that drive the app under Robolectric. They start and reseed the backend, step the
 * main looper while the app's background threads do network work, and turn the intents the app
 * starts into live activities. Other helpers find views by id across the whole window. Tests call
 * startBackend in setUp before startApp, and nearly every wait goes through idleUntil, which
 * bounds it by one timeout.
 */
package com.jalrenor.inloop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalrenor.datamodel.Guest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.EventsBackend;

/**
 * Plays the Android host's part in tests: starts the backend stand-in, launches activities from
 * the intents the app sends, and runs the main looper while the app's threads work.
 */
@SuppressWarnings("unchecked")
public final class AppHost {
	/**
	 * The tests build their expected ticket and site URLs on this port.
	 */
	public static final int PORT = 18089;
	/**
	 * The bound is wall-clock milliseconds, because the app's background threads run in real time,
	 * not on the looper's clock.
	 */
	private static final long TIMEOUT_MILLIS = 20000;

	/** Starts the backend stand-in once per JVM and reseeds its data. */
	public static void startBackend() {
		EventsBackend.start(PORT);
		// The reset runs every time, so data seeded by one test does not carry over into the next.
		EventsBackend.reset();
	}

	/** Reseeds the backend with its seed data plus the lines; the next startBackend() drops them. */
	public static void seed(String... lines) throws IOException {
		// The path is relative, so the tests must run with the project directory as the working
		// directory.
		List<String> data = new ArrayList<String>(Files.readAllLines(Paths.get("stubs/backend-data.txt")));
		data.addAll(Arrays.asList(lines));
		Path file = Files.createTempFile("backend-data", ".txt");
		Files.write(file, data);
		// Deleted when the JVM exits, not when the test ends.
		file.toFile().deleteOnExit();
		// The property points the reset at the temporary file only for this call. Clearing it
		// afterwards makes the next startBackend reseed from the standard data.
		System.setProperty(EventsBackend.DATA_PROPERTY, file.toString());
		EventsBackend.reset();
		System.clearProperty(EventsBackend.DATA_PROPERTY);
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (true) {
			// Runs queued main-thread work and moves the looper's clock on 20 ms, so delayed posts
			// also come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for the app");
			try {
				// A real sleep lets background threads finish their network calls and post their
				// results before the next check.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app started, waiting for it while the looper runs. */
	public static Intent nextStartedActivity() {
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand back the intent it took.
		// getNextStartedActivity removes that intent from the queue, so each one is returned only
		// once.
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Creates, starts and resumes the activity the intent names, as the host would. */
	public static <T extends Activity> T launch(Intent intent) {
		try {
			// Only explicit intents work here: an intent without a component cannot name a class
			// to build.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup takes the activity through create, start, post-create, resume and becoming
			// visible.
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			// Idles once more, so work posted during the lifecycle calls has run before the test
			// looks at the screen.
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Launches the next activity the app started. */
	public static <T extends Activity> T launchNext() {
		return launch(nextStartedActivity());
	}

	/** The views under root with the id, such as the same view on each page of a pager. */
	public static <T extends View> List<T> findAll(View root, int id) {
		List<T> found = new ArrayList<T>();
		// Walks depth-first, parent before children, so results follow the view tree's order.
		if (root.getId() == id)
			found.add((T) root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(AppHost.<T>findAll(((ViewGroup) root).getChildAt(i), id));
		return found;
	}

	/** The view with the id that is on screen, e.g. on the pager's current page. */
	public static <T extends View> T findShown(Activity activity, int id) {
		for (View view : findAll(activity.getWindow().getDecorView(), id))
			if (view.getGlobalVisibleRect(new Rect()))
				return (T) view;
		return null;
	}

	/** The event list row under root whose event name starts with name (search rows add the date), or null. */
	public static View row(View root, String name) {
		if (root == null)
			return null;
		for (TextView text : AppHost.<TextView>findAll(root, R.id.event_name))
			if (text.getText().toString().startsWith(name)) {
				View row = text;
				// Climbs from the name text up to the list's direct child, the row that takes
				// clicks and long-presses.
				while (!(row.getParent() instanceof AdapterView))
					row = (View) row.getParent();
				return row;
			}
		return null;
	}

	/** The view with the id on the pager's current page: pages share ids, and smooth scrolls don't run here. */
	public static <T extends View> T onPage(Activity activity, int pagerId, int id) {
		ViewPager pager = (ViewPager) activity.findViewById(pagerId);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
				return (T) pager.getChildAt(i).findViewById(id);
		return null;
	}

	/** Registers the backend's seeded guest on this device, as the registration screen leaves her. */
	public static Guest registerJane() {
		Guest jane = new Guest(1001);
		jane.FirstName = "Jane";
		jane.LastName = "Doe";
		jane.Email = "jane@example.com";
		jane.Password = jane.GuestCode = "JANE42";
		jane.Verified = true;
		((InLoopApplication) RuntimeEnvironment.getApplication()).setRegistration(jane);
		return jane;
	}

	/** Starts the app from its launcher activity and follows the splash to the calendar screen. */
	public static InLoopActivity startApp() {
		launch(launcherIntent());
		// The launcher activity is the splash, which starts the calendar screen; launchNext waits
		// for that intent and launches it.
		return launchNext();
	}

	/** The launcher's intent, from the manifest. */
	public static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}
}
