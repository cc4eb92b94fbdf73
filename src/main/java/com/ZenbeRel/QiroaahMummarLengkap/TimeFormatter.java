/*
 * Splits milliseconds into whole hours, minutes and seconds, dropping any leftover milliseconds,
 * and writes the hours field only when there is at least one.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player's time labels: "0:00", "1:05", "1:02:03".
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		// For example, 3,600,000 ms gives 3600 s, 1 hour and 0 minutes, so "1:00:00".
		long minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
