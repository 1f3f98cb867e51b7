/*
 * Tries a fixed list of SimpleDateFormat patterns in order, in US locale and non-lenient, and
 * returns the first date that consumes the whole trimmed string. EpisodeListAdapter uses it to
 * turn a feed's pubDate into a relative time.
 */
package com.garvalix.anak12345;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds give: RFC 822 as RSS uses it (with or without the day name, the
 * seconds, a zone name or a numeric zone) and ISO 8601.
 */
public class DateParser {

	/**
	 * Each pattern must consume the whole string, so a shorter form never accepts just the start
	 * of a longer date. A date without seconds fails the first two patterns and matches the third
	 * or fourth.
	 */
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm zzz",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss zzz",
		"d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd"
	};

	/**
	 * Returns the date, or null for null text or text in none of the forms.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			// SimpleDateFormat is not thread-safe, so each call makes its own.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Non-lenient, so out-of-range fields such as month 13 fail instead of rolling into
			// the next year.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			// This parse overload returns null rather than throwing; the index check also rejects
			// trailing text left after a match.
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
