/*
 * Keeps a set of clock views, held by ClockService, in step with the home-screen widgets and their
 * saved settings. For a newly added widget, onReceive builds a clock from the current Config
 * values, saves a semicolon-separated record of those settings through Saver, registers the clock
 * and starts the service. On user-present and update broadcasts it rebuilds clocks from the saved
 * records when needed. setupClocks parses each record field by field with the load helpers, each
 * taking the position after the previous ';' and returning the position after the fields it read.
 */
package com.pellara.clocks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

public class Widget extends AppWidgetProvider {
	/**
	 * Action that asks this provider to add a new widget
	 */
	static public final String ACTION_ADD_WIDGET = "com.pellara.action.ADDWIDGET";
	/**
	 * Face images from files are decoded no smaller than this on their shorter side
	 */
	static private final int FACE_SIZE = 164;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//every time we receive an intent, we keep the context for the service
		ClockService.mContext = context;
		// The action is checked against three actions with contentEquals; any other action goes to
		// the base provider, which dispatches deletion and disable broadcasts to onDeleted and
		// onDisabled.
		String action = intent.getAction();
		
		// Null when no service instance exists yet; the branches below then fall back to
		// rebuilding from saved records or to starting the service with an intent.
		ClockService service = ClockService.getInstance();
		if (action.contentEquals(Intent.ACTION_USER_PRESENT)) {
			if (service != null)
				service.start();
			else refreshService (context);
		} else {
			// An update first rebuilds clocks from the saved records, then lets the base class
			// dispatch to onUpdate.
			if (action.contentEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				refreshService (context);
				super.onReceive(context, intent);
			} else {
				if (action.contentEquals(ACTION_ADD_WIDGET)) {
					//this is where we add a new widget
					Bundle extras = intent.getExtras();
					if (extras != null)
					{			
							
						// Without this extra, getInt returns 0, so the clock would be stored under
						// id 0.
						int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

						Saver saver = Saver.getInstance(context);
						// Drops any record already saved for this id before a new one is added, so
						// each widget id keeps a single record.
						if (Config.configuration) 
							saver.removeConf(mAppWidgetId);
						// Holds index;seconds;package;activity; for now; the custom branch appends
						// the four image paths before saving.
						String confStr = generateDefaultConfig();
						IClockView clock = null;
						
								
						// The saved type tag tells setupClocks which parser branch to use:
						// Config.ANALOG_CLOCK for both image-based faces, Config.DIGITAL_CLOCK for
						// the digital clock.
						switch (Config.source)
						{
							//special case: images loaded from files
							case Config.CUSTOM:
							{
								ImprovedAnalogClock impClock = new ImprovedAnalogClock (context);
								
																
								impClock.setTheme (FileListAdapter.decodeFile(Config.path_back, FACE_SIZE),
										  				     FileListAdapter.decodeFile(Config.path_hour, FACE_SIZE),
										  				     FileListAdapter.decodeFile(Config.path_minute, FACE_SIZE),
										  				     FileListAdapter.decodeFile(Config.path_second, FACE_SIZE));
								
								
								// Paths go in the order back, hour, minute, second, each ended by
								// ';', the same order in which loadAnalogClockFiles reads them
								// back.
								confStr += Config.path_back + ";" + Config.path_hour + ";" +
															Config.path_minute + ";" + Config.path_second
														 + ";";
								
							generateIntent (mAppWidgetId, impClock, context);
								
								saver.addConf(mAppWidgetId, Config.ANALOG_CLOCK, confStr);
								clock = impClock;
								break;
							}	
							case Config.NORMAL:
							{
								//clock index 16 is the digital clock
								if (Config.clockIndex == 16)
								{
									DigitalClock dClock;
									dClock = new DigitalClock (context);
									
									generateIntent (mAppWidgetId, dClock, context);
									saver.addConf(mAppWidgetId, Config.DIGITAL_CLOCK, confStr);								
									clock = dClock;
									break;
								}
								
								ImprovedAnalogClock impClock = new ImprovedAnalogClock (context);
									
								Resources r = context.getResources();
								
								// Config.getTheme gives four drawable resource ids, passed in the
								// same slot order as the back, hour, minute and second files of
								// the custom branch.
								int theme[] = Config.getTheme (Config.clockIndex);
								impClock.setTheme (BitmapFactory.decodeResource(r, theme[0]),
																		BitmapFactory.decodeResource(r,theme[1]),
																		BitmapFactory.decodeResource(r,theme[2]),
																		BitmapFactory.decodeResource(r,theme[3]));
								
								
																		  				     
								generateIntent (mAppWidgetId, impClock, context);
								
								saver.addConf(mAppWidgetId, Config.ANALOG_CLOCK, confStr);
								clock = impClock;
								break;
							}
						}
						
						// Seconds are applied here for every new clock; in setupClocks the same
						// flag comes from the saved seconds field instead.
						clock.setShowSeconds(Config.showSeconds);
							
						ClockService.addClock(mAppWidgetId, clock);
						// working counts active widgets, one saved record each, so a reconfigured
						// widget is not counted twice. onDeleted lowers it and stops the service
						// when it reaches 0.
						ClockService.working = saver.getCount();
						
						// A running service is only restarted; otherwise it is created through
						// startService.
						if (service != null)
							service.start();

						else context.startService(new Intent(context, ClockService.class));
					}
				}
				else super.onReceive(context, intent); 
			}	
		}
	}
	
	@Override
	public void onDisabled(Context context) {
		//stop everything
		Log.i("WIDGET", "OnDisabled");
		try 
		{
			// stopService returns true while it stopped a running service, so the loop repeats
			// until a call finds none; any exception is ignored and the counter is reset either
			// way.
			context.stopService(new Intent(context, ClockService.class));
			while (context.stopService(new Intent(context, ClockService.class)));
		}
		catch (Exception e) {}
		ClockService.working = 0;
		super.onDisabled(context);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {		
		Log.i("WIDGET", "OnDeleted");
		// Lowered by the number of deleted ids before the records go; the service is stopped only
		// when this reaches exactly zero.
		ClockService.working -= appWidgetIds.length;
		Saver saver = Saver.getInstance(context);
		for  (int i : appWidgetIds)
		{	
			// Each deleted id loses both its live clock and its saved record, so a later refresh
			// does not rebuild it.
			ClockService.removeClock(i);
			saver.removeConf(i);
			Log.i("WIDGET", ""+saver.getCount());
		}
		
		if (ClockService.working == 0)
			try
			{
				context.stopService(new Intent(context, ClockService.class));
				while (context.stopService(new Intent(context, ClockService.class)));
			}
			catch (Exception e) {}
		
		super.onDeleted(context, appWidgetIds);
	}
	
	public static void refreshService (Context context)
	{
		Log.i("WIDGET", "refreshService start");
		Saver saver = Saver.getInstance(context);
		int count = saver.getCount();
		
		// With no saved records nothing is rebuilt or started, and working keeps its old value.
		if (count > 0)
		{ 
			// Rebuilding happens only when the live clock count differs from the saved count. For
			// example, 3 saved records and 2 live clocks clear all clocks and parse all 3 records,
			// while 3 and 3 leave the clocks as they are.
			if (ClockService.getCount() != count)
			{
				//We have to recreate all of them
				ClockService.clearClocks();
				String []str = saver.getConfigurations();
				setupClocks (str);
			}
			
			// The service is started only if parsing produced at least one clock; a record with an
			// unknown type tag adds none.
			if (ClockService.getCount() > 0)
			{
				//and count widgets are active
				context.startService(new Intent(context, ClockService.class));
				ClockService.working = count;
			}
		}
		Log.i("WIDGET", "refreshService end");
	}
	
	/**
	 * Unlike refreshService, rebuilds every clock whenever any record is saved, even when the
	 * counts match, and does not start the service.
	 */
	public static void refreshClocks (Context context)
	{
		Log.i("WIDGET", "refreshService start");
		Saver saver = Saver.getInstance(context);
		int count = saver.getCount();
		
		if (count > 0)
		{ 
				//We have to recreate all of them
				ClockService.clearClocks();
				String []str = saver.getConfigurations();
				setupClocks (str);
				ClockService.working = count;
			
		}
		Log.i("WIDGET", "refreshService end");
	}
	
	/**
	 * Each record must read id;type;index;seconds;package;activity;. A custom analog face then has
	 * four image paths, and the record may end with rotateX;rotateY;.
	 */
	private static void setupClocks (String []str)
	{
		Log.i("WIDGET", "setupClocks start");
		// For example, where T is the value of Config.ANALOG_CLOCK, "5;T;3;1;a;b;" with a
		// non-custom index 3 gives wId 5, theme 3, seconds on and intent a/b. No ';' follows, so
		// no rotation is set.
		for (String s : str)
		{
			int pos = s.indexOf (';');
			// A record with no ';' at all, or without a second ';', is skipped without adding a
			// clock.
			if (pos != -1)
			{			
				String p = s.substring(0,pos);
				int wId = Integer.parseInt(p);
				
				int lastPos = pos+1;							
				pos = s.indexOf (';', lastPos); 
				if (pos != -1)
				{						
					p = s.substring(lastPos, pos);
					if (p.contentEquals(Config.ANALOG_CLOCK))
					{
						lastPos = pos+1;
						pos = s.indexOf (';',lastPos);
						
						int clockIndex = Integer.parseInt(s.substring(lastPos, pos));
						
						// This uses the context stored by onReceive, or by ClockService.init for a
						// service started on its own, so it must be set before any refresh builds
						// clocks.
						ImprovedAnalogClock impClock = new ImprovedAnalogClock (ClockService.mContext);
						// Custom faces get no resource images here; their files are decoded later,
						// once loadIntent has moved past the intent fields that come before the
						// paths.
						if (clockIndex != Config.CUSTOM)
						{
							Resources r = ClockService.mContext.getResources();
							
							int theme[] = Config.getTheme (clockIndex);
							impClock.setTheme (BitmapFactory.decodeResource(r, theme[0]),
																 BitmapFactory.decodeResource(r,theme[1]),
																 BitmapFactory.decodeResource(r,theme[2]),
																 BitmapFactory.decodeResource(r,theme[3]));
						}
						//get showSeconds
						lastPos = pos+1;
						lastPos = loadSeconds(impClock, s, lastPos);
				
						lastPos = loadIntent (wId, impClock, ClockService.mContext, s, lastPos);						
						
						if (clockIndex == Config.CUSTOM)
						{						
							lastPos = loadAnalogClockFiles (impClock, s, lastPos);
						}
						// Rotation fields are optional: they are parsed only when another ';'
						// follows the last field read.
						pos = s.indexOf (';', lastPos);
						if (pos != -1)
						{
							float rotationX = Float.parseFloat(s.substring(lastPos, pos));
							lastPos = pos+1;
							pos = s.indexOf (';', lastPos);
							float rotationY = Float.parseFloat(s.substring(lastPos, pos));
							impClock.setRotateCenter(rotationX, rotationY);
						}
						ClockService.addClock(wId, impClock);
					}
					else 
					if (p.contentEquals(Config.DIGITAL_CLOCK))
					{
						lastPos = pos+1;
						pos = s.indexOf (';', lastPos);
						// The digital record still carries the index field, which is read past so
						// that seconds and intent are found at the same offsets as in an analog
						// record.
						p = s.substring(lastPos, pos);
						
						DigitalClock dClock = new DigitalClock (ClockService.mContext);
						
						//get showSeconds
						lastPos = pos+1;
						lastPos = loadSeconds (dClock, s, lastPos);
						
						
						lastPos = loadIntent (wId, dClock, ClockService.mContext, s, lastPos);
						
						ClockService.addClock(wId, dClock);												
					}	
				}
			}
		}
		Log.i("WIDGET", "setupClocks end");
	}
			
	/**
	 * For index 3 with seconds on and no chosen app, returns "3;1;null;null;". The widget id and
	 * type tag are not part of it; they are passed to Saver.addConf as separate arguments.
	 */
	public String generateDefaultConfig ()
	{
		String conf = ""; 
		if (Config.source == Config.NORMAL)
			conf += Config.clockIndex;
		else conf += Config.CUSTOM;		//the file paths are appended later
		
		if (Config.showSeconds)
			conf += ";1;";
		else conf += ";0;";
		
		if (Config.intentName != null && Config.intentPackageName != null)
		{			
			conf += Config.intentPackageName + ";" + Config.intentName+";";	
		}
		else 
		{					
			conf += "null;null;";	
		}

		
		return conf;
	}
	
	/**
	 * The widget id doubles as the PendingIntent request code, so each widget gets its own pending
	 * intent rather than sharing one.
	 */
	public void generateIntent (int mAppWidgetId, IClockView view, Context context)
	{
		if (Config.intentName != null && Config.intentPackageName != null)
		{
										
			PendingIntent intent;

			Intent i = new Intent();
			// Only when both names equal Config.CLOCKS_ACTIVITY does a tap open the configure
			// action for this widget id; any other pair launches that component as a launcher
			// entry.
			if (!Config.intentName.contentEquals(Config.CLOCKS_ACTIVITY) || !Config.intentPackageName.contentEquals(Config.CLOCKS_ACTIVITY))
			{
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setComponent(new ComponentName (Config.intentPackageName, Config.intentName));
			}
			else
			{
				//Refresh intent
				i.setAction(Config.ACTION_CONFIGURE);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			}
			int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT |
       												PendingIntent.FLAG_UPDATE_CURRENT ;
			i.setFlags(pendingFlags);
			intent = PendingIntent.getActivity(context, mAppWidgetId, i, pendingFlags);
			
			view.setPendingIntent(intent);
		}
		else
		{																			
			// With no app chosen, the pending intent wraps an empty Intent.
			PendingIntent intent;
			Intent i = new Intent();
			intent = PendingIntent.getActivity(context, mAppWidgetId, i, Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								
			view.setPendingIntent(intent);
		}
		
	}
	
	/**
	 * Reads one field starting at lastPos: "0" turns seconds off and any other text turns them on.
	 * It returns the index just past its ';'; in "5;T;3;1;a;b;" with lastPos 6, pos is 7 and 8 is
	 * returned.
	 */
	public static int loadSeconds (IClockView clock, String s, int lastPos)
	{
		int pos = s.indexOf (';', lastPos);
		String p = s.substring(lastPos, pos);
		if (p.contentEquals("0"))
			clock.setShowSeconds(false);
		else clock.setShowSeconds(true);
		return pos+1;
	}
	
	/**
	 * Reads the package field, then the activity field, and builds the same two kinds of intent as
	 * generateIntent. It returns the index past the activity field's ';'; continuing the example,
	 * lastPos 8 reads a and b and returns 12.
	 */
	public static int loadIntent (int mAppWidgetId, IClockView view, Context context, String s, int lastPos)
	{
		//package name
		int pos = s.indexOf (';', lastPos);
		String packageName = s.substring(lastPos, pos);
		
		//activity name
		int pos2 = s.indexOf (';', pos+1);
		String activityName = s.substring(pos+1, pos2);					
		
		//create intent								
		PendingIntent intent;

		Intent i = new Intent();
		if (!activityName.contentEquals(Config.CLOCKS_ACTIVITY) || !packageName.contentEquals(Config.CLOCKS_ACTIVITY))
		{
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setComponent(new ComponentName (packageName, activityName));
			i.setFlags(PendingIntent.FLAG_CANCEL_CURRENT |
			    PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			//Refresh intent
			i.setAction(Config.ACTION_CONFIGURE);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			i.setFlags(PendingIntent.FLAG_CANCEL_CURRENT |
				    PendingIntent.FLAG_UPDATE_CURRENT);

			
		}
		
		intent = PendingIntent.getActivity(context, mAppWidgetId, i, PendingIntent.FLAG_CANCEL_CURRENT |
			    PendingIntent.FLAG_UPDATE_CURRENT);
						
		view.setPendingIntent(intent);	
		
		return pos2 + 1;
		
	}
	
	/**
	 * Reads four path fields in back, hour, minute, second order, decodes each at FACE_SIZE, and
	 * returns the index past the fourth ';'.
	 */
	public static int loadAnalogClockFiles (ImprovedAnalogClock clock, String s, int lastPos)
	{
		int pos_back = s.indexOf (';',lastPos);
		String path_back = s.substring(lastPos, pos_back);
		
		int pos_hour = s.indexOf (';',pos_back+1);
		String path_hour = s.substring(pos_back+1, pos_hour);
		
		
		int pos_minute = s.indexOf (';',pos_hour+1);
		String path_minute = s.substring(pos_hour+1, pos_minute);
		
		
		int pos_second = s.indexOf (';',pos_minute+1);
		String path_second = s.substring(pos_minute+1, pos_second);																									
		
		clock.setTheme (FileListAdapter.decodeFile(path_back, FACE_SIZE),
										  				     FileListAdapter.decodeFile(path_hour, FACE_SIZE),
										  				     FileListAdapter.decodeFile(path_minute, FACE_SIZE),
										  				     FileListAdapter.decodeFile(path_second, FACE_SIZE));
		
		return (pos_second+1);
	}
	
}
