/*
 * Static helpers that detect the device maker from Build.MANUFACTURER, build a Samsung store link,
 * and open a store link with a fallback link and a toast when both fail.
 */
package com.garvalix.anak12345;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens app-store pages, choosing the store by the device's maker.
 */
public class StoreLauncher {

	static boolean isAmazonDevice() {
		// The match ignores case, so "amazon" and "AMAZON" both count. A null manufacturer gives
		// false.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static String getSamsungStoreUri(String packageName) {
		return "samsungapps://ProductDetail/" + packageName;
	}

	/**
	 * Opens link, or backupLink where no app takes link; a toast tells when neither opens.
	 */
	static void openStore(Context context, String link, String backupLink) {
		// backupLink is tried only when link finds no app to open it.
		if (!startView(context, link) && !startView(context, backupLink)) {
			Toast.makeText(context, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only ActivityNotFoundException counts as failure; any other exception from
	 * IntentUtils.openInBrowser propagates to the caller.
	 */
	private static boolean startView(Context context, String link) {
		try {
			IntentUtils.openInBrowser(context, link);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
