/*
 * Keeps every registered widget clock ticking. A static map from widget id to IClockView is shared
 * by the static add and remove methods and by the instance, all guarded by the canModify flag.
 * Each timer tick first pushes the views already prepared, then sets every clock one step ahead,
 * repaints it and schedules the next tick at the calendar time. The step is one second if any
 * clock shows seconds and one minute otherwise. Clocks that throw are removed along with their
 * saved settings, and the service stops when none remain.
 */
package com.pellara.clocks;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class ClockService extends Service {
    public static Context mContext;
    private static ClockService mService;
    private static HashMap<Integer, IClockView> clocks;
    /**
     * Ids of clocks that threw during the current pass; each pass clears it and checkCrashed
     * drains it.
     */
    private static Stack<Integer> crashed = new Stack<Integer>();
    private Calendar calendar;
    private Timer timer;
    private TimerTask task;
    public static volatile boolean canModify = true;
    public static int working = 0;
    private AppWidgetManager manager;
    private PowerManager powerManager;
    /**
     * Fed the spare milliseconds of each tick; its getAverage result becomes the millisecond of
     * the next scheduled time.
     */
    private DelayCounter delayCounter;
    //True = every second, False = every minute
    private static boolean updateEverySecond = false;

    /**
     * Switching to per-second updates takes effect only from the next tick, which was already
     * scheduled at the old rate.
     */
    public static void addClock(int id, IClockView clock) {
        startModify();
        if (clocks == null) {
            clocks = new HashMap<Integer, IClockView>();
        }
        clocks.put(id, clock);

        if (clock.isShowSeconds()) {
            updateEverySecond = true;
        }

        stopModify();
    }

    /**
     * Recomputes the rate from the remaining clocks, sets and pushes every clock at once, and
     * restarts the timer. For the minute rate the calendar is wound back to second 59 of the
     * previous minute, so the next-minute step lands on the current minute: at 10:15:30 it becomes
     * 10:14:59 and the clocks get minute 15. The first tick then runs at once, since that time has
     * passed.
     */
    public static void removeClock(Integer id) {
        startModify();
        if (clocks == null) {
            stopModify();
            return;
        }
        clocks.remove(id);
        //Check the remaining clocks to see if every second update is needed
        updateEverySecond = false;
        Set<Integer> list = clocks.keySet();
        if ((list == null) || (list.isEmpty())) {
            ClockService service = ClockService.getInstance();
            service.calendar = Calendar.getInstance();
            service.calendar.set(Calendar.MILLISECOND, 0);
            int minute = 59;
            if (service.calendar.get(Calendar.MINUTE) != 0) {
                minute = service.calendar.get(Calendar.MINUTE) - 1;
            }
            service.calendar.set(Calendar.MINUTE, minute);
            service.calendar.set(Calendar.SECOND, 59);
            service.generateNextMinute(list);
            service.updateWidget(list);
            service.setTimerSecond();
            stopModify();
            return;
        }
        for (Integer el : list) {
            if (clocks.get(el).isShowSeconds()) {
                updateEverySecond = true;
                ClockService service = ClockService.getInstance();
                service.calendar = Calendar.getInstance();
                service.calendar.set(Calendar.MILLISECOND, 0);
                service.generateNextSecond(list);
                service.updateWidget(list);
                service.setTimerSecond();
                stopModify();
                return;
            }
        }
        ClockService service = ClockService.getInstance();
        service.calendar = Calendar.getInstance();
        service.calendar.set(Calendar.MILLISECOND, 0);
        int minute = 59;
        if (service.calendar.get(Calendar.MINUTE) != 0) {
            minute = service.calendar.get(Calendar.MINUTE) - 1;
        }
        service.calendar.set(Calendar.MINUTE, minute);
        service.calendar.set(Calendar.SECOND, 59);
        service.generateNextMinute(list);
        service.updateWidget(list);
        service.setTimerSecond();
        stopModify();
    }

    public static void clearClocks() {
        startModify();
        updateEverySecond = false;
        if (clocks == null) {
            stopModify();
            return;
        }
        clocks.clear();
        stopModify();
    }

    /**
     * Resets the rate and raises it again if any clock shows seconds, restarting the timer only in
     * that case. A drop to the minute rate is not rescheduled here.
     */
    public static void checkUpdateRate() {
        startModify();
        updateEverySecond = false;
        if (clocks == null) {
            stopModify();
            return;
        }
        Set<Integer> list = clocks.keySet();
        if ((list == null) || (list.isEmpty())) {
            stopModify();
            return;
        }
        for (Integer el : list) {
            if (clocks.get(el).isShowSeconds()) {
                updateEverySecond = true;
                mService.setTimerSecond();
                stopModify();
                return;
            }
        }
        stopModify();
    }

    public static int getCount() {
        startModify();
        if (clocks == null) {
            stopModify();
            return 0;
        }
        int s = clocks.size();
        stopModify();
        return s;
    }

    /**
     * Spins until the flag is free and then takes it; being synchronized, only one thread waits at
     * a time. It is not reentrant: a second call before stopModify spins forever, which is why
     * start calls refreshClocks before taking the flag.
     */
    public static synchronized void startModify() {
        while (!canModify);
        canModify = false;
    }

    public static void stopModify() {
        canModify = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    private void init() {
        Log.i("WIDGET", "Service - Init");
        mService = this;
        // Only Widget.onReceive sets mContext, so a service that the system starts on its own
        // builds its clocks with the application's context.
        if (mContext == null) {
            mContext = getApplicationContext();
        }
        manager = AppWidgetManager.getInstance(this);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        delayCounter = new DelayCounter(10);
        timer = new Timer();
        start();
    }

    public void start() {
        Log.i("WIDGET", "Service - Start");
        // A service that the system restarted has no clocks in memory: they are rebuilt from the
        // saved records first. refreshClocks takes the flag itself, so it runs before startModify.
        if (clocks == null) {
            Widget.refreshClocks(this);
        }
        calendar = Calendar.getInstance();
        checkUpdateRate();

        calendar.set(Calendar.MILLISECOND, 0);
        // The same wind-back as in removeClock, so that generateNextMinute's plus one gives the
        // current minute.
        if (!updateEverySecond) {
            int minute = 59;
            if (calendar.get(Calendar.MINUTE) != 0) {
                minute = calendar.get(Calendar.MINUTE) - 1;
            }
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 59);
        }
        startModify();
        if (clocks == null) {
            stopSelf();
            stopModify();
            return;
        }
        Set<Integer> widgets = clocks.keySet();
        if (updateEverySecond) {
            generateNextSecond(widgets);
        } else {
            generateNextMinute(widgets);
        }
        updateWidget(widgets);
        stopModify();
        setTimerSecond();
    }

    public void stop() {
        Log.i("WIDGET", "Service - Stop");
        try {
            task.cancel();
        } catch (Exception e) {
        }
    }

    public void onDestroy() {
        Log.i("WIDGET", "Service - Destroying");
        if (timer != null) {
            try {
                task.cancel();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Schedules one tick at the calendar time and then advances the calendar by the rate. The
     * calendar therefore always holds the time of the tick after the one just scheduled. Each tick
     * calls this again, which is what keeps the chain going.
     */
    public void setTimerSecond() {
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
                // With the screen off the tick does nothing and schedules no successor, so ticking
                // restarts only through another setTimerSecond call.
                if (powerManager.isScreenOn()) {
                    startModify();
                    long start = System.currentTimeMillis();
                    Set<Integer> list = clocks.keySet();
                    // Views prepared on the previous tick are pushed first, because they were
                    // computed for this moment.
                    updateWidget(list);
                    long end = System.currentTimeMillis();
                    if (updateEverySecond) {
                        generateNextSecond(list);
                    } else {
                        generateNextMinute(list);
                    }
                    stopModify();
                    // The spare part of the second is averaged into the next tick's millisecond,
                    // so the push finishes near the boundary. If pushing takes 50 ms, ms is 950
                    // and the next tick is due at .950.
                    int ms = 1000 - ((int) (end - start));
                    if (ms < 0) ms = 0;
                    delayCounter.add(ms);
                    calendar.set(Calendar.MILLISECOND, delayCounter.getAverage());
                    setTimerSecond();
                }
            }
        };
        try {
            timer.schedule(task, calendar.getTime());
        } catch (Exception e) {
            Log.i("WIDGET", e.getMessage());
        }
        if (updateEverySecond) {
            calendar.add(Calendar.SECOND, 1);
        } else {
            calendar.add(Calendar.MINUTE, 1);
        }
    }

    private void updateWidget(Set<Integer> widgets) {
        crashed.clear();
        IClockView clock;
        RemoteViews views;
        for (int widget : widgets) {
            try {
                clock = clocks.get(widget);
                views = clock.getView();
                if (views != null) {
                    manager.updateAppWidget(widget, views);
                }
            } catch (Exception e) {
                e.printStackTrace();
                crashed.add(widget);
            }
        }
        checkCrashed();
    }

    private void generateNextSecond(Set<Integer> widgets) {
        crashed.clear();
        IClockView clock;
        for (int widget : widgets) {
            try {
                clock = clocks.get(widget);
                if (clock.isShowSeconds()) {
                    // Clocks get the second after the calendar time, which is when the next tick
                    // pushes them; at second 59 this passes 60 with the minute unchanged.
                    clock.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND) + 1);
                } else {
                    clock.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), IClockView.NOT_SET);
                }
                clock.repaint();
            } catch (Exception e) {
                e.printStackTrace();
                crashed.add(widget);
            }
        }
        checkCrashed();
    }

    private void generateNextMinute(Set<Integer> widgets) {
        crashed.clear();
        IClockView clock;
        for (int widget : widgets) {
            try {
                clock = clocks.get(widget);
                // One minute ahead. At minute 59 this passes 60 with the hour unchanged, which
                // AnalogClock draws as the next hour.
                clock.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) + 1, IClockView.NOT_SET);
                clock.repaint();
            } catch (Exception e) {
                e.printStackTrace();
                crashed.add(widget);
            }
        }
        checkCrashed();
    }

    /**
     * Failed clocks leave the map and lose their saved settings. If the map ends up empty, the
     * Timer is cancelled and the service stops.
     */
    private void checkCrashed() {
        if (!crashed.isEmpty()) {
            for (int el : crashed) {
                clocks.remove(el);
                Saver saver = Saver.getInstance(mContext);
                saver.removeConf(el);
            }
            if (clocks.isEmpty()) {
                timer.cancel();
                stopSelf();
            }
        }
    }

    @Override
    public void onCreate() {
        init();
        super.onCreate();
    }

    public static ClockService getInstance() {
        return mService;
    }

}
