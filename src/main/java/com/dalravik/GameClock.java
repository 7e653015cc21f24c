/*
 * Keeps a shared static tick counter driven by wall-clock time. tick() compares the current time
 * with the last tick and, once more than interval milliseconds have passed, counts a tick and sets
 * active. reset() restores every static field to its start value, and setInterval() raises the
 * threshold from 1 to 58 ms. An instance separately checks whether its calendar date falls in a
 * fixed window.
 */
package com.dalravik;

import java.util.Calendar;

public final class GameClock {
    public static long lastTick = 0L;
    public static long now = 0L;

    public static boolean active = false;
    static boolean expired = false;
    
    static long interval = 1L;

    static long startTime = 0L;
    static long elapsed = 0L;
    static long total = 0L;

    public static int tickCount = 0;
    
    Calendar mCalendar = Calendar.getInstance();

    public static void reset() {
        GameClock.lastTick = 0L;
        GameClock.now = 0L;
        GameClock.active = false;
        GameClock.expired = false;
        GameClock.interval = 1L;
        GameClock.startTime = 0L;
        GameClock.elapsed = 0L;
        GameClock.total = 0L;
        GameClock.tickCount = 0;
    }

    public static void setInterval() {
        GameClock.interval = 58L;
    }

    public static void tick() {
        // now is updated on every call, so getNow reflects the latest call even when no tick
        // fires; with interval 58, a call 59 ms after lastTick fires and one at 58 ms does not.
        if ((GameClock.now = System.currentTimeMillis()) - GameClock.lastTick > GameClock.interval) {
            GameClock.tickCount++;
            GameClock.lastTick = GameClock.now;
            GameClock.active = true;
        }
    }


    public static long getNow() {
        return GameClock.now;
    }
    
    public final boolean isEventPeriod () {
        // Calendar.MONTH is zero-based, so adding 1 makes October 10; the Calendar is taken once
        // at construction, so the date checked is that moment's.
        int month = this.mCalendar.get(Calendar.MONTH) + 1;
        int day = this.mCalendar.get(Calendar.DAY_OF_MONTH);
        // Together with the next test this accepts October 15 through November 2 inclusive.
        if (month == 10 && day >= 15 && day <= 31)
            return true;
        if (month == 11 && day > 0 && day <= 2)
            return true;

        return false;
    }
}
