/*
 * Maps an app screen to its position in the manifest's activity list, and a position back to a
 * title. Both lookups go through getActivities, which asks PackageManager for this package's
 * activities on every call, with nothing cached. A missing package or an app declaring no
 * activities gives an empty array, so getActivityIndex returns -1 and getActivityTitle falls back
 * to the application label.
 */
package com.garvalix.anak12345;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's screens in the order the manifest declares them: a screen's index there and its
 * title.
 */
public class ActivityRegistry {

	/**
	 * The index of the screen that context is, or -1 when the manifest does not declare it.
	 */
	static int getActivityIndex(Context context) {
		return getActivityIndex(context, context.getClass().getName());
	}

	/**
	 * The index of the screen with the given class name, or -1 when the manifest does not declare
	 * it.
	 */
	static int getActivityIndex(Context context, String className) {
		ActivityInfo[] activities = getActivities(context);
		for (int i = 0; i < activities.length; i++) {
			// The match is exact on the fully qualified class name, so a runtime subclass that the
			// manifest does not declare is not found.
			if (activities[i].name.equals(className)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The title of the screen at index, or the app's name when no screen has that index.
	 */
	static String getActivityTitle(Context context, int index) {
		PackageManager packageManager = context.getPackageManager();
		ActivityInfo[] activities = getActivities(context);
		// An index of -1, as getActivityIndex returns for an undeclared screen, fails this range
		// check and gets the app label.
		if (index >= 0 && index < activities.length) {
			// A screen without a label of its own shows the app's name.
			return activities[index].loadLabel(packageManager).toString();
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}

	private static ActivityInfo[] getActivities(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (info.activities != null) {
				return info.activities;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// falls through to no screens
		}
		return new ActivityInfo[0];
	}
}
