/*
 * Test IClockView that ignores time, date and intent and on each repaint swaps between two fixed
 * layouts; getView returns null until repaint first runs.
 */
package com.pellara.clocks;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class TestClock implements IClockView {

	private Context mContext;
	private RemoteViews view;
	private boolean test = false;
	private boolean showSeconds = true;
	
	public TestClock(Context context){
		mContext = context;
	}
	
	public boolean isShowSeconds() {
		return showSeconds;
	}

	public void setShowSeconds(boolean isShow) {
		showSeconds = isShow;
	}

	public RemoteViews getView() {
		return view;
	}

	/**
	 * The first call builds test_2, since test starts false, then later calls alternate between
	 * test_1 and test_2.
	 */
	public void repaint(){
		if (test) {
			view = new RemoteViews(mContext.getPackageName(), R.layout.test_1);
		} else {
			view = new RemoteViews(mContext.getPackageName(), R.layout.test_2);
		}
		test = !test;
	}

	public void setPendingIntent(PendingIntent pend){
		
	}
	
	public void setDate(int year, int month, int day){
		
	}
	
	public void setTime(int hour, int minute, int second){
		
	}
	
}
