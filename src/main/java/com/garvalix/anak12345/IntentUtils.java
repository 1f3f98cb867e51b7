package com.garvalix.anak12345;

import android.content.Context;

/**
 * Builds and starts the intents that the screens hand to other apps.
 */
public class IntentUtils {

	/**
	 * The Amazon store's path for the app that a Play store sublink such as "details?id=pkg" names,
	 * or "" when it names none.
	 */
	static String extractAppId(String subLink) {
		int start = subLink.indexOf("id=");
		if (start < 0) {
			return "";
		}
		String id = subLink.substring(start + 3);
		int end = id.indexOf('&');
		if (end >= 0) {
			id = id.substring(0, end);
		}
		return id.length() > 0 ? "android?p=" + id : "";
	}

	/**
	 * True on a device whose own store takes links of another form (as Pdf44031 chooses too).
	 */
	static boolean usesCustomStore() {
		return StoreLauncher.isSamsungDevice();
	}

	/**
	 * The custom store's link for the app a sublink names, or null when it names none.
	 */
	static String resolveStoreLink(Context context, String subLink) {
		String appId = extractAppId(subLink);
		return appId.length() > 0 ? StoreLauncher.getSamsungStoreUri(appId.substring("android?p=".length())) : null;
	}
}
