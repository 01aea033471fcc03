/*
 * Draws an analog clock face into one bitmap for a home-screen widget by rotating separate hand
 * images around a shared pivot and layering them over a background. setTheme must run first: it
 * copies each supplied hand into its own mutable bitmap with a canvas, and it sizes the composite
 * bitmap to the largest image. setTime stores the hour, minute and second and redraws only the
 * hand layers whose angle may have moved. repaint then clears the composite, stacks the
 * background, hour, minute and second layers in that order, and wraps the result in a fresh
 * RemoteViews. NOT_SET marks a hand with no image or no value, and such a hand is skipped.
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

public class ImprovedAnalogClock implements IClockView {

    /**
     * These start at -1, the NOT_SET value, so the first setTime call with real values sees every
     * field as changed and draws all three hands.
     */
    private int hour = -1;
    private int minute = -1;
    private int second = -1;
    private Bitmap background;
    private Bitmap hourHand;
    private Bitmap minuteHand;
    private Bitmap secondHand;
    /**
     * The painted* bitmaps are the per-layer results that repaint stacks. paintedBack only refers
     * to background, while the hand layers are mutable copies redrawn in place through their
     * canvases.
     */
    private Bitmap paintedBack;
    private Bitmap paintedHour;
    private Bitmap paintedMinute;
    private Bitmap paintedSecond;
    private Bitmap paintedClock;
    private Canvas hourCanvas;
    private Canvas minuteCanvas;
    private Canvas secondCanvas;
    private Canvas clockCanvas;
    private Paint paint;
    /**
     * This is the pivot of every hand as a fraction of that hand bitmap's width and height. At 0.5
     * and 0.5 a 200x200 hand turns about (100, 100).
     */
    private float offsetCenterX;
    private float offsetCenterY;
    private RemoteViews view;
    private PendingIntent intent;
    private Context mContext;
    private boolean showSeconds;

    public ImprovedAnalogClock(Context context) {
        this.view = new RemoteViews(context.getPackageName(), R.layout.simple_analog);
        this.mContext = context;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        this.offsetCenterX = 0.5f;
        this.offsetCenterY = 0.5f;
        this.showSeconds = true;
    }
    
    /**
     * The new pivot takes effect on the next repaintHour, repaintMinute or repaintSecond call.
     * Layers that are already painted keep the old pivot until then.
     */
    public void setRotateCenter(float x, float y) {
        this.offsetCenterX = x;
        this.offsetCenterY = y;
    }
    
    public RemoteViews getView() {
        return this.view;
    }

    /**
     * Date values are not used by this analog face, so the body is empty.
     */
    public void setDate(int day1, int day2, int month) {
    }

    /**
     * The new values are compared with the stored ones before they are assigned. A change of
     * second redraws the second hand and also the minute hand, because the minute angle includes
     * second/10. A change of minute also redraws the hour hand, whose angle includes minute/2.
     * Passing NOT_SET for a unit stores it and skips its redraw, and repaint then leaves that
     * layer out.
     */
    public void setTime(int hour, int minute, int second) {
        boolean secChanged = this.second != second;
        boolean minChanged = this.minute != minute;
        if (secChanged) {
            this.second = second;
            if (this.second != NOT_SET) {
                repaintSecond();
            }
        }
        if (minChanged || secChanged) {
            this.minute = minute;
            if (this.minute != NOT_SET) {
                repaintMinute();
            }
        }
        if (this.hour != hour || minChanged) {
            this.hour = hour;
            if (this.hour != NOT_SET) {
                repaintHour();
            }
        }
    }
    
    /**
     * Any argument may be null. A null hand sets its value to NOT_SET, so that hand is neither
     * rotated nor composited. The composite takes the largest width and the largest height among
     * the non-null images, so a 200x200 background with a 40x180 hand gives 200x200. If all four
     * are null, no composite is created.
     */
    public void setTheme(Bitmap back, Bitmap hours, Bitmap minutes, Bitmap seconds) {
        int width = 0, height = 0;
        if (back != null) {
            this.background = back.copy(Bitmap.Config.ARGB_8888, false);
            width = back.getWidth(); 
            height = back.getHeight();
        }
        this.hourHand = hours;
        if (hours != null) {
            // The copies are mutable so the hand canvas can clear and redraw them. The original
            // hand bitmap stays unrotated and is the source for every redraw.
            this.paintedHour = hours.copy(Bitmap.Config.ARGB_8888, true);
            this.hourCanvas = new Canvas(this.paintedHour);
            width = Math.max(width, hours.getWidth());
            height = Math.max(height, hours.getHeight());
        } else {
            this.hour = NOT_SET;
        }
        this.minuteHand = minutes;
        if (minutes != null) {
            this.paintedMinute = minutes.copy(Bitmap.Config.ARGB_8888, true);
            this.minuteCanvas = new Canvas(this.paintedMinute);
            width = Math.max(width, minutes.getWidth());
            height = Math.max(height, minutes.getHeight());
        } else {
            this.minute = NOT_SET;
        }
        this.secondHand = seconds;
        if (seconds != null) {
            this.paintedSecond = seconds.copy(Bitmap.Config.ARGB_8888, true);
            this.secondCanvas = new Canvas(this.paintedSecond);
            width = Math.max(width, seconds.getWidth());
            height = Math.max(height, seconds.getHeight());
        } else {
            this.second = NOT_SET;
            this.paintedSecond = null;
            this.secondCanvas = null;
        }
        if (width > 0 && height > 0) {
            this.paintedClock = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.clockCanvas = new Canvas(this.paintedClock);
        }
        repaintBack();
    }
    
    public void repaintBack() {
        this.paintedBack = this.background;
    }
    
    public void repaintHour() {
        if (this.hourCanvas == null || this.hour == NOT_SET) {
            return;
        }
        // Clearing first removes the previous hand image, which would otherwise stay on the layer.
        // save and restore keep the rotations from adding up across calls.
        this.hourCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.hourCanvas.save();
        if (this.minute != NOT_SET) {
            // The angle is 30 degrees per hour plus half a degree per minute, using integer
            // division. At 3:45 this gives 3*30 + 45/2 = 90 + 22 = 112 degrees. Hour 15 gives 450,
            // which is drawn like 90.
            this.hourCanvas.rotate(this.hour * 30 + this.minute / 2, this.hourHand.getWidth() * this.offsetCenterX,
                    this.hourHand.getHeight() * this.offsetCenterY);
        } else {
            this.hourCanvas.rotate(this.hour * 30, this.hourHand.getWidth() * this.offsetCenterX,
                    this.hourHand.getHeight() * this.offsetCenterY);
        }
        this.hourCanvas.drawBitmap(this.hourHand, 0, 0, paint);
        this.hourCanvas.restore();
    }
    
    public void repaintMinute() {
        if (this.minuteCanvas == null || this.minute == NOT_SET) {
            return;
        }
        this.minuteCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.minuteCanvas.save();
        if (this.second != NOT_SET) {
            // The angle is 6 degrees per minute plus second/10 with integer division. At 20 min 35
            // s this gives 120 + 3 = 123 degrees, so the hand moves one degree every ten seconds.
            this.minuteCanvas.rotate(this.minute * 6 + this.second / 10, this.minuteHand.getWidth() * this.offsetCenterX,
                    this.minuteHand.getHeight() * this.offsetCenterY);
        } else {
            this.minuteCanvas.rotate(this.minute * 6, this.minuteHand.getWidth() * this.offsetCenterX,
                    this.minuteHand.getHeight() * this.offsetCenterY);
        }
        this.minuteCanvas.drawBitmap(this.minuteHand, 0, 0, paint);
        this.minuteCanvas.restore();
    }
    
    public void repaintSecond() {
        if (this.secondCanvas == null || this.second == NOT_SET) {
            return;
        }
        this.secondCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.secondCanvas.save();
        // The angle is 6 degrees per second, so 15 s is 90 degrees, a quarter turn clockwise from
        // the image's own orientation.
        this.secondCanvas.rotate(this.second * 6, this.secondHand.getWidth() * this.offsetCenterX,
                this.secondHand.getHeight() * this.offsetCenterY);
        this.secondCanvas.drawBitmap(this.secondHand, 0, 0, paint);
        this.secondCanvas.restore();
    }
    
    /**
     * This redraws every layer from the current values, for example after setRotateCenter. It does
     * not composite the layers, so repaint must follow it.
     */
    public void repaintAll() {
        repaintBack();
        repaintHour();
        repaintMinute();
        repaintSecond();
       
    }

    /**
     * Each call builds a new RemoteViews and attaches the click intent again, so getView returns
     * the latest image. Layers are drawn at (0,0) in back, hour, minute, second order, so later
     * hands cover earlier ones. An image smaller than the composite sits in its top-left corner.
     */
    public void repaint() {
        this.view = new RemoteViews(this.mContext.getPackageName(), R.layout.improved_analog);
        if (this.intent != null) {
            this.view.setOnClickPendingIntent(R.id.clock, this.intent);
        }
        this.clockCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (this.paintedBack != null) {
            this.clockCanvas.drawBitmap(this.paintedBack, 0, 0, paint);
        }
        if (this.hour != NOT_SET) {
            this.clockCanvas.drawBitmap(this.paintedHour, 0, 0, paint);
        }
        if (this.minute != NOT_SET) {
            this.clockCanvas.drawBitmap(this.paintedMinute, 0, 0, paint);
        }
        if (this.second != NOT_SET && this.paintedSecond != null) {
            this.clockCanvas.drawBitmap(this.paintedSecond, 0, 0, paint);
        }
        this.view.setImageViewBitmap(R.id.clock, this.paintedClock);
    }

    /**
     * The intent is only stored here and is attached to the view on the next repaint.
     */
    public void setPendingIntent(PendingIntent pendingIntent) {
        this.intent = pendingIntent;
    }
    
    /**
     * The flag is only stored and returned. The drawing code checks second and paintedSecond
     * instead.
     */
    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
    }
    
    public boolean isShowSeconds() {
        return this.showSeconds;
    }


}
