package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesSecondsAndHours() {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
