/*
 * Turns raw numbers from the player and the downloader into display text: times become clock
 * strings through formatDuration, byte counts become sizes in the device's locale through the
 * platform Formatter, and toProgressValue scales bytes into a range an int progress bar can hold.
 */
package com.garvalix.anak12345;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times and download sizes.
 */
public class FormatUtils {

	/**
	 * A position or duration in milliseconds as m:ss, or h:mm:ss from one hour on. Negative
	 * values show as 0:00.
	 */
	public static String formatTime(int millis) {
		// Integer division truncates, so 59,999 ms shows as 0:59, not 1:00.
		return formatDuration(Math.max(millis, 0) / 1000);
	}

	/**
	 * A duration in seconds as m:ss, or h:mm:ss from one hour on.
	 */
	public static String formatDuration(int seconds) {
		// Example: 3,725 seconds gives hours 3725/3600 = 1, minutes (3725/60)%60 = 62%60 = 2 and
		// secs 5, so "1:02:05"; 125 seconds gives "2:05".
		int total = Math.max(seconds, 0);
		int hours = total / 3600;
		int minutes = (total / 60) % 60;
		int secs = total % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever language the device uses.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * Fills format's two places with the downloaded and total sizes, e.g. "Downloading: 1.2 MB
	 * of 3.4 MB".
	 */
	public static String formatDownloadProgress(Context context, long downloadedBytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, downloadedBytes),
				Formatter.formatFileSize(context, totalBytes));
	}

	/**
	 * Fills format's place with the downloaded size, for downloads of unknown total size.
	 */
	public static String formatDownloadedSize(Context context, long downloadedBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, downloadedBytes));
	}

	/**
	 * A byte count as a progress bar value (KiB), so that large files fit an int.
	 */
	public static int toProgressValue(long bytes) {
		// Example: 5,000,000 bytes gives 4,882. Negative counts become 0, and counts above about 2
		// TiB are capped at Integer.MAX_VALUE so that the cast cannot wrap to a negative value.
		return (int) Math.min(Math.max(bytes, 0) / 1024, Integer.MAX_VALUE);
	}
}
