/*
 * Parameterized Robolectric tests put three web-view screens through the same checks, each screen
 * given by its activity class name and a page its index links to. Every test first calls open(),
 * which launches the activity through AppHost and keeps the activity and its webView1 for the
 * helpers. tap() hands a URL to the screen's WebViewClient, and started() takes the next activity
 * intent the application recorded. A link's fate is therefore read from two places: the boolean
 * the client returns, and what the started-activity queue, the toast or the web view's last load
 * shows afterwards.
 */
package com.garvalix.anak12345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The three web screens, each run through the same jobs: its page shown, links leaving through intents or staying,
 * the refresh item, the geolocation prompt and downloads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreensTest {

	/**
	 * The name pattern labels each run with the screen's class name, and each row becomes the
	 * constructor's (screen, subPage) pair.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"Html56157", "history.html"}, {"Html56158", "hours.html"}, {"Html68176", "more.html"}});
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final String screen;
	private final String subPage;
	private final String home;
	/**
	 * Both are set by open() and are null until a test calls it, so every helper except started()
	 * needs open() first.
	 */
	private Activity activity;
	private WebView webView;

	public HtmlScreensTest(String screen, String subPage) {
		this.screen = screen;
		this.subPage = subPage;
		this.home = "file:///android_asset/" + screen + "/";
	}

	/**
	 * The controller is returned so that tests can drive lifecycle steps such as saveInstanceState
	 * and recreate after launching.
	 */
	private ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> controller = AppHost.launch(intent);
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webView1);
		return controller;
	}

	private ActivityController<? extends Activity> open() throws ClassNotFoundException {
		// The activity is addressed by a class name built from the parameter, for example
		// com.garvalix.anak12345.Html56157.
		return open(new Intent().setClassName(app, "com.garvalix.anak12345." + screen));
	}

	/** What the web view does with a tapped link (API 24+ calls the request overload): true when the app takes it. */
	private boolean tap(final String url) {
		// The client is read from the shadow on every call, so the client the screen holds at that
		// moment is the one exercised.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The request reports a main-frame GET with a gesture and no headers, so between calls
		// only the URL varies.
		return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	private Intent started() {
		// getNextStartedActivity removes the intent it returns and gives null once none are left,
		// which lets tests assert that nothing further was started.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void showsItsPageAndKeepsTheOneReachedWhenRecreated() throws Exception {
		ActivityController<? extends Activity> controller = open();
		// The expected title is looked up by the resource name screen + "_activity_title"; if no
		// such string exists, getIdentifier returns 0 and getString throws.
		assertEquals(app.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())),
				activity.getTitle().toString());
		String url = shadowOf(webView).getLastLoadedUrl();
		assertEquals(home + "index.html", url);
		try (InputStream page = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<a href=\"" + subPage + "\">"));
		}

		// The web view's history (the page followed to) is saved and restored when the screen is recreated.
		shadowOf(webView).pushEntryToHistory(home + subPage);
		// The screen's own views are saved with it too.
		android.os.Bundle saved = new android.os.Bundle();
		// The bundle is checked for the view hierarchy key before recreate, so a screen that
		// stopped saving its views fails here.
		controller.saveInstanceState(saved);
		assertTrue(saved.containsKey("android:viewHierarchyState"));
		controller.recreate();
		// After recreate the controller holds a new activity, so the web view is looked up again
		// instead of using the cached field.
		assertEquals(home + subPage, ((WebView) controller.get().findViewById(R.id.webView1)).getUrl());
	}

	@Test
	public void phoneAndMailLinksLeaveThroughIntents() throws Exception {
		open();
		// true means the app handled the link; the number is kept as written, plus sign included,
		// in the scheme-specific part.
		assertTrue(tap("tel:+15550100"));
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
		// The "tel://" form dials the same number.
		tap("tel://+15550100");
		assertEquals(dial.getData(), started().getData());

		assertTrue(tap("mailto:info@example.com?subject=Hello"));
		Intent mail = started();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:info@example.com?subject=Hello", mail.getDataString());
	}

	@Test
	public void pageAndOutsideLinksStayInTheViewAndOtherLinksOpenElsewhere() throws Exception {
		open();
		// false leaves the load to the web view, both for a page in the screen's own folder and
		// for a web address, and no intent is started.
		assertFalse(tap(home + subPage));
		assertFalse(tap("https://www.example.com/"));
		assertNull(started());

		for (String link : new String[] {"geo:0,0?q=Main+Street+1", "market://details?id=com.garvalix.anak12345"}) {
			// The link itself is the assertion message, so a failure names the case.
			assertTrue(link, tap(link));
			Intent intent = started();
			assertEquals(link, Intent.ACTION_VIEW, intent.getAction());
			assertEquals(link, intent.getDataString());
		}

		// A text message link opens the message to write, its text handed over as sms_body.
		assertTrue(tap("sms:+4930999?body=Good%20day"));
		Intent sms = started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms", sms.getData().getScheme());
		assertEquals("+4930999", sms.getData().getSchemeSpecificPart());
		// The %20 in the link's body arrives decoded as a space in the extra.
		assertEquals("Good day", sms.getStringExtra("sms_body"));
		assertNull(started());
	}

	@Test
	public void blankPageRepeatsTheLastHandedOutLinkOrReloadsTheLastPage() throws Exception {
		open();
		tap("tel:+15550100");
		Intent dial = started();
		// about:blank returns true and starts again the last intent handed out, which here is the
		// dial from the tel: tap.
		assertTrue(tap("about:blank"));
		Intent again = started();
		assertEquals(Intent.ACTION_DIAL, again.getAction());
		assertEquals(dial.getData(), again.getData());

		// Loading a page of the screen's folder records it as the last page, so the next
		// about:blank reloads it instead of repeating an intent.
		assertFalse(tap(home + subPage));
		// The web view's own webkit folder is left to it and doesn't count as the last page.
		assertFalse(tap("file:///android_asset/webkit/"));
		assertTrue(tap("about:blank"));
		assertNull(started());
		assertEquals(home + subPage, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void appLinkOpensTheNamedScreenAtItsPage() throws Exception {
		open();
		// The internal link names the target screen as its host and the page as its path; the
		// started intent addresses that activity class, and opening it loads home + subPage.
		assertTrue(tap(UriClassifier.INTERNAL_SCHEME + "://" + screen + "/" + subPage));
		Intent intent = started();
		assertEquals("com.garvalix.anak12345." + screen, intent.getComponent().getClassName());
		open(intent);
		assertEquals(home + subPage, shadowOf(webView).getLastLoadedUrl());

		// A screen name with no class behind it is still taken (true), but starts nothing and
		// toasts the failure with the link formatted into the message.
		assertTrue(tap(UriClassifier.INTERNAL_SCHEME + "://Nowhere/page.html"));
		assertNull(started());
		assertEquals(app.getString(R.string.failed_to_open_url, UriClassifier.INTERNAL_SCHEME + "://Nowhere/page.html"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkWithoutAnAppToTakeItToastsAndStaysOut() throws Exception {
		open();
		// With checkActivities(true), startActivity fails when no activity resolves the intent,
		// and nothing is registered here, so every link below finds no taker. Each scheme has its
		// own toast, and sms gets the generic one.
		shadowOf(app).checkActivities(true);
		Object[][] cases = {
				{"tel:+15550100", R.string.dialer_not_available},
				{"mailto:info@example.com", R.string.no_email_clients_configured},
				{"geo:0,0?q=Main+Street+1", R.string.no_app_found_to_open_map_location},
				{"market://details?id=com.garvalix.anak12345", R.string.no_app_found_to_open_market_link},
				{"sms:+15550100", R.string.no_app_found_to_open_url}};
		for (Object[] c : cases) {
			assertTrue((String) c[0], tap((String) c[0]));
			assertEquals((String) c[0], app.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void refreshItemReloadsThePage() throws Exception {
		open();
		Menu menu = new RoboMenu(activity);
		// The RoboMenu is filled by the activity's own onCreateOptionsMenu so that the refresh
		// item exists; selecting it must report true and reload exactly once.
		activity.onCreateOptionsMenu(menu);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void geolocationPromptIsDeniedWithoutAsking() throws Exception {
		open();
		final List<Boolean> answers = new ArrayList<>();
		// The callback records each allow value; exactly one false answer is expected, with no
		// runtime permission request and no dialog.
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(home, (origin, allow, retain) -> answers.add(allow));
		assertEquals(Arrays.asList(false), answers);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadGoesToAnAppForItsTypeOrElseTheBrowser() throws Exception {
		open();
		String url = "https://www.example.com/files/brochure.pdf";
		// Before strict lookup is switched on, any intent counts as started, so the first intent
		// carries both the URL and the PDF MIME type.
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 100);
		Intent intent = started();
		assertEquals(url, intent.getDataString());
		assertEquals("application/pdf", intent.getType());

		// A browser takes web links but no PDF.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		// Under strict lookup, with a browser that declares only https, the typed intent has no
		// taker, so the second intent drops the type and keeps only the URL.
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 100);
		intent = started();
		assertEquals(url, intent.getDataString());
		assertNull(intent.getType());
	}
}
