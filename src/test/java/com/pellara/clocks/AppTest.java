package com.pellara.clocks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import java.lang.reflect.Field;
import java.util.Timer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Plays the launcher's part for the app's tests and resets the statics that outlive a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	protected Application app;
	/** The widget that openGrid adds, and the configuration screen that the launcher opened for it. */
	protected int id;
	protected ConfigActivity config;

	@Before
	public void resetApp() throws Exception {
		reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf((PowerManager) app.getSystemService(Application.POWER_SERVICE)).setIsInteractive(false);
	}

	@After
	public void stopTimers() throws Exception {
		reset();
	}

	static void reset() throws Exception {
		ClockService service = ClockService.getInstance();
		if (service != null) {
			((Timer) field(ClockService.class, "timer").get(service)).cancel();
		}
		field(ClockService.class, "mService").set(null, null);
		field(ClockService.class, "clocks").set(null, null);
		field(ClockService.class, "updateEverySecond").set(null, false);
		field(Saver.class, "instance").set(null, null);
		ClockService.canModify = true;
		ClockService.working = 0;
		ClockService.mContext = null;
		ConfigActivity.lastActivity = null;
		Config.reset();
		Config.lastGallery = null;
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	protected int createWidget() {
		return shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget);
	}

	/** Starts ConfigActivity as the launcher (APPWIDGET_CONFIGURE) or a widget's tap would. */
	protected ConfigActivity configure(String action, int id) {
		Intent intent = new Intent(action).setClass(app, ConfigActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
	}

	/** Adds a widget and opens its configuration as the launcher does, which shows the face grid. */
	protected ClocksActivity openGrid() {
		id = createWidget();
		config = configure(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, id);
		return next(ClocksActivity.class);
	}

	/** Opens the activity that the app started last, checking that it is of the given class. */
	protected <T extends Activity> ActivityController<T> start(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	protected <T extends Activity> T next(Class<T> type) {
		return start(type).get();
	}

	/** Delivers broadcasts, then starts the ClockService that the app asked for, as Android would. */
	protected ClockService runService() {
		idle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ClockService.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(ClockService.class, intent).create().startCommand(0, 1).get();
	}

	/** The view that the launcher shows for the widget, as the app last pushed it. */
	protected View pushed(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	/** A pixel of the painted face that the widget shows. */
	protected int facePixel(int id) {
		ImageView face = (ImageView) pushed(id).findViewById(R.id.clock);
		return facePixel(((BitmapDrawable) face.getDrawable()).getBitmap());
	}

	/** The pixel of a 164 px face at its left edge, beyond the reach of every hand at any time. */
	protected static int facePixel(Bitmap face) {
		return face.getPixel(2, 82);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
