/*
 * Hosts a WebView screen that loads an asset page named by the starting intent, a restored saved
 * state, or a default URL from resources, and sends every link the page follows through handleUri.
 * The inner WebPageClient tracks loading in pageLoading and uses the refresh menu item as a
 * progress indicator. It also records lastUrl so that a later about:blank navigation can replay or
 * reload it. WebChromeClientImpl answers geolocation prompts and parks the WebView callback and
 * origin in fields until onRequestPermissionsResult delivers the runtime-permission outcome under
 * request code 1. Lifecycle methods pause and resume the WebView by reflection and stop or start
 * cookie syncing.
 */
package com.garvalix.anak12345;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html56157 extends AndromoActivity {
	/**
	 * Created in onCreate; onSaveInstanceState and onKeyDown use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Set only in onCreateOptionsMenu and null until the menu is built, which is why each use
	 * checks it first.
	 */
	MenuItem refreshItem;
	int activityIndex = -1;
	private int savedIndex = -1;

	// the state fields do not survive activity restarts
	private boolean openLinksExternally = false;

	// the state fields do not survive activity restarts
	private boolean pageLoading = false;

	/**
	 * When false, onCreate leaves WebView geolocation off and every page prompt is refused at
	 * once, without asking for runtime permissions.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate;
	 * the on-screen zoom buttons stay hidden whatever its value.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set together with pendingGeoOrigin while a location permission answer is outstanding, and
	 * cleared together after the callback is invoked in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both location permissions are requested in one call under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker, passing this activity and a fixed key.
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html56157_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 means the index has not been looked up yet.
		if (activityIndex == -1) {
			activityIndex = ActivityRegistry.getActivityIndex(this);
		}

		setToolbarTitle(R.string.Html56157_activity_title);

		// The sync manager must exist before getInstance() is called in onPageFinished, onPause
		// and onResume, so it is created here before any page loads.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new WebChromeClientImpl());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebPageClient());

		// Enables JavaScript, script-opened windows, database and DOM storage; the database path
		// is built from this app's package name.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie acceptance are only available from Lollipop
		// on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugin state is only set on API levels above 7.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands each download URL and its MIME type to whatever app can view it; if no app
		// matches, the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(webIntent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

		// Get the page to show from the intent that started this activity
		String pageNav = "";
		final Intent intent = getIntent();
		if (intent != null) {
			pageNav = intent.getStringExtra("com.garvalix.anak12345.NAVIGATION_PAGE");
		}

		if (pageNav != null && !(pageNav.equals(""))) {
			String firstPageNav = "file:///android_asset/Html56157" + pageNav;
			webView.loadUrl(firstPageNav);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html56157_webview_content));
		}

		// Load the Ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdLoader.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history so onCreate can restore it when no navigation extra is
		// present.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean isGranted = false;

					// The result counts as granted only if at least one result arrived and every
					// entry is granted; an empty array, which Android sends when the request is
					// interrupted, counts as denied.
					if (grantResults.length > 0) {
						isGranted = true;
						for (int result: grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								isGranted = false;
								break;
							}
						}
					}

					// The last argument false asks the WebView not to remember this decision for
					// the origin.
					pendingGeoCallback.invoke(pendingGeoOrigin, isGranted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// without a pending geolocation request, fall through to the default handling
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows it as a loading indicator; before the menu
	 * exists this does nothing, and onCreateOptionsMenu calls it again if a page is still loading.
	 */
	protected final void startLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private final class WebPageClient extends WebViewClient {
		/**
		 * The last URL this client launched, opened or let the WebView load; the about:blank
		 * branch of handleUri reads it to decide what to redo.
		 */
		String lastUrl = "";

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startLoadingIndicator();
		}

		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Flushes cookies after each finished page so they persist.
			CookieSyncManager.getInstance().sync();
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;
			// A null or empty URL is consumed without loading anything, and lastUrl takes that
			// value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				result = true;
			} else {
				result = handleUri(view, Uri.parse(url));
			}

			return result;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ variant; both overloads end up in handleUri.
			return handleUri(view, request.getUrl());
		}

		/**
		 * Returns true only when startActivity did not throw; the toast appears only for a nonzero
		 * message resource. handleUri ignores the return value and still reports the URL as
		 * handled.
		 */
		private boolean launchActivity(String type, Uri uri, int errorMessageResId) {
			boolean handled = false;
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(type, uri);
				Html56157.this.startActivity(intent);
				handled = true;
			} catch (Exception e) {
				if (errorMessageResId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
				}
			}

			return handled;
		}

		/**
		 * Like launchActivity, but the intent comes from IntentUtils for the given scheme, and a
		 * failure always shows the generic no-app toast.
		 */
		private boolean launchIntentForScheme(Uri uri, String scheme) {
			boolean handled = false;
			lastUrl = uri.toString();

			try {
				Intent intent = IntentUtils.createIntentForScheme(uri, scheme);
				Html56157.this.startActivity(intent);
				handled = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return handled;
		}

		/**
		 * Returns true when this method consumed the URL and false to let the WebView load it
		 * itself. Checks run in order: internal links first, then the special schemes, then the
		 * general case, which splits on openLinksExternally.
		 */
		private boolean handleUri(WebView view, Uri uri) {
			boolean result = true;
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriClassifier.isInternalLink(uri)) {
				if (!IntentUtils.launchActivityForUri(Html56157.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer without needing the CALL_PHONE permission
				Uri telUri = UriClassifier.normalizePhoneUri(uri);
				// Each special-scheme branch passes the URI through UriConverter.convert with its
				// own numeric argument before launching it.
				uri = UriConverter.convert(telUri, 5432);
				launchActivity(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
			} else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = UriConverter.convert(uri, 5432);
				launchIntentForScheme(uri, scheme);
			} else if ("mailto".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				launchActivity(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				launchActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				uri = UriConverter.convert(uri, 5432);
				launchActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				uri = UriConverter.convert(uri, 5383);
				launchActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
			} else {
				// In external mode, non-local URIs are converted and opened in a browser, while
				// local ones return false so the WebView shows them.
				if (openLinksExternally) {
					String openUrl = null;
					Uri extUri = null;

					try {
						if (!UriClassifier.isLocalUri(uri)) {
							extUri = UriConverter.toExternalUri(uri);
							openUrl = extUri.toString();
							try {
								IntentUtils.openInBrowser(view.getContext(), openUrl);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastUrl = openUrl;
						} else {
							lastUrl = url;
							result = false;
						}
					} catch (Exception e) {
						// Picks which URL the failure toast names: the original when it is local,
						// the converted one when conversion succeeded before the failure,
						// otherwise the original.
						if (UriClassifier.isLocalUri(uri)) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.failed_to_open_url, UriClassifier.formatDisplayUrl(UriClassifier.getDisplayUrl(uri))),
									Toast.LENGTH_SHORT
							).show();
							lastUrl = url;
						} else if (extUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(extUri)), Toast.LENGTH_SHORT).show();
							lastUrl = openUrl;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						}
					}
				} else {
					// Only this exact asset URL is passed back to the WebView untouched.
					if ("file:///android_asset/webkit/".equals(url)) {
						// Returning false lets the WebView handle this request itself.
						result = false;
					} else if ("about:blank".equalsIgnoreCase(url)) {
						// about:blank replaces the page after some launches. If lastUrl still has
						// one of the listed schemes, the same handling is run on it again;
						// otherwise lastUrl is reloaded in place of the blank page.
						boolean weHandledLastUrl = false;
						Uri previousUri = Uri.parse(lastUrl);
						if (previousUri != null) {
							String previousScheme = previousUri.getScheme();
							if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
								weHandledLastUrl = true;
							}
						}

						if (weHandledLastUrl) {
							handleUri(view, previousUri);
						} else {
							// Reload the last URL in place of the blank page.
							view.loadUrl(lastUrl);
						}
					} else {
						// An ordinary link is recorded and then loaded by the WebView itself.
						lastUrl = url;
						result = false;
					}
				}
			}
			return result;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back walks the WebView history first and leaves the activity only when no history is
		// left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// Covers a page that started loading before the menu existed, when startLoadingIndicator
		// had no item to expand.
		if (pageLoading && refreshItem != null) {
			startLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// Reload keeps the current page and history; webView is null-checked because the menu
			// could be used before onCreate finished.
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView through its public onPause method, looked up by name; see
		// invokeWebViewMethod.
		invokeWebViewMethod("onPause");

		// Cookie syncing is stopped while paused and restarted in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private final class WebChromeClientImpl extends WebChromeClient {
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size the page asked for; for example, an estimate of
			// 1,048,576 bytes raises the quota to 2,097,152.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, the prompt is denied at once and the denial is not remembered.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				boolean needRequest = false;
				// Both fine and coarse location must already be granted to answer yes immediately;
				// missing either one starts a request.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html56157.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					needRequest = true;
				} else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html56157.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					needRequest = true;
				}

				if (!needRequest) {
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are stored before the dialog or request, because the
					// answer arrives later in onRequestPermissionsResult or in the dialog's
					// listeners.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When the system says an explanation is due, a dialog is shown first: OK
					// requests the permissions, while Cancel or dismissing the dialog denies the
					// page's request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html56157.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html56157.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Html56157.this, locationPermissions, 1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									}
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html56157.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, onClickListener)
							.setNegativeButton(android.R.string.cancel, onClickListener)
							.setOnCancelListener(onCancelListener);

						builder.create().show();
					} else {
						// No explanation is needed, so the system permission prompt is shown
						// directly.
						ActivityCompat.requestPermissions(Html56157.this, locationPermissions, 1);
					}
				}
			}
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. If the method is absent
	 * or the call fails, the exception is swallowed and nothing happens.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView, (Object[])null);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}
}
