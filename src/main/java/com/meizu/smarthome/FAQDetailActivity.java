/*
 * Shows one FAQ entry, passed as a parcelable extra, as a titled page whose body is HTML built
 * from string-resource templates and rendered in a WebView. onCreate reads the entry, sets the
 * action bar title, configures the WebView with its client, chrome client, download listener and
 * JavaScript bridge, and then loads the page. Links the WebView can display stay inside it; any
 * other URI is turned into a browsable Intent and handed to another app. The load start time is
 * shared with the JavaScript bridge so the page can report how long it took to load.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Browser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.bean.FAQBean;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AppCompatActivity;

import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class FAQDetailActivity extends AppCompatActivity {

    private static final String TAG = "SM_FAQDetailActivity";

    private static final String KEY_FAQ_BEAN = "faq_bean";

    /**
     * Case-insensitive match for http, https, file and rtsp URLs with "://", and for inline:,
     * data: and about: URIs; handleUrlOverride lets the WebView load these itself.
     */
    private static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile("(?i)((?:http|https|file|rtsp):\\/\\/|(?:inline|data|about):)(.*)");

    /**
     * The bean goes into the Intent as a parcelable extra under KEY_FAQ_BEAN, which is the key
     * onCreate reads back.
     */
    public static Intent makeIntent(Context context, FAQBean b) {
        return new Intent(context, FAQDetailActivity.class).putExtra(KEY_FAQ_BEAN, b);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_detail);

        Intent intent = getIntent();
        if (intent == null) {
            // With an empty Intent the extra lookup below returns null, so the activity logs and
            // finishes instead of throwing.
            intent = new Intent();
        }
        FAQBean faq = intent.getParcelableExtra(KEY_FAQ_BEAN);
        if (faq == null) {
            Log.e(TAG, "onCreate FAQBean is null!!");
            finish();
            return;
        }
        /* actionBar */ {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The product type name is used only when prodType is positive and the name is
                // non-empty; a zero prodType or an empty name falls back to the generic "usually
                // issues" title.
                actionBar.setTitle(faq.prodType > 0 && faq.typeName != null && faq.typeName.length() > 0 ? faq.typeName : getString(R.string.usually_issues));
            }
        }
        /* content */ {
            View root = findViewById(R.id.root);
            TextView titleTv = root.findViewById(R.id.title);
            titleTv.setText(faq.name);
            WebView webView = root.findViewById(R.id.webview);
            // Holds the load start time across threads: it is set on the UI thread just before
            // loading, and read in onWindowLoad, which WebView calls on a background thread.
            final AtomicLong loadStartTime = new AtomicLong();
            webView.setBackgroundColor(getColor(R.color.activity_background));

            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setOnLongClickListener(v -> {
                //return true 会导致html中的图片长按无响应
                Log.i(TAG, "OnLongClick webview");
                return true;
            });
            WebSettings webSetting = webView.getSettings();
            // 1. web setting
            {
                webSetting.setUseWideViewPort(true);
                webSetting.setLoadWithOverviewMode(false);
                webSetting.setSupportZoom(false);
                webSetting.setBuiltInZoomControls(true);
                webSetting.setDisplayZoomControls(false);
                webSetting.setSaveFormData(false);
                webSetting.setBlockNetworkLoads(false);
                webSetting.setJavaScriptEnabled(true);
                webSetting.setBlockNetworkImage(false);
                webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
                webSetting.setAppCacheEnabled(false);
                webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSetting.setDefaultTextEncodingName("auto-detector");
                webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                webSetting.setAllowUniversalAccessFromFileURLs(false);
                webSetting.setAllowFileAccessFromFileURLs(false);
                webSetting.setAllowContentAccess(true);
                webSetting.setDomStorageEnabled(true);
                webView.setInitialScale(100);
                webView.setDrawingCacheEnabled(true);
                webView.setWebChromeClient(new FaqWebChromeClient());
                webView.setWebViewClient(new FaqWebViewClient());
                webView.setDownloadListener(new DownloadStartListener());
                // Exposed to page script as window.sm_java_interface; when the page calls
                // onWindowLoad(), the log shows the elapsed time since loadStartTime was set.
                webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void onWindowLoad() {
                        Log.i(TAG, "onWindowLoad. cost=" + (SystemClock.elapsedRealtime() - loadStartTime.get()));
                    }
                }, "sm_java_interface");
            }
            // 2. load css
            {
                String html;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float density = metrics.density;
                // Converts the screen width to dp, e.g. 1080 px at density 3 gives 360 dp, so
                // imgMaxWidth below is 360 - 2 * 18 = 324.
                int screenWidth = (int) (metrics.widthPixels / density);
                int pageTextSize = 18;
                int margin = 18;
                int textSizePx = 30;
                int designWidth = 972;
                int imgMaxWidth = screenWidth - margin * 2;
                Log.i(TAG, "density=" + density + ", screenWidth=" + metrics.widthPixels + ", screenWidthDp=" + screenWidth + ", contentDesignWidth=" + designWidth);
                // The CSS is formatted first because the HTML template takes it as one of its own
                // format arguments, together with the width, text sizes, margin and the FAQ
                // content.
                String faqCSS = getString(R.string.faq_web_script, designWidth, imgMaxWidth);
                html = getString(R.string.faq_web_html, screenWidth, pageTextSize, pageTextSize, textSizePx, margin, faqCSS, faq.content);
                loadStartTime.set(SystemClock.elapsedRealtime());
                // A null base URL makes the page load with about:blank as its origin, and the
                // settings above keep file URLs from reaching other origins.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the action bar's up button is handled, by acting like Back; every other item
        // returns false.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    private static class DownloadStartListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            // Only logs the URL and MIME type; no download is started from here.
            Log.d(TAG, "onDownloadStart : " + url + ", " + mimetype);
        }
    }

    private static class FaqWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading : " + url);
            return handleUrlOverride(view, url);
        }

        /**
         * Returns false only for schemes matched by ACCEPTED_URI_SCHEMA, so the WebView navigates.
         * Every other URL returns true: it is parsed as an intent: URI, given CATEGORY_BROWSABLE
         * with no explicit component (on the selector too), and started. A parse error or a
         * missing handler is only logged.
         */
        protected boolean handleUrlOverride(WebView view, String url) {
            if (ACCEPTED_URI_SCHEMA.matcher(url).matches()) {
                Log.d(TAG, "accepted uri schema matched");
                // URLs the WebView can display itself are never overridden.
                return false;
            }

            Intent intent;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                Log.w(TAG, "Bad URI " + url + ": " + e.getMessage());
                return true;
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component means the URI cannot name a specific activity, so resolution
            // depends only on the browsable category and the Intent data.
            intent.setComponent(null);
            Intent selector = intent.getSelector();
            if (selector != null) {
                selector.addCategory(Intent.CATEGORY_BROWSABLE);
                selector.setComponent(null);
            }
            // Tags the Intent with this app's package, so a browser that receives it can reuse the
            // same window for this app's links.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, view.getContext().getPackageName());
            try {
                Context context = view.getContext();
                if (!(context instanceof Activity)) {
                    // Starting an activity from a context that is not an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.w(TAG, "No application can handle " + url);
                return true;
            }
            return true;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler h, SslError err) {
            // Cancelling makes the WebView drop any resource whose certificate failed validation
            // rather than load it.
            h.cancel();
        }


        @Override
        public void onPageFinished(WebView view, String url) {

        }

    }


    private static class FaqWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.i(TAG, "onReceivedTitle: " + title);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks the message as handled, so page console output appears only in
            // this tag's log.
            Log.i(TAG, "" + consoleMessage.message());
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }
    }

}
