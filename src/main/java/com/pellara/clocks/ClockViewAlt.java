/*
 * An in-app View that draws the background, hour, minute and second layers, each scaled to fit and
 * rotated about the view's center. Its own Timer ticks once a second. The time comes from a
 * calendar the view advances itself, not from the system clock. Each tick stores the time fields,
 * invalidates the view from the timer thread and schedules the next tick. The bitmap fields are
 * public and set by the caller, and a null layer is skipped.
 */
package com.pellara.clocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ClockViewAlt extends View {
    public Bitmap hours;
    public Bitmap minutes;
    public Bitmap seconds;
    public Bitmap background;

    /**
     * Written on the timer thread and read in onDraw.
     */
    private int hour;
    private int minute;
    private int second;

    private Rect bounds;

    private Calendar calendar;
    private Timer timer;
    private TimerTask task;

    public ClockViewAlt(Context context) {
        super(context);
        hour = 0;
        minute = 0;
        second = 0;
        init();
    }

    public ClockViewAlt(Context context, AttributeSet attrs) {
        super(context, attrs);
        hour = 0;
        minute = 0;
        second = 0;
        init();
    }

    public ClockViewAlt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hour = 0;
        minute = 0;
        second = 0;
        init();
    }

    private void init() {
        timer = new Timer();
        calendar = Calendar.getInstance();
        // The first tick is due at the current second's .900 mark, which may already be past.
        calendar.set(Calendar.MILLISECOND, 900);
        setTimer();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds == null) {
            // Taken from the first draw and reused for every later one.
            bounds = canvas.getClipBounds();
        }
        int maxWidth = bounds.right - bounds.left;
        int maxHeight = bounds.bottom - bounds.top;
        int centerHeight = maxHeight/2;
        int centerWidth = maxWidth/2;
        int width, height, x, y;
        float scale;
        if (background != null) {
            height = background.getHeight();
            width = background.getWidth();
            // A layer not exactly the view's size is scaled uniformly and centred. For a 400x300
            // view and a 200x200 image the scale is min(1.5, 2) = 1.5. The image sits at (100, 50)
            // so its middle is the center (200, 150), and scaling about that point keeps it there
            // at 300x300.
            if ((maxWidth != width) || (maxHeight != height)) {
                scale = Math.min((float)maxHeight/height, (float)maxWidth/width);
                canvas.save();

                canvas.scale(scale, scale, centerWidth, centerHeight);

                x = (maxWidth - width)/2;
                y = (maxHeight - height)/2;

                canvas.drawBitmap(background, x, y, null);
                canvas.restore();
            } else {
                x = (maxWidth - width)/2;
                y = (maxHeight - height)/2;
                canvas.drawBitmap(background, x, y, null);
            }
        }
        if (hours != null) {
            height = hours.getHeight();
            width = hours.getWidth();
            if ((maxWidth != width) || (maxHeight != height)) {
                scale = Math.min((float)maxHeight/height, (float)maxWidth/width);
                canvas.save();

                canvas.scale(scale, scale, centerWidth, centerHeight);

                x = (maxWidth - width)/2;
                y = (maxHeight - height)/2;

                canvas.save();
                // Every hand rotates about the view's center, so each hand image must have its
                // pivot at its own middle. Calendar.HOUR is 0-11, giving 30 degrees an hour plus
                // half a degree a minute, with no integer truncation here.
                canvas.rotate(hour*30 + minute/2f, centerWidth, centerHeight);
                canvas.drawBitmap(hours, x, y, null);
                canvas.restore();

                canvas.restore();
            } else {
                canvas.save();
                canvas.rotate(hour*30 + minute/2f, centerWidth, centerHeight);
                // At exact size the centred offset is zero, so 0, 0 gives the same placement.
                canvas.drawBitmap(hours, 0, 0, null);
                canvas.restore();
            }
        }
        if (minutes != null) {
            height = minutes.getHeight();
            width = minutes.getWidth();
            if ((maxWidth != width) || (maxHeight != height)) {
                scale = Math.min((float)maxHeight/height, (float)maxWidth/width);
                canvas.save();

                canvas.scale(scale, scale, centerWidth, centerHeight);

                x = (maxWidth - width)/2;
                y = (maxHeight - height)/2;

                canvas.save();
                canvas.rotate(minute*6 + second/10f, centerWidth, centerHeight);
                canvas.drawBitmap(minutes, x, y, null);
                canvas.restore();

                canvas.restore();
            } else {

                canvas.save();
                canvas.rotate(minute*6 + second/10f, centerWidth, centerHeight);
                canvas.drawBitmap(minutes, 0, 0, null);
                canvas.restore();
            }
        }
        if (seconds != null) {
            height = seconds.getHeight();
            width = seconds.getWidth();
            if ((maxWidth != width) || (maxHeight != height)) {
                scale = Math.min((float)maxHeight/height, (float)maxWidth/width);
                canvas.save();

                canvas.scale(scale, scale, centerWidth, centerHeight);

                x = (maxWidth - width)/2;
                y = (maxHeight - height)/2;

                canvas.save();
                canvas.rotate(second*6, centerWidth, centerHeight);
                canvas.drawBitmap(seconds, x, y, null);
                canvas.restore();

                canvas.restore();
            } else {

                canvas.save();
                canvas.rotate(second*6, centerWidth, centerHeight);
                canvas.drawBitmap(seconds, 0, 0, null);
                canvas.restore();
            }
        }
    }

    /**
     * Schedules the tick at the calendar time and then adds a second, so each tick shows the
     * second after its own. Starting at 10:00:05.300, the first tick is due at 10:00:05.900 and
     * shows 10:00:06, about 100 ms early.
     */
    private void setTimer() {
        if (task != null) {
            try {
                task.cancel();
            } catch (Exception e) {
            }
        }
        timer.purge();
        task = new TimerTask() {
            @Override
            public void run() {
                hour = calendar.get(Calendar.HOUR);
                minute = calendar.get(Calendar.MINUTE);
                second = calendar.get(Calendar.SECOND);
                postInvalidate();
                setTimer();
            }
        };
        try {
            timer.schedule(task, calendar.getTime());
        } catch (Exception e) {
        }
        calendar.add(Calendar.SECOND, 1);
    }

    public void pause() {
        // A cancelled Timer cannot schedule again, so resume has to create a new one.
        timer.cancel();
    }

    public void resume() {
        // Starts a new Timer from the current time, so seconds missed while paused are skipped.
        // The constructor's Timer is still running on the first resume, so it is cancelled here.
        timer.cancel();
        init();
    }

}
