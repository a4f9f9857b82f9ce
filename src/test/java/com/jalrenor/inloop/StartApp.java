/*
 * Runs the launcher activity under Robolectric, waits until the calendar lists at least one event,
 * and prints each screen's visible texts. It also draws each screen's window into a PNG under
 * target/, and prints the texts of any dialog still showing on the calendar. Native graphics mode
 * is needed for the drawing to produce real pixels. At mdpi one dp is one pixel, so the configured
 * 480×800 dp screen gives 480×800 px images.
 */
package com.jalrenor.inloop;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start (README): runs the launcher activity under Robolectric as the Android host,
 * follows the splash to the calendar screen, prints each screen's visible texts and saves a PNG
 * of each under target/. Not part of the normal test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.startBackend();
		Activity splash = AppHost.launch(AppHost.launcherIntent());
		show(splash, "splash");
		InLoopActivity calendar = AppHost.launchNext();
		// Waits until the first list row contains an event_name view, so the screenshot shows
		// event rows rather than an empty list.
		AppHost.idleUntil(() -> {
			ListView list = AppHost.findShown(calendar, R.id.eventListing);
			return list != null && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.event_name) != null;
		});
		show(calendar, "calendar");
		// May be null when no dialog was ever created; a dialog that was dismissed is skipped by
		// the isShowing check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog on the calendar screen ==");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " screen (" + activity.getClass().getSimpleName() + ") ==");
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, so the window must already be measured;
		// a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target/
		// does not exist. PNG is lossless, so the quality of 100 is ignored.
		try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen-" + name + ".png");
	}

	private static void printTexts(View view) {
		// Skips views that are not VISIBLE or have no on-screen area, along with their whole
		// subtree, so only texts a user could see are printed.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		// Recurses depth-first in child order, so texts print in view-tree order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
