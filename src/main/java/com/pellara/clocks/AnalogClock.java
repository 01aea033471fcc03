/*
 * Renders an analog clock for a home-screen widget as RemoteViews. Each hand is kept as an
 * original bitmap plus a mutable copy, and the copy is cleared and redrawn rotated whenever its
 * time value changes. setTheme must run first so the copies and canvases exist. setTime then
 * repaints only the hands whose angle moved, and repaint builds a fresh RemoteViews from the
 * painted bitmaps for getView to return.
 */
package com.pellara.clocks;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.widget.RemoteViews;

public class AnalogClock implements IClockView {
    /**
     * Replaced on every repaint, so callers must fetch it through getView after repainting rather
     * than keep an old reference.
     */
    private RemoteViews view;
    private Context mContext;
    /**
     * Attached to the second-hand image only when repaint builds a view, so setting it takes
     * effect at the next repaint.
     */
    private PendingIntent intent;

    private Bitmap background;
    private Bitmap paintedBack;

    private Bitmap hourHand;
    private Bitmap paintedHour;
    private Canvas hourCanvas;
    // Time of the last repainting
    private int hour = NOT_SET;

    private Bitmap minuteHand;
    private Bitmap paintedMinute;
    private Canvas minuteCanvas;
    // Time of the last repainting
    private int minute = NOT_SET;

    private Bitmap secondHand;
    private Bitmap paintedSecond;
    private Canvas secondCanvas;
    // Time of the last repainting
    private int second = NOT_SET;

    /**
     * Only reported through isShowSeconds so the service can pick its update rate; setTime and
     * repaint do not read it.
     */
    private boolean showSeconds;
    /**
     * Point where hands are hanged
     */
    private float offsetCenterX;
    /**
     * Point where hands are hanged
     */
    private float offsetCenterY;

    private Paint paint;


    public AnalogClock(Context context) {
        view = new RemoteViews(context.getPackageName(), R.layout.simple_analog);
        mContext = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        offsetCenterX = 0.5f;
        offsetCenterY = 0.5f;
        showSeconds = true;
    }

    /**
     * x and y are fractions of each hand bitmap's width and height, not pixels: with 0.5, 0.8 a
     * 100x200 hand turns about (50, 160). No hand is redrawn until its next repaint.
     */
    public void setRotateCenter(float x, float y) {
        offsetCenterX = x;
        offsetCenterY = y;
    }

    public RemoteViews getView() {
        return view;
    }

    public void setDate(int year, int month, int day) {
        // The analog clock does not show the date
    }

    /**
     * The minute angle includes the seconds and the hour angle includes the minutes, so a new
     * second also repaints the minute hand and a new minute also repaints the hour hand. Each
     * field is stored before the hand that reads it is repainted.
     */
    public void setTime(int hour, int minute, int second) {
        boolean changedMinute = minute != this.minute;
        boolean changedSecond = second != this.second;

        if (changedSecond) {
            this.second = second;
        }
        if (changedSecond && (second != NOT_SET)) {
            repaintSecond();
        }

        if (changedMinute || changedSecond) {
            this.minute = minute;
        }
        if ((changedMinute || changedSecond) && (minute != NOT_SET)) {
            repaintMinute();
        }

        boolean changedHour = this.hour != hour || changedMinute;
        if (changedHour) {
            this.hour = hour;
        }
        if (changedHour && (hour != NOT_SET)) {
            repaintHour();
        }
    }

