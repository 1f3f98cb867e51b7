/*
 * Drives the app once under Robolectric and reports what ends up on screen. The main screen's list
 * is tapped on the section given, or on none when the property is empty. If that tap started an
 * activity of this app, that activity is launched and reported instead of the main screen.
 * host.settle lets pending work finish before the window's texts, any showing dialog and a PNG of
 * the window are produced.
 */
package com.garvalix.anak12345;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (not a test; run it as the README says): with the host's part done by AppHost
 * (the stand-in server among it), launches the main screen, opens the section named by -Dsection=NAME if one is,
 * prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		String section = System.getProperty("section", "");
		ListView sections = AppHost.tapSection(section.isEmpty() ? null : section);
		Activity shown = (Activity) sections.getContext();
		// The activity the tap asked the application to start, or null when it started none.
		Intent started = shadowOf(shown.getApplication()).getNextStartedActivity();
		// Only an intent naming a component can be launched here; one without a component is
		// printed by its action and data.
		if (started != null && started.getComponent() != null) {
			shown = AppHost.launch(started).get();
		} else if (started != null) {
			System.out.println("Opened outside the app: " + started.getAction() + " " + started.getDataString());
		}
		host.settle();

		View screen = shown.getWindow().getDecorView();
		System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle());
		print(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}

		// Math.max keeps both sizes at least 1, because Bitmap.createBitmap rejects a zero width
		// or height, which a window that was never laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/**
	 * Depth first: a hidden view skips its whole subtree, and a ListView prints its adapter items
	 * instead of its children, since only its rows on screen exist as child views.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("- " + list.getItemAtPosition(i));
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
