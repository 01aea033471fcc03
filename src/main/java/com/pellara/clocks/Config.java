/*
 * Holds the process-wide static state that the configuration screens share while a widget is set
 * up, plus the table of built-in clock themes. ConfigActivity calls reset first and then fills
 * fields from a saved configuration. ClocksActivity reads and writes clockIndex, source and
 * setEnable as the user picks a face. getTheme turns a clock index into the four drawable ids that
 * a face is drawn from. Being static, none of this outlives the process.
 */
package com.pellara.clocks;

import android.app.Activity;
import android.graphics.Bitmap;

public class Config {
	/**
	 * The sentinels are negative, so they never collide with a grid position, which is zero or
	 * more. CUSTOM also marks a custom skin in the clock field of a saved configuration.
	 */
	public static final int NONE = -1;
	public static final int NORMAL = -3;
	public static final int CUSTOM = -2;
	public static final int ONLINE = -4;
	public static final int SECRET = -5;
	public static final String ACTION_CONFIGURE = "com.pellara.action.WIDGET_CONFIGURE";
	public static final String ANALOG_CLOCK = "AnalogClock";
	public static final String DIGITAL_CLOCK = "DigitalClock";
	public static final String CLOCKS_ACTIVITY = "clocks";

	// Configure for widget
	public static boolean configuration = false;
	/**
	 * Grid position of the chosen built-in face, or NONE.
	 */
	public static int clockIndex = NONE;
	/**
	 * Where the face comes from: NORMAL for the built-in grid, CUSTOM for a skin given by the path
	 * fields, and NONE after reset.
	 */
	public static int source = NONE;
	public static Activity lastGallery;

	// Configure for special clock
	public static boolean showSeconds = true;
	public static boolean canShowSeconds = true;
	/**
	 * null until reset runs; reset sets both intent fields to CLOCKS_ACTIVITY.
	 */
	public static String intentName = null;
	public static String intentPackageName = null;
	public static int id = NONE;
	/**
	 * Image paths of a custom skin, filled by restoreClock. A saved second path written as the
	 * text null becomes a real null.
	 */
	public static String path_back;
	public static String path_hour;
	public static String path_minute;
	public static String path_second;
	public static boolean setEnable = false;

	// Configure for secret
	public static int count = NONE;
	public static Buffer<Bitmap> bitmaps = null;

	/**
	 * Called at the start of ConfigActivity.onCreate, so a new setup never sees values left by an
	 * earlier one in the same process.
	 */
	public static void reset() {
		clockIndex = NONE;
		source = NONE;
		showSeconds = true;
		intentName = CLOCKS_ACTIVITY;
		intentPackageName = CLOCKS_ACTIVITY;
		id = NONE;
		path_back = null;
		path_hour = null;
		path_minute = null;
		path_second = null;
		setEnable = false;
		count = NONE;
		bitmaps = null;
		canShowSeconds = true;
		configuration = false;
	}

	/**
	 * Returns {background, hour, minute, second} drawable ids. Index 16, and any index outside 0
	 * to 21, falls to the default, which gives the same set as 0. Several faces share hands: 9, 18
	 * and 19 all use the set numbered 19, and 17 uses the hands of 0.
	 */
	public static int[] getTheme( int id ) {
		int bg;
		int h;
		int m;
		int s;
		switch( id ) {
		case 0:
			bg = R.drawable.bg_1;
			h = R.drawable.h_1;
			m = R.drawable.m_1;
			s = R.drawable.s_1;
			break;
		case 1:
			bg = R.drawable.bg_2;
			h = R.drawable.h_2;
			m = R.drawable.m_2;
			s = R.drawable.s_2;
			break;
		case 2:
			bg = R.drawable.bg_3;
			h = R.drawable.h_3;
			m = R.drawable.m_3;
			s = R.drawable.s_3;
			break;
		case 3:
			bg = R.drawable.bg_4;
			h = R.drawable.h_4;
			m = R.drawable.m_4;
			s = R.drawable.s_4;
			break;
		case 4:
			bg = R.drawable.bg_5;
			h = R.drawable.h_5;
			m = R.drawable.m_5;
			s = R.drawable.s_5;
			break;
		case 5:
			bg = R.drawable.bg_6;
			h = R.drawable.h_6;
			m = R.drawable.m_6;
			s = R.drawable.s_6;
			break;
		case 6:
			bg = R.drawable.bg_7;
			h = R.drawable.h_7;
			m = R.drawable.m_7;
			s = R.drawable.s_7;
			break;
		case 7:
			bg = R.drawable.bg_8;
			h = R.drawable.h_8;
			m = R.drawable.m_8;
			s = R.drawable.s_8;
			break;
		case 8:
			bg = R.drawable.bg_9;
			h = R.drawable.h_9;
			m = R.drawable.m_9;
			s = R.drawable.s_9;
			break;
		case 9:
			bg = R.drawable.bg_10;
			h = R.drawable.h_19;
			m = R.drawable.m_19;
			s = R.drawable.s_19;
			break;
		case 10:
			bg = R.drawable.bg_11;
			h = R.drawable.h_11;
			m = R.drawable.m_11;
			s = R.drawable.s_11;
			break;
		case 11:
			bg = R.drawable.bg_12;
			h = R.drawable.h_12;
			m = R.drawable.m_12;
			s = R.drawable.s_12;
			break;
		case 12:
			bg = R.drawable.bg_13;
			h = R.drawable.h_13;
			m = R.drawable.m_13;
			s = R.drawable.s_13;
			break;
		case 13:
			bg = R.drawable.bg_14;
			h = R.drawable.h_14;
			m = R.drawable.m_14;
			s = R.drawable.s_14;
			break;
		case 14:
			bg = R.drawable.bg_15;
			h = R.drawable.h_15;
			m = R.drawable.m_15;
			s = R.drawable.s_15;
			break;
		case 15:
			bg = R.drawable.bg_23;
			h = R.drawable.h_23;
			m = R.drawable.m_23;
			s = R.drawable.s_23;
			break;
		case 17:
			bg = R.drawable.bg_18;
			h = R.drawable.h_1;
			m = R.drawable.m_1;
			s = R.drawable.s_1;
			break;
		case 18:
			bg = R.drawable.bg_19;
			h = R.drawable.h_19;
			m = R.drawable.m_19;
			s = R.drawable.s_19;
			break;
		case 19:
			bg = R.drawable.bg_20;
			h = R.drawable.h_19;
			m = R.drawable.m_19;
			s = R.drawable.s_19;
			break;
		case 20:
			bg = R.drawable.bg_21;
			h = R.drawable.h_21;
			m = R.drawable.m_21;
			s = R.drawable.s_21;
			break;
		case 21:
			bg = R.drawable.bg_22;
			h = R.drawable.h_22;
			m = R.drawable.m_22;
			s = R.drawable.s_22;
			break;
		default:
			bg = R.drawable.bg_1;
			h = R.drawable.h_1;
			m = R.drawable.m_1;
			s = R.drawable.s_1;
			break;
		}
		return new int[]{bg, h, m, s};
	}
}
