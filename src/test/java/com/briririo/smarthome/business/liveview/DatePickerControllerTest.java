/*
 * Checks that DatePickerController shows a date as the wall clock of a given time zone and
 * converts its wheels back to the exact same instant. It does this first through setDate and then
 * through resetDate on the same picker.
 */
package com.briririo.smarthome.business.liveview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import com.olympia.babyruf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatePickerControllerTest {

    @Test
    public void wheelsShowTheWallClockOfTheZoneAndGiveTheSameInstantBack() {
        View selector = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.layout_list_time_selector, null, false);
        // The picker wraps only the left time selector of the inflated layout; inflating with no
        // parent keeps the view detached from any window.
        DatePickerController picker = new DatePickerController(selector.findViewById(R.id.time_selector_left));

        // 2024-02-29 00:05:09 UTC is 08:05:09 at GMT+8; the 29th exists in a leap year's February.
        TimeZone east = TimeZone.getTimeZone("GMT+08:00");
        picker.setDate(new Date(1709165109000L), east);
        assertEquals("02/29/2024", picker.getDateText());
        // Reading back in the same zone must round-trip to the millisecond, so seconds are not
        // lost between setting the picker and reading it.
        assertEquals(1709165109000L, picker.getTimeMillis(east));

        // 2023-12-01 04:59:59 UTC is still 30 November at GMT-5; resetting rebuilds the wheels.
        TimeZone west = TimeZone.getTimeZone("GMT-05:00");
        picker.resetDate(new Date(1701406799000L), west);
        assertEquals("11/30/2023", picker.getDateText());
        assertEquals(1701406799000L, picker.getTimeMillis(west));
    }
}
