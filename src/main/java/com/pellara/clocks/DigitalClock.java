/*
 * Draws the widget's digital face as RemoteViews. setTime stores a normalised hour and minute,
 * repaint rebuilds the view from digit images, and getView hands out the last view built. Seconds
 * and date are ignored, so setDate and setShowSeconds do nothing and isShowSeconds is always
 * false. The click intent is attached only during repaint, so setPendingIntent must come before it
 * to take effect.
 */
package com.pellara.clocks;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class DigitalClock implements IClockView {
	private RemoteViews view;
	private Context mContext;
	private int hour;
	private int minute;
	private PendingIntent intent;

	public DigitalClock( Context context ) {
		mContext = context;
		// Until the first repaint, getView returns this bare layout, with no digits and no click
		// intent.
		view = new RemoteViews( mContext.getPackageName() ,
				R.layout.simple_digital );
	}

	@Override
	public RemoteViews getView() {
		return view;
	}

	@Override
	public boolean isShowSeconds() {
		return false;
	}

	@Override
	public void repaint() {
		// Building a fresh RemoteViews each time keeps earlier image updates from piling up in its
		// action list.
		view = new RemoteViews( mContext.getPackageName() ,
				R.layout.simple_digital );
		if( null != intent ) {
			view.setOnClickPendingIntent( R.id.back , intent );
		}
		view.setImageViewResource( R.id.back , R.drawable.digital_body );
		// Each number is split into tens and units: 9:05 gives blue 0, blue 9, yellow 0, yellow 5.
		view.setImageViewResource( R.id.hour1 , getBlueDigit( hour / 10 ) );
		view.setImageViewResource( R.id.hour2 , getBlueDigit( hour % 10 ) );
		view.setImageViewResource( R.id.minute1 , getYellowDigit( minute / 10 ) );
		view.setImageViewResource( R.id.minute2 , getYellowDigit( minute % 10 ) );
	}

	@Override
	public void setDate( int year , int month , int day ) {
	}

	@Override
	public void setPendingIntent( PendingIntent intent ) {
		this.intent = intent;
	}

	@Override
	public void setShowSeconds( boolean isShow ) {
	}

	@Override
	public void setTime( int hour , int minute , int second ) {
		// Minute wraps and carries into the hour, so 10:60 is shown as 11:00 and 23:60 as 00:00.
		this.hour = ( hour + minute / 60 ) % 24;
		this.minute = minute % 60;
	}

	public int getBlueDigit( int digit ) {
		// Starting from the 0 image means any digit outside 1 to 9 shows as 0.
		int result = R.drawable.blue_0;
		switch( digit ) {
		case 1:
			result = R.drawable.blue_1;
			break;
		case 2:
			result = R.drawable.blue_2;
			break;
		case 3:
			result = R.drawable.blue_3;
			break;
		case 4:
			result = R.drawable.blue_4;
			break;
		case 5:
			result = R.drawable.blue_5;
			break;
		case 6:
			result = R.drawable.blue_6;
			break;
		case 7:
			result = R.drawable.blue_7;
			break;
		case 8:
			result = R.drawable.blue_8;
			break;
		case 9:
			result = R.drawable.blue_9;
			break;
		default:
			break;
		}
		return result;
	}

	public int getYellowDigit( int digit ) {
		// Same mapping as getBlueDigit, using the yellow images.
		int result = R.drawable.yellow_0;
		switch( digit ) {
		case 1:
			result = R.drawable.yellow_1;
			break;
		case 2:
			result = R.drawable.yellow_2;
			break;
		case 3:
			result = R.drawable.yellow_3;
			break;
		case 4:
			result = R.drawable.yellow_4;
			break;
		case 5:
			result = R.drawable.yellow_5;
			break;
		case 6:
			result = R.drawable.yellow_6;
			break;
		case 7:
			result = R.drawable.yellow_7;
			break;
		case 8:
			result = R.drawable.yellow_8;
			break;
		case 9:
			result = R.drawable.yellow_9;
			break;
		default:
			break;
		}
		return result;
	}
}
