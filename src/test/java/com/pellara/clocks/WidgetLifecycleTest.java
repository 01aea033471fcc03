/*
 * Drives the clock widget and ClockService through their lifecycle under Robolectric: configuring
 * widgets, tapping them to reopen configuration, update, unlock, delete and disable broadcasts,
 * and the service starting on its own. Each test seeds records through Saver and the inherited
 * helpers. It then checks the saved configuration strings, ClockService's static counters and the
 * service's private timer fields, read by reflection. Every tap test runs the service before
 * tapping.
 */
package com.pellara.clocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import java.io.File;
import java.util.Calendar;
import java.util.TimerTask;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

public class WidgetLifecycleTest extends AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Taps the widget as its user would and returns what its PendingIntent started. */
	private Intent tap(int id) {
		// Clicks the clock view in the views returned by pushed(id), then reads back from the
		// shadow application whichever activity that click started.
		pushed(id).findViewById(R.id.clock).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	private void broadcast(String action, int... ids) {
		// Targets Widget by class and idles before returning, so callers can assert straight
		// after.
		app.sendBroadcast(new Intent(action).setClass(app, Widget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		idle();
	}

	/** Delivers what the host sends the provider itself (not through the manifest's filter). */
	private void host(String action, int id) {
		// Calls onReceive on a fresh Widget with the single-id extra and no idle, so its effects
		// are visible as soon as this returns.
		new Widget().onReceive(app, new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	@Test
	public void tappingABuiltInWidgetReselectsItsFaceAndSetReplacesTheRecord() {
		int id = createWidget();
		configure(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, id);
		// Picks face 7 from the normal source and saves the widget as if configuration had been
		// completed.
		Config.source = Config.NORMAL;
		Config.clockIndex = 7;
		ConfigActivity.setWidget();
		runService();

		Intent tap = tap(id);
		assertEquals(Config.ACTION_CONFIGURE, tap.getAction());
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, tap).setup().get();
		ClocksActivity clocks = next(ClocksActivity.class);
		assertEquals(7, Config.clockIndex);
		assertTrue(clocks.findViewById(R.id.setButton).performClick());
		idle();
		assertTrue(config.isFinishing());
		// A single record for the id shows that Set replaced the widget's entry rather than adding
		// a second one.
		assertArrayEquals(new String[] { id + ";AnalogClock;7;1;clocks;clocks;" },
				Saver.getInstance(app).getConfigurations());
	}

	@Test
	public void tappingASkinWidgetReopensItsFourPaths() throws Exception {
		File dir = tmp.getRoot();
		String[] paths = new String[4];
		for (int i = 0; i < 4; i++) {
			// Only the first image, the back, is green; the other three are transparent.
			paths[i] = SkinTest.png(dir, i + ".png", i == 0 ? Color.GREEN : Color.TRANSPARENT).getPath();
		}
		int id = createWidget();
		// The -2 record carries the four skin paths, each ending in a semicolon.
		Saver.getInstance(app).addConf(id, "AnalogClock",
				"-2;1;clocks;clocks;" + paths[0] + ";" + paths[1] + ";" + paths[2] + ";" + paths[3] + ";");
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
		runService();

		Robolectric.buildActivity(ConfigActivity.class, tap(id)).setup();
		LoadSkinActivity skin = next(LoadSkinActivity.class);
		int[] buttons = { R.id.path_back, R.id.path_hour, R.id.path_minute, R.id.path_second };
		for (int i = 0; i < 4; i++) {
			assertEquals(paths[i], ((Button) skin.findViewById(buttons[i])).getText().toString());
		}
		assertTrue(skin.findViewById(R.id.setButton).performClick());
		idle();
		// The count stays at 1 because setting the same widget again replaces its record.
		assertEquals(1, Saver.getInstance(app).getCount());
	}

	@Test
	public void updateRebuildsUnlockRestartsDeleteAndDisableStop() throws Exception {
		int analog = createWidget();
		int digital = createWidget();
		Saver saver = Saver.getInstance(app);
		saver.addConf(analog, "AnalogClock", "4;0;clocks;clocks;");
		saver.addConf(digital, "DigitalClock", "16;1;clocks;clocks;");
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, analog, digital);
		assertEquals(2, ClockService.getCount());
		assertEquals(2, ClockService.working);
		ClockService service = runService();
		assertNotNull(pushed(analog).findViewById(R.id.clock));
		assertNotNull(pushed(digital).findViewById(R.id.hour1));

		// Keeps the current task so the check below can show that unlocking swapped in a new one.
		Object task = field(ClockService.class, "task").get(service);
		broadcast(Intent.ACTION_USER_PRESENT);
		assertNotSame(task, field(ClockService.class, "task").get(service));

		// Clears earlier records so getNextStoppedService only sees stops caused by the deletions
		// below.
		shadowOf(app).clearStartedServices();
		host(AppWidgetManager.ACTION_APPWIDGET_DELETED, analog);
		assertEquals(1, ClockService.getCount());
		assertArrayEquals(new String[] { digital + ";DigitalClock;16;1;clocks;clocks;" }, saver.getConfigurations());
		// The service keeps running while one widget is left.
		assertNull(shadowOf(app).getNextStoppedService());
		host(AppWidgetManager.ACTION_APPWIDGET_DELETED, digital);
		assertEquals(0, ClockService.getCount());
		assertEquals(0, saver.getCount());
		assertEquals(ClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// A nonzero value shows that disabling resets working whatever it held; id 0 is passed
		// because disable is not tied to a widget.
		ClockService.working = 3;
		host(AppWidgetManager.ACTION_APPWIDGET_DISABLED, 0);
		assertEquals(0, ClockService.working);
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	/**
	 * Returns the gap between the service's next calendar time and the scheduled run of its
	 * current task. The test expects 60000 with the first two records and 1000 when only the third
	 * record exists.
	 */
	private static long tick(ClockService service) throws Exception {
		Calendar next = (Calendar) field(ClockService.class, "calendar").get(service);
		TimerTask task = (TimerTask) field(ClockService.class, "task").get(service);
		return next.getTimeInMillis() - task.scheduledExecutionTime();
	}

	@Test
	public void serviceStartedOnItsOwnRebuildsEveryWidgetAndTicks() throws Exception {
		int first = createWidget();
		int second = createWidget();
		int third = createWidget();
		Saver.getInstance(app).addConf(first, "AnalogClock", "2;0;clocks;clocks;");
		Saver.getInstance(app).addConf(second, "DigitalClock", "16;0;clocks;clocks;");
		// Created without any start intent, so the widgets are rebuilt from Saver alone; the third
		// widget has no record yet, hence a count of 2.
		ClockService service = Robolectric.buildService(ClockService.class).create().get();
		assertEquals(2, ClockService.getCount());
		assertNotNull(pushed(first).findViewById(R.id.clock));
		assertNotNull(pushed(second).findViewById(R.id.hour1));
		assertEquals(60000, tick(service));

		reset();
		Saver.getInstance(app).addConf(third, "AnalogClock", "2;1;clocks;clocks;");
		assertEquals(1000, tick(Robolectric.buildService(ClockService.class).create().get()));
	}
}
