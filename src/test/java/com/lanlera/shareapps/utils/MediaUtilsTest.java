/*
 * Checks how MediaUtils.formatDuration turns milliseconds into clock text.
 */
package com.lanlera.shareapps.utils;

import com.lanlera.shareapps.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void formatDurationUnderAnHourShowsMinutesAndPaddedSeconds() {
        assertEquals("0:00", MediaUtils.formatDuration(0));
        // Partial seconds are dropped, so 5999 ms is 0:05, and minutes are not padded below an
        // hour.
        assertEquals("0:05", MediaUtils.formatDuration(5999));
        assertEquals("1:05", MediaUtils.formatDuration(65000));
        assertEquals("10:00", MediaUtils.formatDuration(600000));
        assertEquals("59:59", MediaUtils.formatDuration(3599999));
    }

    @Test
    public void formatDurationFromAnHourPadsMinutesAndSeconds() {
        // From an hour on, minutes and seconds take two digits; hours keep counting past 99 and
        // long input is accepted.
        assertEquals("1:00:00", MediaUtils.formatDuration(3600000));
        assertEquals("1:02:05", MediaUtils.formatDuration(3725000));
        assertEquals("10:10:10", MediaUtils.formatDuration(36610000));
        assertEquals("100:00:00", MediaUtils.formatDuration(360000000L));
    }
}
