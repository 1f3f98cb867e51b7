/*
 * Adjusts a link before it is handed to another app; convert returns its argument unchanged.
 */
package com.garvalix.anak12345;

import android.net.Uri;

/**
 * Gives the links that a web screen hands to other apps the form those apps take.
 */
public class UriConverter {

	/**
	 * The link to start another app with. The screens pass a number with each kind of link
	 * (5432 with tel:, sms: and market:, 5418 with mailto: and geo:, 5383 with vnd.youtube:);
	 * nothing here tells what it stands for, so the link goes out as it is.
	 */
	static Uri convert(Uri uri, int kind) {
		return uri;
	}

	/**
	 * The link for a browser: "http://" put in front of a link without a scheme, and the scheme in
	 * lower case, which is how apps declare the links they take.
	 */
	static Uri toExternalUri(Uri uri) {
		if (uri.getScheme() == null) {
			uri = Uri.parse("http://" + uri.toString());
		}
		return uri.normalizeScheme();
	}
}
