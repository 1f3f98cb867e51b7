/*
 * Hosts a WebView that shows bundled asset pages or a configured default page, and decides where
 * each link it opens should go. onCreate configures the view, attaches AppWebViewClient and
 * AppChromeClient, then picks the first page from the launch extra, the saved state or a string
 * resource. AppWebViewClient sends each link through handleUrl, which launches activities, hands
 * special schemes to other apps or lets the WebView render the link, recording the result in
 * lastUrl for about:blank retries. AppChromeClient stores geolocation callbacks in
 * pendingGeoCallback and pendingGeoOrigin, and onRequestPermissionsResult completes them under
 * request code 1. pageLoading and refreshItem, set by page events and menu creation, drive the
 * refresh animation.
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

public class Html56158 extends AndromoActivity {

    /**
     * Requested together under request code 1; a geolocation prompt is allowed without asking only
     * when both are already held.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    WebView webView;

    int activityIndex = -1;

    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;

    private int lastRequestCode = -1;

    /**
     * Static, so one checker serves all instances; it is queried with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * When true, non-local links open in an external browser, and sms/smsto links skip their own
     * branch and reach that browser branch instead.
     */
    private boolean externalLinks = false;

    /**
     * Set and cleared by page start and finish callbacks, so onCreateOptionsMenu can restart the
     * animation if the menu is built while a page loads.
     */
    private boolean pageLoading = false;
    
    /**
     * When false, AppChromeClient refuses every geolocation prompt and onCreate leaves WebView
     * geolocation at its default.
     */
    private boolean geolocationEnabled = false;
    
    /**
     * Controls pinch zoom, zoom support, overview mode and wide viewport together; the on-screen
     * zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Set only while a permission request or rationale dialog is open; onRequestPermissionsResult
     * invokes it and then clears it and the origin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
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
        return getString(R.string.Html56158_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // -1 means the index has not been looked up yet; a value already set is kept.
        if (activityIndex == -1) {
            activityIndex = ActivityRegistry.getActivityIndex(this);
        }

        setToolbarTitle(R.string.Html56158_activity_title);

        // The sync manager must exist before getInstance is used in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        WebChromeClient webChromeClient = new AppChromeClient();
        webView.setWebChromeClient(webChromeClient);
        if (this.geolocationEnabled)
        	webView.getSettings().setGeolocationEnabled(true);
        
        webView.setWebViewClient(new AppWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so it points into this app's own data
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed-content mode and third-party cookies are set only on Lollipop or later, where
        // these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives the zoom settings: with zoomEnabled true, pinch zoom works and pages
        // open zoomed out to fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that handles its URL and MIME type; if none can, the
        // URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html56158.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String targetUrl = "";

        // If we've been launched with a specific target URL, use that. Otherwise, use the configured default.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            targetUrl = launchIntent.getStringExtra("com.garvalix.anak12345.NAVIGATION_PAGE");
        }

        if (targetUrl != null && !targetUrl.equals("")) {
            targetUrl = "file:///android_asset/Html56158" + targetUrl;
            webView.loadUrl(targetUrl);

        } else if (savedInstanceState != null) {

            // Otherwise, if we have a current state, restore it.
            webView.restoreState(savedInstanceState);

        } else {

            // Otherwise, load the default URL.
            webView.loadUrl(getString(R.string.Html56158_webview_content));
        }
        
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdLoader.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle so onCreate can restore it when no target extra
        // is given.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (pendingGeoCallback != null
                        && pendingGeoOrigin != null) {

                    // Granted only if at least one result exists and every one is granted:
                    // [GRANTED, GRANTED] gives true, while [GRANTED, DENIED] or an empty array
                    // gives false.
                    boolean granted = false;

                    if (grantResults.length > 0) {
                        granted = true;
                        for (int i : grantResults) {
                            if (i != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }

                    // The last argument false means the WebView does not retain the decision, so a
                    // later prompt from the same origin asks again.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // No pending geolocation request: fall through to the default handling.

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expands the refresh action view as the loading indicator; does nothing before the menu
     * exists.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is no earlier page does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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

        // Kept so page start and finish callbacks can expand and collapse it.
        this.refreshItem = menu.findItem(R.id.refresh);

        // A page may already be loading when the menu is built, so the animation is started here
        // as well.
        if (this.pageLoading) {
            this.startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused through invokeWebViewMethod, which skips the call if the method
        // cannot be found or invoked; cookie syncing then stops until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView by reflection, then restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Looks up the named public no-argument WebView method and calls it; does nothing when webView
     * is null and ignores a missing method, an access failure or an exception thrown inside the
     * method.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Swallow this exception
            } catch (IllegalAccessException e) {
                // Swallow this exception
            } catch (InvocationTargetException e) {
                // Swallow this exception
            }
        }
    }

    /**
     * Client that handles the user interaction. This primarily involves the handleUrl method, which
     * is called when a user clicks a link in the webview.
     */
    private final class AppWebViewClient extends WebViewClient {

        /**
         * Last URL handled or rendered; starts empty, and the about:blank branch of handleUrl
         * replays it.
         */
        String lastUrl = "";

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before starting the animation so onCreateOptionsMenu can start it again if the
            // menu does not exist yet.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes the cookies set by the finished page to storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean handled;

            // A null or empty URL is reported as handled, so the WebView does not load it.
            if (url != null && !url.equals("")) {
                handled = handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                handled = true;
            }

            return handled;
        }

        /**
         * On Android N and later the WebView calls this overload; it passes the request URI
         * straight to handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            return handleUrl(view, url);
        }

        /**
         * Starts an activity for the action and URI and reports whether it started. Any exception
         * shows the given message, unless the id is 0, and returns false. lastUrl is set before
         * the attempt, so it records the URI even when nothing opens.
         */
        private boolean openExternal(String action, Uri uri, int failureMessageId) {

            boolean success = false;

            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                success = true;
            } catch (Exception e) {
                if (failureMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return success;
        }

        /**
         * Like openExternal, but IntentUtils builds the intent from the scheme, and a failure
         * always shows the generic no-app message.
         */
        private boolean openUriWithIntent(Uri uri, String protocol) {

            boolean success = false;

            lastUrl = uri.toString();

            try {
                Intent i = IntentUtils.createIntentForScheme(uri, protocol);
                startActivity(i);
                success = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        /**
         * Returns true when the link is dealt with outside the WebView and false to let the
         * WebView render it. Branches are tried in order, so internal links win over every scheme
         * check, and with externalLinks set the external branch takes every remaining link before
         * the webkit and about:blank checks. handled starts true, so branches that only launch
         * another app return true whether or not it opened.
         */
        private boolean handleUrl(WebView view, Uri u) {

            boolean handled = true;

            String protocol = u.getScheme();
            String url = u.toString();

            if (UriClassifier.isInternalLink(u)) {

                // If it's an internal link, run it inside the app. If it can't be opened, show an error.
                if (!IntentUtils.launchActivityForUri(Html56158.this, u)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(u)), Toast.LENGTH_SHORT).show();
                }

                // Keep track of the last page we loaded so we can return to it.
                lastUrl = u.toString();

                // Return true so the webview won't try to render this URL itself.
                handled = true;

            } else if ("tel".equals(protocol)) {

                // Telephone links are handed to the dialer.
                openExternal(Intent.ACTION_DIAL, UriConverter.convert(UriClassifier.normalizePhoneUri(u), 5432), R.string.dialer_not_available);

            } else if (!externalLinks && ("sms".equals(protocol) || "smsto".equals(protocol))) {

                // SMS links are handed to an external messaging app.
                openUriWithIntent(UriConverter.convert(u, 5432), protocol);

            } else if ("mailto".equals(protocol)) {

                // mailto, geo, market and vnd.youtube follow the same pattern: convert the URI,
                // view it in another app, and show a scheme-specific message if none can open it.
                openExternal(Intent.ACTION_VIEW, UriConverter.convert(u, 5418), R.string.no_email_clients_configured);

            } else if ("geo".equals(protocol)) {

                openExternal(Intent.ACTION_VIEW, UriConverter.convert(u, 5418), R.string.no_app_found_to_open_map_location);

            } else if ("market".equals(protocol)) {

                openExternal(Intent.ACTION_VIEW, UriConverter.convert(u, 5432), R.string.no_app_found_to_open_market_link);

            } else if ("vnd.youtube".equals(protocol)) {

                openExternal(Intent.ACTION_VIEW, UriConverter.convert(u, 5383), R.string.no_app_found_to_open_url);

            } else if (externalLinks) {

                // Declared outside the try so the catch can tell how far the attempt got: a
                // non-null fixedUri means conversion succeeded and a later step failed.
                Uri fixedUri = null;
                String fixedUrl = null;

                try {
                    // When links open externally, send every link the webview shouldn't render to an external browser.
                    if (!UriClassifier.isLocalUri(u)) {

                        // Run other URLs in an external browser, making sure that URLs have the proper protocol.
                        fixedUri = UriConverter.toExternalUri(u);
                        fixedUrl = fixedUri.toString();
                        try {
                            // ActivityNotFoundException is caught here so a missing browser shows
                            // its own message and the link still counts as handled; other
                            // exceptions reach the outer catch.
                            IntentUtils.openInBrowser(view.getContext(), fixedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        // Return true so the webview won't try to render this URL itself.
                        handled = true;
                        lastUrl = fixedUrl;

                    } else {

                        // Leave these URLs alone so the webview can render them inline.
                        handled = false;
                        // Local URIs are rendered in place and still become the URL that
                        // about:blank replays.
                        lastUrl = url;
                    }

                } catch (Exception e) {

                    // Report the failure and remember the URL that was tried.
                    if (UriClassifier.isLocalUri(u)) {
                        // The failure message shows the best URL known: a reformatted display URL
                        // for local links, the converted URL if conversion succeeded, otherwise
                        // the original.
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriClassifier.formatDisplayUrl(UriClassifier.getDisplayUrl(u))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (fixedUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(fixedUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = fixedUrl;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(u)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {

                // This exact URL is left to the WebView and does not change lastUrl.
                handled = false;    // Let the webview handle this normally.

            } else if ("about:blank".equalsIgnoreCase(url)) {

                // On about:blank, retry the last URL: internal schemes are handled here, anything else is reloaded.
                u = Uri.parse(lastUrl);

                boolean isInternalScheme = false;
                if (u != null) {
                    String previousScheme = u.getScheme();
                    if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) ||
                            "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) ||
                            "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        isInternalScheme = true;
                    }
                }

                if (isInternalScheme) {
                    // The result of the repeated call is not used; this branch returns handled,
                    // which is still true.
                    handleUrl(view, u);
                } else {
                    view.loadUrl(lastUrl);
                }

            } else {

                // Let the webview render any other URL itself.
                handled = false;
                // Any other link is rendered by the WebView and recorded so an about:blank load
                // can replay it.
                lastUrl = url;
            }

            return handled;
        }
    }

    /**
     * Chrome client that grows the database quota on demand and handles geolocation permission prompts.
     */
    private final class AppChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimatedSize of 5 MB gives a 10 MB quota;
            // currentQuota and totalUsedQuota play no part.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(
                final String origin, final GeolocationPermissions.Callback geoCallback) {
            
            // Every answer given here passes retain as false, so the WebView asks again on the
            // next prompt.
            if (! Html56158.this.geolocationEnabled) {
                
                /* Geolocation is disabled. Reject it. */
                geoCallback.invoke(origin, false, false);
                
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(
                        Html56158.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(
                        Html56158.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {

                // Both permissions are already held, so the origin is allowed without showing any
                // prompt.
                geoCallback.invoke(origin, true, false);

            } else {

                // Stored so the permission result or the dialog can answer this prompt later; a
                // newer prompt replaces one that is still waiting.
                Html56158.this.pendingGeoCallback = geoCallback;
                Html56158.this.pendingGeoOrigin = origin;

                /* Prompt for location permissions. */
                if ( ! ActivityCompat.shouldShowRequestPermissionRationale(
                        Html56158.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) &&
                        ! ActivityCompat.shouldShowRequestPermissionRationale(
                        Html56158.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    // No rationale is needed, so the permissions are requested at once under code
                    // 1, the case onRequestPermissionsResult matches.
                    ActivityCompat.requestPermissions(
                            Html56158.this,
                            LOCATION_PERMISSIONS,
                            1);

                } else {

                    // A rationale is needed: OK requests the permissions under code 1, while
                    // Cancel or dismissing the dialog denies the stored prompt.
                    String rationaleText = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener rationaleClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Html56158.this,
                                            LOCATION_PERMISSIONS,
                                            1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html56158.this.pendingGeoCallback.invoke(
                                            Html56158.this.pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Html56158.this.pendingGeoCallback.invoke(Html56158.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html56158.this)
                            .setMessage(rationaleText)
                            .setPositiveButton(android.R.string.ok, rationaleClickListener)
                            .setNegativeButton(android.R.string.cancel, rationaleClickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
            }
        }
    }
}
