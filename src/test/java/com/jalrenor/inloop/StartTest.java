/*
 * Starts the app through the splash and checks that the calendar screen has its config, an action
 * bar, and a month button labelled with the current month and year ("MMMM yyyy": full month name,
 * then a four-digit year).
 */
package com.jalrenor.inloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppHost.startBackend();
	}

	@Test
	public void splashHandsOverToTheCurrentMonth() {
		InLoopActivity activity = AppHost.startApp();
		assertTrue(((InLoopApplication) activity.getApplication()).isConfigLoaded());
		assertNotNull(activity.getSupportActionBar());
		Button month = (Button) activity.findViewById(R.id.currentMonth);
		assertEquals(DateFormat.format("MMMM yyyy", new Date()).toString(), month.getText().toString());
	}
}
