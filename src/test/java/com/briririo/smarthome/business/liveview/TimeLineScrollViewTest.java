/*
 * Checks TimeLineScrollView's mapping between scroll position and time: scrolling to an instant in
 * a zone and reading it back, moving to a seconds-since-midnight offset, and the static label
 * format.
 */
package com.briririo.smarthome.business.liveview;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeLineScrollViewTest {

    @Test
    public void timeUnderTheIndicatorCountsFromMidnightInTheDeviceZone() {
        TimeLineScrollView timeLine = new TimeLineScrollView(RuntimeEnvironment.getApplication());
        TimeZone zone = TimeZone.getTimeZone("GMT+02:00");
        // 2026-12-16 14:30:15 at GMT+2 is 12:30:15 UTC.
        long shown = 1797424215000L;

        timeLine.scrollToTime(shown, zone);
        assertEquals(shown, timeLine.getCurrentScrollTime());

        timeLine.setCurrentTime(3600);
        // 14:30:15 is 52215 s after local midnight, so subtracting 52215000 ms gives midnight of
        // that day, and adding 3600 s puts the indicator at 01:00 local.
        assertEquals(shown - 52215000L + 3600000L, timeLine.getCurrentScrollTime());
    }

    @Test
    public void labelsDropSecondsAndDoNotWrapHours() {
        // 3725 s is 1 h 2 min 5 s, so the seconds are dropped; 86400 stays 24:00 rather than
        // wrapping, and a negative value shows as 00:00.
        assertEquals("01:02", TimeLineScrollView.formatTime(3725));
        assertEquals("24:00", TimeLineScrollView.formatTime(86400));
        assertEquals("00:00", TimeLineScrollView.formatTime(-5));
    }
}
