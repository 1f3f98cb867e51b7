/*
 * Static helpers that classify a Uri by its scheme and turn links into display strings or a
 * normalized tel: uri.
 */
package com.garvalix.anak12345;

import android.net.Uri;

/**
 * Sorts the links a web screen meets and gives the forms in which they are shown and dialled.
 */
public class UriClassifier {

	/**
	 * The scheme of a link to a screen of this app (see IntentUtils.launchActivityForUri); the web
	 * screens count it among the links they hand on.
	 */
	static final String INTERNAL_SCHEME = "andromo";

	/**
	 * The prefix of a page served from the app's assets, removed by formatDisplayUrl.
	 */
	private static final String ASSET_PREFIX = "file:///android_asset/";

	/**
	 * True for a link to a screen of this app, which IntentUtils.launchActivityForUri opens.
	 */
	static boolean isInternalLink(Uri uri) {
		// The comparison is case-sensitive and a null scheme never matches.
		return INTERNAL_SCHEME.equals(uri.getScheme());
	}

	/**
	 * True for a link the web view shows from this device itself: files (the app's pages among
	 * them), content, about: and data: links.
	 */
	static boolean isLocalUri(Uri uri) {
		String scheme = uri.getScheme();
		// A link with no scheme gives false.
		return "file".equals(scheme) || "content".equals(scheme) || "about".equals(scheme) || "data".equals(scheme);
	}

	/**
	 * The link as a reader sees it, escapes decoded.
	 */
	static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * A page of the app's own, shown by its place in the assets; other links as they are.
	 */
	static String formatDisplayUrl(String url) {
		if (url.startsWith(ASSET_PREFIX)) {
			return url.substring(ASSET_PREFIX.length());
		}
		return url;
	}

	/**
	 * The tel: link of the number a phone link names, whether written "tel:NUMBER" or
	 * "tel://NUMBER".
	 */
	static Uri normalizePhoneUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		while (number.startsWith("/")) {
			number = number.substring(1);
		}
		return Uri.fromParts("tel", number.trim(), null);
	}
}
