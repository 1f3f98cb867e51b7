/*
 * Builds single web screens with Robolectric and checks three things their pages don't show: up
 * navigation, Html68176's refusal of a page outside its folder, and what NestedScrollWebView
 * reports to a nested scrolling parent. The scrolling case uses a FrameLayout that accepts nested
 * scrolls and records the consumed and unconsumed distances it is told.
 */
package com.garvalix.anak12345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the web screens do besides the jobs HtmlScreensTest runs on each: up navigation of the screen base, and
 * Html68176's check of the page it is asked to open, and the web view's report of a drag to a nested scrolling parent.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreenBaseTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void upLeadsToTheMainScreen() {
		Html56157 screen = Robolectric.buildActivity(Html56157.class).setup().get();
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// Up starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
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

	@Test
	public void webViewTellsItsNestedScrollingParentTheDistanceItScrolled() {
		final int[] reported = new int[2];
		// Accepts every nested scroll and records the vertical distances it is told about.
		FrameLayout parent = new FrameLayout(app) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				return true;
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
				reported[0] = dyConsumed;
				reported[1] = dyUnconsumed;
			}
		};
		NestedScrollWebView webView = new NestedScrollWebView(app);
		parent.addView(webView);
		// Scrolled to 100, the page has room to scroll either way, so a 20 pixel drag fits inside
		// it.
		webView.scrollTo(0, 100);

		// The finger moves up by 20 on a page scrolled to 100: the page takes all 20.
		webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
		webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 480, 0));
		assertEquals(20, reported[0]);
		assertEquals(0, reported[1]);
	}
}
