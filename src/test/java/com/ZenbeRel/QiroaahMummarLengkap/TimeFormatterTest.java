/*
 * Checks that TimeFormatter.format drops partial seconds and gives m:ss below an hour and h:mm:ss
 * from one hour up, e.g. 3723000 ms gives 1:02:03.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void formatsAcrossTheMinuteAndHourBoundaries() {
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
