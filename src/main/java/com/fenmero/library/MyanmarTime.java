/*
 * Gives the shop hours and today's date in Myanmar time, from a Calendar fixed to GMT+06:30 and
 * set from the system clock on every call, so the device's own zone never matters. The Context
 * arguments are never read.
 */
package com.fenmero.library;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Clock of the shops: Myanmar time (UTC+06:30), whatever the device's time zone.
 */
public class MyanmarTime {
    private static final TimeZone MYANMAR = TimeZone.getTimeZone("GMT+06:30");

    /** True while orders are taken: from 09:00 to 21:00 in Myanmar. */
    public boolean getRunningTime(Context ctx) {
        int hour = now().get(Calendar.HOUR_OF_DAY);
        return hour >= 9 && hour < 21;
    }

    /** Today's date in Myanmar as yyyyMMdd. */
    public int getTodayDate(Context ctx) {
        Calendar c = now();
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    private Calendar now() {
        Calendar c = Calendar.getInstance(MYANMAR);
        c.setTimeInMillis(System.currentTimeMillis());
        return c;
    }
}