    /**
     * Hands are copied as mutable ARGB_4444 bitmaps so canvases can draw on them, while the
     * background gets an immutable copy and a null background leaves the previous one. A null hand
     * sets its time to NOT_SET, so it is neither repainted nor sent. The copies stay unrotated
     * until setTime or repaintAll draws them.
     */
    public void setTheme(Bitmap back, Bitmap hour, Bitmap minute, Bitmap second) {
        if (back != null) {
            background = back.copy(Bitmap.Config.ARGB_4444, false);
        }
        hourHand = hour;
        if (hour != null) {
            paintedHour = hour.copy(Bitmap.Config.ARGB_4444, true);
            hourCanvas = new Canvas(paintedHour);
        } else {
            this.hour = NOT_SET;
        }
        minuteHand = minute;
        if (minute != null) {
            paintedMinute = minute.copy(Bitmap.Config.ARGB_4444, true);
            minuteCanvas = new Canvas(paintedMinute);
        } else {
            this.minute = NOT_SET;
        }
        secondHand = second;
        if (second != null) {
            paintedSecond = second.copy(Bitmap.Config.ARGB_4444, true);
            secondCanvas = new Canvas(paintedSecond);
        } else {
            this.second = NOT_SET;
        }
        repaintBack();
    }

    public void repaintBack() {
        paintedBack = background;
    }

    /**
     * Clears the copy and draws the original rotated about the pivot, at 30 degrees an hour plus
     * half a degree a minute: 3:30 gives 90 + 15 = 105 degrees. Because minute / 2 is integer
     * division, 3:31 gives the same angle. save and restore keep rotations from piling up across
     * repaints.
     */
    public void repaintHour() {
        if (hourCanvas != null && hour != NOT_SET) {
            hourCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            hourCanvas.save();
            if (minute != NOT_SET) {
                hourCanvas.rotate(hour * 30 + (minute / 2), hourHand.getWidth() * offsetCenterX, hourHand.getHeight() * offsetCenterY);
            } else {
                hourCanvas.rotate(hour * 30, hourHand.getWidth() * offsetCenterX, hourHand.getHeight() * offsetCenterY);
            }
            hourCanvas.drawBitmap(hourHand, 0, 0, paint);
            hourCanvas.restore();
        }
    }

    public void repaintMinute() {
        if (minuteCanvas != null && minute != NOT_SET) {
            minuteCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            minuteCanvas.save();
            if (second != NOT_SET) {
                // At 20 minutes 35 seconds this is 120 + 3 = 123 degrees, since 35 / 10 truncates
                // to 3.
                minuteCanvas.rotate(minute * 6 + (second / 10), minuteHand.getWidth() * offsetCenterX, minuteHand.getHeight() * offsetCenterY);
            } else {
                minuteCanvas.rotate(minute * 6, minuteHand.getWidth() * offsetCenterX, minuteHand.getHeight() * offsetCenterY);
            }
            minuteCanvas.drawBitmap(minuteHand, 0, 0, paint);
            minuteCanvas.restore();
        }
    }

    public void repaintSecond() {
        if (secondCanvas != null && second != NOT_SET) {
            secondCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            secondCanvas.save();
            // A second of 60, which the service can pass, gives 360 degrees and so looks the same
            // as 0.
            secondCanvas.rotate(second * 6, secondHand.getWidth() * offsetCenterX, secondHand.getHeight() * offsetCenterY);
            secondCanvas.drawBitmap(secondHand, 0, 0, paint);
            secondCanvas.restore();
        }
    }

    public void repaintAll() {
        repaintBack();
        repaintHour();
        repaintMinute();
        repaintSecond();
    }

    /**
     * A new RemoteViews each time means the view carries only the current bitmaps and click
     * handler. A hand whose time is NOT_SET gets no bitmap in it.
     */
    public void repaint() {
        view = new RemoteViews(mContext.getPackageName(), R.layout.simple_analog);
        if (intent != null) {
            view.setOnClickPendingIntent(R.id.second, intent);
        }
        view.setImageViewBitmap(R.id.back, paintedBack);
        if (hour != NOT_SET) {
            view.setImageViewBitmap(R.id.hour, paintedHour);
        }
        if (minute != NOT_SET) {
            view.setImageViewBitmap(R.id.minute, paintedMinute);
        }
        if (second != NOT_SET) {
            view.setImageViewBitmap(R.id.second, paintedSecond);
        }
    }

    public void setPendingIntent(PendingIntent intent) {
        this.intent = intent;
    }

    public void setShowSeconds(boolean show) {
        showSeconds = show;
    }

    public boolean isShowSeconds() {
        return showSeconds;
    }

}
