/*
 * Builds the intents and store links for links that the screens pass on to other apps. Store links
 * come from the package named by a sublink's id parameter. sms links are split into recipients and
 * a body extra. Internal links are mapped to this app's own activity classes by their authority,
 * and their path is passed on as an extra.
 */
package com.garvalix.anak12345;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds and starts the intents that the screens hand to other apps.
 */
public class IntentUtils {

	/**
	 * The Amazon store's path for the app that a Play store sublink such as "details?id=pkg" names,
	 * or "" when it names none.
	 */
	static String extractAppId(String subLink) {
		// Shares extractPackageName with resolveStoreLink, so "" is the one "names no app" signal
		// for both.
		String packageName = extractPackageName(subLink);
		return packageName.length() > 0 ? "android?p=" + packageName : "";
	}

	/**
	 * The Samsung store's link for the app a sublink names, or null when it names none.
	 */
	static String resolveStoreLink(Context context, String subLink) {
		String packageName = extractPackageName(subLink);
		return packageName.length() > 0 ? StoreLauncher.getSamsungStoreUri(packageName) : null;
	}

	/**
	 * The package that the id parameter of a Play store sublink names, or "" when it names none.
	 */
	private static String extractPackageName(String subLink) {
		// Only the first "id=" counts. Example: "details?id=com.example.app&hl=en" gives start 8,
		// the rest "com.example.app&hl=en", and the cut at '&' leaves "com.example.app".
		int start = subLink.indexOf("id=");
		if (start < 0) {
			return "";
		}
		String id = subLink.substring(start + 3);
		int end = id.indexOf('&');
		return end >= 0 ? id.substring(0, end) : id;
	}

	/**
	 * Opens url in the browser, or in whichever app takes the link; throws
	 * ActivityNotFoundException when none does.
	 */
	static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A context that is not an Activity has no task to start into, so the platform requires
		// FLAG_ACTIVITY_NEW_TASK there.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The intent that writes the message an sms: or smsto: link (scheme) asks for: the recipients
	 * stay in the link and a text given as "?body=..." goes into the sms_body extra that messaging
	 * apps read.
	 */
	static Intent createIntentForScheme(Uri uri, String scheme) {
		// The encoded form keeps the %-escapes, so the split on '?' and '&' happens before
		// decoding and an encoded '&' inside the body stays part of it. Example:
		// "smsto:123?body=Hi%20there" gives recipients "123" and body "Hi there".
		String part = uri.getEncodedSchemeSpecificPart();
		String recipients = part;
		String body = null;
		int query = part.indexOf('?');
		if (query >= 0) {
			recipients = part.substring(0, query);
			for (String parameter : part.substring(query + 1).split("&")) {
				// When body is given more than once, the last one wins; other parameters are
				// dropped.
				if (parameter.startsWith("body=")) {
					body = Uri.decode(parameter.substring("body=".length()));
				}
			}
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(recipients), null));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		return intent;
	}

	/**
	 * Opens the screen of this app that an internal link (UriClassifier.INTERNAL_SCHEME) names by
	 * its authority, at the page its path names: "SCHEME://Html56158/contact.html" opens Html56158
	 * at its page /contact.html. False when the link names no screen of this app.
	 */
	static boolean launchActivityForUri(Activity activity, Uri uri) {
		String name = uri.getAuthority();
		if (name == null || name.length() == 0) {
			return false;
		}
		// The class name is the package name plus the authority, so only activities in the app's
		// root package can be reached this way.
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + name);
		String page = uri.getPath();
		// A path of "/" or an empty path names no page, hence the length > 1 test.
		if (page != null && page.length() > 1) {
			intent.putExtra("com.garvalix.anak12345.NAVIGATION_PAGE", page);
		}
		try {
			// getActivityInfo throws NameNotFoundException for a class the manifest does not
			// declare, so an unknown name returns false before startActivity is tried.
			activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
			activity.startActivity(intent);
			return true;
		} catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
			return false;
		}
	}
}
