/*
 * Sets the system clock to chosen UTC instants and checks MyanmarTime's hours and date at each
 * boundary, one minute before and at the boundary minute.
 */
package com.fenmero.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Instant;

/** The ordering hours and the popup date follow Myanmar time (UTC+06:30), whatever the device's zone. */
// Instrumented so that its clock is the one the test sets.
@Config(instrumentedPackages = "com.fenmero.library")
@RunWith(RobolectricTestRunner.class)
public class MyanmarTimeTest {
    private final MyanmarTime time = new MyanmarTime();

    private void at(String utc) {
        SystemClock.setCurrentTimeMillis(Instant.parse(utc).toEpochMilli());
    }

    @Test
    public void ordersAreTakenFromNineToNineInMyanmar() {
        // 02:29 UTC is 08:59 in Myanmar, closed; 02:30 is 09:00, open; 14:29 is 20:59, open; 14:30
        // is 21:00, closed.
        at("2026-12-15T02:29:00Z");
        assertFalse(time.getRunningTime(RuntimeEnvironment.getApplication()));
        at("2026-12-15T02:30:00Z");
        assertTrue(time.getRunningTime(RuntimeEnvironment.getApplication()));
        at("2026-12-15T14:29:00Z");
        assertTrue(time.getRunningTime(RuntimeEnvironment.getApplication()));
        at("2026-12-15T14:30:00Z");
        assertFalse(time.getRunningTime(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void todayChangesAtMyanmarMidnight() {
        // 17:29 UTC is 23:59 in Myanmar, still the same day; 17:30 is 00:00, so the yyyyMMdd value
        // moves to the next day.
        at("2026-12-15T17:29:00Z");
        assertEquals(20261215, time.getTodayDate(RuntimeEnvironment.getApplication()));
        at("2026-12-15T17:30:00Z");
        assertEquals(20261216, time.getTodayDate(RuntimeEnvironment.getApplication()));
    }
}
