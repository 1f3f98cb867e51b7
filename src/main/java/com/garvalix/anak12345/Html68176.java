/*
 * Shows a WebView screen that loads a bundled HTML page, a page named by an intent extra, or
 * restored state. Its WebViewClient sorts each clicked URL by scheme: some go to other apps
 * through intents, and the rest are left for the WebView to load. The client remembers the last
 * routed URL in lastUrl so that an about:blank load can replay it. The chrome client handles
 * geolocation prompts by parking the WebView callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers it. The pageLoading flag, set by the client, keeps the
 * refresh menu item's expanded state in step with page loads, and onPause and onResume pass the
 * lifecycle on to the WebView and the cookie sync.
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

public class Html68176 extends AndromoActivity {
    private int sentinelIndex = -1;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityRegistry only while it is still
     * -1.
     */
    int activityIndex = -1;
    /**
     * Private and never reassigned in this class; when true, routeUrl skips its sms branch and
     * opens every non-local, unmatched URL in a browser.
     */
    private boolean openLinksExternally = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load expands the refresh item at once.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every origin that asks for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate, so they are all on or all off.
     */
    private boolean zoomEnabled = true;
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Holds a WebView geolocation request while a runtime permission request is in flight;
     * onRequestPermissionsResult answers the callback and clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshMenuItem;

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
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
        return getString(R.string.Html68176_activity_title);
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped when the field already holds any value other than -1.
        if (activityIndex == -1) {
            activityIndex = ActivityRegistry.getActivityIndex(this);
        }

        setToolbarTitle(R.string.Html68176_activity_title);

        // Creates the CookieSyncManager singleton that onPageFinished, onPause and onResume later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie switch exist only from API 21, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while built-in pinch zoom stays governed by
        // zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands a download to whatever app handles its URL and MIME type; if no app matches, the
        // URL opens in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, which the check below treats the
        // same as an empty string.
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.garvalix.anak12345.NAVIGATION_PAGE");
        }
        String fullUrl = null;
        if (navigationPage != null && !navigationPage.equals("")) {
            fullUrl = "file:///android_asset/Html68176" + navigationPage;
            // A path holding a ".." part, such as "/../other/x.html", is dropped, so loading falls
            // back to saved state or the default page.
            if (!isWithinAssetFolder(Uri.parse(fullUrl))) {
                fullUrl = null;
            }
        }
        if (fullUrl != null) {
            webView.loadUrl(fullUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html68176_webview_content));
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdLoader.AdPlacement.CONTENT);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list so that onCreate can call restoreState after
        // recreation.
        webView.saveState(outState);
    }

    /**
     * getPathSegments returns decoded segments, so an encoded separator stays inside one segment;
     * splitting again on slash or backslash exposes it. For example, "a%2F..%2Fb" decodes to the
     * segment "a/../b", whose part ".." makes this return false. Surrounding whitespace is trimmed
     * before the comparison.
     */
    private static boolean isWithinAssetFolder(Uri uri) {
        for (String segment : uri.getPathSegments()) {
            for (String part : segment.split("[/\\\\]")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION: {
                // Location counts as allowed only if grantResults is non-empty and every entry is
                // granted; an empty array, as from an interrupted request, is treated as a denial.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean locationAllowed = false;
                    if (grantResults.length > 0) {
                        locationAllowed = true;
                        for (int res : grantResults) {
                            if (res != PackageManager.PERMISSION_GRANTED) {
                                locationAllowed = false;
                                break;
                            }
                        }
                    }
                    // The final false tells the WebView not to keep the decision, so the origin is
                    // asked again next time.
                    pendingGeoCallback.invoke(pendingGeoOrigin, locationAllowed, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }
            // Falls through to the default handling when no geolocation request is pending
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Holds the URL routing for links clicked in the page; lastUrl carries state between calls for
     * the about:blank replay.
     */
    private final class HtmlWebViewClient extends WebViewClient {
        /**
         * The last URL that was routed or loaded; the about:blank branch of routeUrl parses it to
         * reload or re-route that URL.
         */
        String lastUrl = "";

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            // Expands the refresh item only if the menu already exists; otherwise
            // onCreateOptionsMenu does it later by reading pageLoading.
            showRefreshProgress();
        }

        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        public final void onLoadResource(WebView view, String url) { }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Older single-URL callback: a null or empty URL returns true, so the WebView loads
         * nothing, and only lastUrl is updated.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;
            if (url != null && (!url.equals(""))) {
                handled = routeUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
            }
            return handled;
        }

        /**
         * API 24 and later call this overload, which passes the already-parsed Uri straight to
         * routeUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            return routeUrl(view, req.getUrl());
        }

        /**
         * Records the target in lastUrl before trying, so an about:blank that follows can re-send
         * it. It returns true only if the activity started; on any exception it shows
         * toastMessage, unless that is 0.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int toastMessage) {
            boolean handled = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                handled = true;
            } catch (Exception e) {
                if (toastMessage != 0) {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return handled;
        }

        /**
         * Same pattern as launchIntentOrToast, but IntentUtils builds the intent from the scheme,
         * and a fixed no-app toast is shown on failure.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            boolean handled = false;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntentForScheme(uri, scheme);
                startActivity(intent);
                handled = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return handled;
        }

        /**
         * Returns true when the app consumed the URL and false when the WebView should load it.
         * Branch order matters: internal links come first, and sms or smsto reach their own branch
         * only while openLinksExternally is false.
         */
        private boolean routeUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean handled = true;
            // Internal links always return true; if the target activity cannot be launched, a
            // toast names the link's display URL.
            if (UriClassifier.isInternalLink(uri)) {
                String msg;
                if (!IntentUtils.launchActivityForUri(Html68176.this, uri)) {
                    msg = getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in instead of placing a
                // call.
                launchIntentOrToast(Intent.ACTION_DIAL, UriConverter.convert(UriClassifier.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // This branch returns true even when no app starts, because the result of
                // startIntentForUri is ignored here, as in the other intent branches.
                startIntentForUri(UriConverter.convert(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (openLinksExternally) {
                Uri convertedUri = null;
                String convertedUrl = null;
                String msg;
                try {
                    if (!UriClassifier.isLocalUri(uri)) {
                        convertedUri = UriConverter.toExternalUri(uri);
                        convertedUrl = convertedUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), convertedUrl);
                        } catch (ActivityNotFoundException anfe) {
                            msg = getString(R.string.no_app_found_to_open_url);
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = convertedUrl;
                    } else {
                        lastUrl = url;
                        handled = false;
                    }
                } catch (Exception e) {
                    if (UriClassifier.isLocalUri(uri)) {
                        msg = getString(R.string.failed_to_open_url, UriClassifier.formatDisplayUrl(UriClassifier.getDisplayUrl(uri)));
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (convertedUri != null) {
                        msg = getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(convertedUri));
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        lastUrl = convertedUrl;
                    } else {
                        msg = getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL is left for the WebView to load.
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Replays the previous URL. For example, after a tel: link, lastUrl is "tel:…", so
                // the number goes through routeUrl again to the dialer. Previous URLs with other
                // schemes are loaded into the WebView, and this branch returns true either way.
                Uri previousUri = Uri.parse(lastUrl);
                boolean isExtScheme = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("andromo".equals(previousScheme)
                            || "tel".equals(previousScheme)
                            || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme)
                            || "market".equals(previousScheme)
                            || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme)
                            || "smsto".equals(previousScheme)) {
                        isExtScheme = true;
                    }
                }
                if (isExtScheme) {
                    routeUrl(view, previousUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any other URL is remembered and left to the WebView.
                lastUrl = url;
                handled = false;
            }
            return handled;
        }
    }

    private final class HtmlChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * If both location permissions are held, access is granted at once; otherwise the request
         * is parked and the permissions are asked for. A rationale dialog comes first when the
         * system asks for one, and the answer arrives in onRequestPermissionsResult.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html68176.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html68176.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before requesting, because the permission result comes back
                    // asynchronously in another callback.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html68176.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html68176.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Html68176.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Cancel denies the parked request straight away
                                            // without asking the system for the permissions.
                                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);

                                    }
                                }
                            };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog denies access just as the Cancel
                                    // button does.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html68176.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, buttonClickListener)
                                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html68176.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                    }
                }
            } else {
                // With geolocation switched off, every origin is refused and the decision is not
                // kept.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The back key walks the WebView history first and leaves the activity only when there is
        // no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Keeps the refresh item for the page callbacks; if a load is already running, it is
        // expanded at once.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The item still counts as handled when the WebView is null.
                if (webView != null) webView.reload();
                selected = true;
                break;
            default:
                selected = super.onOptionsItemSelected(item);
        }
        return selected;
    }

    protected void onPause() {
        super.onPause();
        // The WebView's own pause is called by name, so a platform without the method simply skips
        // it.
        invokeWebViewNoArgMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewNoArgMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    // Calls a public no-argument WebView method by name, ignoring any failure
    private void invokeWebViewNoArgMethod(String methodName) {
        if (webView != null) {
            Method method = null;
            try {
                // A missing method leaves method null, so the invoke below is skipped.
                method = WebView.class.getMethod(methodName);
            } catch (NoSuchMethodException nsme) {
            }
            if (method != null) {
                try {
                    method.invoke(webView);
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }
        }
    }

}
