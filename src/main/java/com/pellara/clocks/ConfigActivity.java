/*
 * Runs first when a widget is added or reconfigured. It clears Config and reads the widget id from
 * the launching intent. For the configure action it restores that widget's saved settings before
 * opening the matching picker screen. It stays in the back stack as lastActivity: the picker later
 * calls setWidget to return the result and finish it, or finishActivity just finishes it.
 * restoreConfig walks the saved string field by field, and each step returns the index of the ';'
 * ending its field so the next step starts one past it.
 */
package com.pellara.clocks;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ConfigActivity extends Activity {
	public static ConfigActivity lastActivity;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// Reset comes before anything reads Config, so a missing or unreadable saved entry leaves
		// defaults rather than the previous widget's values.
		Config.reset();
		super.onCreate( savedInstanceState );
		lastActivity = this;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if( extras != null ) {
			Config.id = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID ,
					AppWidgetManager.INVALID_APPWIDGET_ID );
			// A saved CUSTOM source reopens the skin loader; any other restored state, or none at
			// all, opens the built-in grid.
			if( intent.getAction().contentEquals( Config.ACTION_CONFIGURE ) ) {
				Config.configuration = true;
				restoreConfig( Config.id );
				if( Config.source != Config.CUSTOM ) {
					Intent start = new Intent( this , ClocksActivity.class );
					startActivity( start );
				}
				else {
					Intent start = new Intent( this , LoadSkinActivity.class );
					startActivity( start );
				}
			}
			else {
				Intent start = new Intent( this , ClocksActivity.class );
				startActivity( start );
			}
		}
	}

	/**
	 * Uses lastActivity, set in onCreate. It returns RESULT_OK to the widget host, broadcasts
	 * ADDWIDGET to Widget, then finishes. In a process that Android restarted under a restored
	 * screen, lastActivity and Config.id are gone: nothing is set, and when that screen closes the
	 * ConfigActivity beneath it is recreated and opens the configuration again.
	 */
	public static void setWidget() {
		if( lastActivity == null ) {
			return;
		}
		Intent resultValue = new Intent();
		resultValue.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID , Config.id );
		lastActivity.setResult( RESULT_OK , resultValue );

		Intent intent = new Intent( lastActivity , Widget.class );
		intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID , Config.id );
		intent.setAction( Widget.ACTION_ADD_WIDGET );
		lastActivity.sendBroadcast( intent );

		lastActivity.finish();
	}

	public static void finishActivity() {
		if( lastActivity != null ) {
			lastActivity.finish();
		}
	}

	@Override
	protected void onResume() {
		// Refreshed on every resume so the static reference points at the instance currently on
		// screen.
		lastActivity = this;
		super.onResume();
	}

	private void restoreConfig( int id ) {
		Saver saver = Saver.getInstance( this );
		String[] confs = saver.getConfigurations();
		String working = null;
		int startPos = -1;
		// An entry whose text before the first ';' is not a number throws, and the empty catch
		// skips it.
		for( String conf : confs ) {
			try {
				int index = conf.indexOf( ';' );
				String idStr = conf.substring( 0 , index );
				int number = Integer.parseInt( idStr );
				if( number == id ) {
					startPos = index;
					working = conf;
					break;
				}
			}
			catch( Exception e ) {
			}
		}
		if( working != null ) {
			Log.i( "WIDGET" , working );
			// Skips the second field. For '12;x;3;1;', the id's ';' is at 2, this finds 4,
			// restoreClock reads '3' from 5 and returns 6, and the seconds flag '1' is read from
			// 7.
			startPos = working.indexOf( ';' , startPos + 1 );
			startPos = restoreClock(
					working ,
					startPos + 1 );
			startPos = restoreShowingSeconds(
					working ,
					startPos + 1 );
			Config.intentName = Config.CLOCKS_ACTIVITY;
			Config.intentPackageName = Config.CLOCKS_ACTIVITY;
		}
	}

	private static int restoreClock( String conf , int startPos ) {
		int endPos;
		try {
			endPos = conf.indexOf( ";" , startPos );
			String idStr = conf.substring( startPos , endPos );
			int clockId = Integer.parseInt( idStr );
			// Any value other than CUSTOM becomes the grid index, with source NORMAL.
			if( clockId != Config.CUSTOM ) {
				Config.clockIndex = clockId;
				Config.source = Config.NORMAL;
			}
			else {
				Config.source = Config.CUSTOM;
				// Custom skin paths follow the "clocks;clocks;" part, separated by ';'
				int index = conf.indexOf( "clocks;clocks;" )
						+ "clocks;clocks;".length();
				int next = conf.indexOf( ';' , index );
				Config.path_back = conf.substring( index , next );
				index = next + 1;
				next = conf.indexOf( ';' , index );
				Config.path_hour = conf.substring( index , next );
				index = next + 1;
				next = conf.indexOf( ';' , index );
				Config.path_minute = conf.substring( index , next );
				index = next + 1;
				next = conf.indexOf( ';' , index );
				Config.path_second = conf.substring( index , next );
				if( Config.path_second.contentEquals( "null" ) ) {
					Config.path_second = null;
				}
			}
		}
		catch( Exception e ) {
			// Returning -2 makes the caller's next start -1, so restoreShowingSeconds fails too
			// and showSeconds keeps its reset value, true.
			endPos = -2;
		}
		return endPos;
	}

	private int restoreShowingSeconds( String conf , int startPos ) {
		int endPos;
		try {
			endPos = conf.indexOf( ";" , startPos );
			String state = conf.substring( startPos , endPos );
			// Only '1' turns seconds on; any other number turns them off.
			Config.showSeconds = Integer.parseInt( state ) == 1;
		}
		catch( Exception e ) {
			endPos = -2;
		}
		return endPos;
	}
}
