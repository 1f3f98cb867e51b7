package com.garvalix.anak12345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the web screens do besides the jobs HtmlScreensTest runs on each: up navigation of the screen base, and
 * Html68176's check of the page it is asked to open.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreenBaseTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void upLeadsToTheMainScreen() {
		Html56157 screen = Robolectric.buildActivity(Html56157.class).setup().get();
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		Intent parent = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), parent.getComponent().getClassName());
		assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void html68176OpensNoPageOutsideItsFolder() {
		Intent intent = new Intent().setClassName(app, Html68176.class.getName())
				.putExtra("com.garvalix.anak12345.NAVIGATION_PAGE", "/../Html56157/index.html");
		Html68176 screen = Robolectric.buildActivity(Html68176.class, intent).setup().get();
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		assertEquals(app.getString(R.string.Html68176_webview_content), shadowOf(webView).getLastLoadedUrl());
	}
}
