package com.pellara.clocks;

import android.app.PendingIntent;
import android.widget.RemoteViews;

/**
 * Defines interface for all widget views.
 * 
 */
public interface IClockView {
    
    public static final int NOT_SET = -1;
    
    /**
     * Returns {@code RemoteViews} object, repainted with latest data.
     * @return {@code RemoteViews} of the widget.
     */
    RemoteViews getView();
    
    /**
     * Repaints view after time/date change.
     */
    void repaint();
    
    /**
     * Sets current date.
     * @param day1 First date value.
     * @param day2 Second date value.
     * @param month Third date value.
     */
    void setDate(int day1, int day2, int month);
    
    /**
     * Sets {@code PendingIntent} to call, when user clicks the widget.
     * @param intent {@code PendingIntent} to call.
     */
    void setPendingIntent(PendingIntent intent);
    
    /**
     * Sets current time.
     * @param hour Number of hours.
     * @param minute Number of minutes.
     * @param second Number of seconds.
     */
    void setTime(int hour, int minute, int second);
    
    /**
     * Sets the status, should seconds be shown or hidden.
     * @param showSeconds {@code true}, if seconds should be shown on clock;
     *        <br>
     *        {@code false} otherwise.
     */
    void setShowSeconds(boolean showSeconds);
    
    /**
     * Checks, is seconds drawing enabled.
     * @return {@code true}, if seconds drawing is enabled;<br>
     * {@code false} otherwise.
     */
    boolean isShowSeconds();
}
