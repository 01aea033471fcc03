/*
 * Checks the painting of single faces outside the widget flow. Each clock's RemoteViews are
 * inflated into a throwaway FrameLayout, and the centre pixel of an ImageView's bitmap is compared
 * with a known colour or with the centre pixel of a drawable. The tests cover the analog and test
 * layouts, switching a face to a theme without a second hand, the digital clock's minute carry,
 * lookups in the theme table, and how Saver stores and reloads its records.
 */
package com.pellara.clocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import org.junit.Test;

public class ClockFacesTest extends AppTest {

	private View apply(RemoteViews views) {
		return views.apply(app, new FrameLayout(app));
	}

	private int colour(View view, int id) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
	}

	/**
	 * A digit is recognised by comparing the centre pixel of its resource with the centre pixel
	 * that the clock shows.
	 */
	private int colour(int drawable) {
		Bitmap digit = BitmapFactory.decodeResource(app.getResources(), drawable);
		return digit.getPixel(digit.getWidth() / 2, digit.getHeight() / 2);
	}

	@Test
	public void analogAndTestClocksGiveTheirLayouts() {
		AnalogClock analog = new AnalogClock(app);
		Bitmap back = Bitmap.createBitmap(164, 164, Bitmap.Config.ARGB_8888);
		back.eraseColor(Color.RED);
		Bitmap hand = Bitmap.createBitmap(164, 164, Bitmap.Config.ARGB_8888);
		analog.setTheme(back, hand, hand, hand);
		// The arguments are hour, minute and second, as the digital test below confirms through
		// its carries.
		analog.setTime(3, 30, 15);
		analog.repaint();
		assertEquals(R.layout.simple_analog, analog.getView().getLayoutId());
		View shown = apply(analog.getView());
		assertEquals(colour(shown, R.id.back), Color.RED);
		assertNotNull(((ImageView) shown.findViewById(R.id.second)).getDrawable());

		// TestClock swaps between two layouts on each repaint: test_2 first, then test_1.
		TestClock test = new TestClock(app);
		test.repaint();
		assertEquals(R.layout.test_2, test.getView().getLayoutId());
		test.repaint();
		assertEquals(R.layout.test_1, test.getView().getLayoutId());
	}

	private Bitmap face(ImprovedAnalogClock clock) {
		clock.repaint();
		return ((BitmapDrawable) ((ImageView) apply(clock.getView()).findViewById(R.id.clock)).getDrawable()).getBitmap();
	}

	/**
	 * A clock painted once with a second hand and then given a null one must paint exactly like a
	 * clock that never had one, so no old second hand may stay on the face.
	 */
	@Test
	public void faceSwitchedToAThemeWithoutSecondHandShowsNone() {
		int[] theme = Config.getTheme(0);
		Bitmap[] images = new Bitmap[4];
		for (int i = 0; i < 4; i++) {
			images[i] = BitmapFactory.decodeResource(app.getResources(), theme[i]);
		}
		ImprovedAnalogClock switched = new ImprovedAnalogClock(app);
		switched.setTheme(images[0], images[1], images[2], images[3]);
		switched.setTime(1, 2, 3);
		face(switched);
		switched.setTheme(images[0], images[1], images[2], null);
		switched.setTime(1, 3, 40);
		ImprovedAnalogClock plain = new ImprovedAnalogClock(app);
		plain.setTheme(images[0], images[1], images[2], null);
		plain.setTime(1, 3, 40);
		assertTrue(face(plain).sameAs(face(switched)));
	}

	@Test
	public void digitalClockCarriesTheMinuteIntoTheHour() {
		DigitalClock clock = new DigitalClock(app);
		// 10:60 must be shown as 11:00, so both hour digits are blue_1 and both minute digits are
		// yellow_0; the second is -1.
		clock.setTime(10, 59 + 1, -1);
		clock.repaint();
		View shown = apply(clock.getView());
		assertEquals(colour(R.drawable.blue_1), colour(shown, R.id.hour1));
		assertEquals(colour(R.drawable.blue_1), colour(shown, R.id.hour2));
		assertEquals(colour(R.drawable.yellow_0), colour(shown, R.id.minute1));
		assertEquals(colour(R.drawable.yellow_0), colour(shown, R.id.minute2));

		// 23:60 wraps to 00:00, so the second hour digit is 0 and not 4.
		clock.setTime(23, 60, -1);
		clock.repaint();
		assertEquals(colour(R.drawable.blue_0), colour(apply(clock.getView()), R.id.hour2));
		clock.setTime(14, 7, -1);
		clock.repaint();
		shown = apply(clock.getView());
		assertEquals(colour(R.drawable.blue_4), colour(shown, R.id.hour2));
		assertEquals(colour(R.drawable.yellow_7), colour(shown, R.id.minute2));
	}

	@Test
	public void themesShareHandsAndFallBackToTheFirstFace() {
		// Index 9 draws bg_10 with hand set 19, and index 17 reuses hand set 1, so drawable
		// numbers differ from indexes. Index 15 is face 23, matching the grid's icon order.
		// Digital index 16 and NONE both fall back to theme 0.
		assertArrayEquals(new int[] { R.drawable.bg_10, R.drawable.h_19, R.drawable.m_19, R.drawable.s_19 },
				Config.getTheme(9));
		assertArrayEquals(new int[] { R.drawable.bg_18, R.drawable.h_1, R.drawable.m_1, R.drawable.s_1 },
				Config.getTheme(17));
		assertArrayEquals(new int[] { R.drawable.bg_23, R.drawable.h_23, R.drawable.m_23, R.drawable.s_23 },
				Config.getTheme(15));
		assertArrayEquals(Config.getTheme(0), Config.getTheme(16));
		assertArrayEquals(Config.getTheme(0), Config.getTheme(Config.NONE));
	}

	/**
	 * Record 2 is removed from the middle, and removing unknown id 7 must change nothing.
	 */
	@Test
	public void saverKeepsItsRecordsDenseWhenOneIsRemoved() throws Exception {
		Saver saver = Saver.getInstance(app);
		saver.addConf(1, "AnalogClock", "0;1;clocks;clocks;");
		saver.addConf(2, "DigitalClock", "16;1;clocks;clocks;");
		saver.addConf(3, "AnalogClock", "5;0;clocks;clocks;");
		saver.removeConf(2);
		saver.removeConf(7);
		// reset() drops the Saver singleton, so getInstance reloads the records from storage and
		// proves they were persisted densely and in order.
		reset();
		saver = Saver.getInstance(app);
		assertEquals(2, saver.getCount());
		assertArrayEquals(new String[] { "1;AnalogClock;0;1;clocks;clocks;", "3;AnalogClock;5;0;clocks;clocks;" },
				saver.getConfigurations());
		saver.removeConf(3);
		saver.removeConf(1);
		// Once every record is removed, getConfigurations returns null rather than an empty array.
		assertEquals(null, saver.getConfigurations());
	}
}
