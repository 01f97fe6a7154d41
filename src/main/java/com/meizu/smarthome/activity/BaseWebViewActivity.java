/*
 * Hosts web content in a WebView with a title, a network tip and a progress bar. onCreate inflates
 * a fixed layout and finds those views. initWebView and then initWebViewSetting must run after it,
 * because the settings step returns early while mWebView is null. PageWebViewClient keeps http,
 * https, file, rtsp, inline, data and about URLs inside the WebView, hands other schemes to
 * outside activities, and shows the progress bar from page start until page finish. onResume
 * applies dark-mode settings for the API level and resumes timers, and onDestroy blanks, detaches
 * and destroys the WebView.
 */
package com.meizu.smarthome.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.meizu.smarthome.R;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.view.TedWebProgressBar;

import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

@SuppressLint({"SetJavaScriptEnabled","LogNotTimber"})
public class BaseWebViewActivity extends AppCompatActivity {
    private static final String TAG = "BaseWebViewActivity";

    private static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile("(?i)((?:http|https|file|rtsp):" + "\\/\\/|(?:inline|data|about):)(.*)");
    // Null until initWebView finds it, and set back to null in onDestroy; every method here checks
    // it before use.
    public WebView mWebView;
    // Read by the onWindowLoad bridge, which logs elapsedRealtime minus this value as the load
    // cost in milliseconds.
    public AtomicLong startLoadTime = new AtomicLong();
    // Kept so onDestroy can detach the WebView from its parent.
    private ViewGroup mRoot;
    public TextView mTitleView;
    public View mTipView;
    public TedWebProgressBar mLoadingView;
    public NetWorkUtil.OnNetworkChangedListener mOnNetworkChangedListener;

    // If the layout has no R.id.root this returns before mWebView is found, so initWebViewSetting,
    // onResume and onDestroy all skip their WebView work. The title view found here replaces the
    // one found in onCreate.
    public void initWebView() {
        mRoot = findViewById(R.id.root);
        if (mRoot == null) {
            return;
        }
        mTitleView = mRoot.findViewById(R.id.title);
        mWebView = findViewById(R.id.wv_webview);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        mWebView.setOnLongClickListener((v) -> {
            Log.i(TAG, "OnLongClick webview");
            return true;
        });
        mWebView.setInitialScale(100);
        mWebView.setDrawingCacheEnabled(true);
        mWebView.setWebChromeClient(new LoggingWebChromeClient());
        mWebView.setWebViewClient(new PageWebViewClient());
        mWebView.setDownloadListener(new DownloadLogger());
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Page scripts can call sm_java_interface.onWindowLoad(); only methods marked
        // @JavascriptInterface are reachable from JavaScript.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onWindowLoad() {
                Log.i(TAG, "onWindowLoad. cost=" + (SystemClock.elapsedRealtime() - startLoadTime.get()));
            }
        }, "sm_java_interface");
    }

    // isSupportZoom turns pinch zoom on or off. Built-in zoom is enabled, but the on-screen zoom
    // buttons stay hidden.
    public void initWebViewSetting(boolean isSupportZoom) {
        if (mWebView == null) {
            return;
        }
        //设置
        WebSettings settings = mWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSupportZoom(isSupportZoom);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSaveFormData(false);
        settings.setBlockNetworkLoads(false);
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        //设置适应Html5的一些方法
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Every load goes to the network and ignores the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultTextEncodingName("auto-detector");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Allow both HTTP and HTTPS content on the same page
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Pages loaded from file URLs cannot use scripts to read other files or other origins.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
    }

    public void loadWebViewContent() {

    }

    // Every subclass gets the activity_faq_detail layout unless it sets its own afterwards.
    // Tapping the tip view opens the system Wi-Fi settings through the application context.
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_detail);
        setActionBarTitle("");
        View root = findViewById(R.id.root);
        mTitleView = root.findViewById(R.id.title);
        mTipView = root.findViewById(R.id.emptyToast);
        mLoadingView = root.findViewById(R.id.ted_web_progress_bar);
        mTipView.setOnClickListener((v)->{
            NetWorkUtil.startWifiSettingsActivity(getApplicationContext());
        });
    }

    // Teardown order: load an empty page to stop the content, clear history and cache (true
    // includes disk files), detach from mRoot, then pause timers and destroy. pauseTimers is
    // process-wide, which is why onResume calls resumeTimers. Nulling the field keeps later calls
    // off the destroyed view.
    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();
            mWebView.clearCache(true);
            if (mRoot != null) {
                mRoot.removeView(mWebView);
            }
            mWebView.pauseTimers();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow behaves like Back; other items return false and are left unhandled here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.resumeTimers();
        }
        // Below API 33 force-dark follows the system night mode: UI_MODE_NIGHT_YES turns it on,
        // while NO or UNDEFINED turns it off. The strategy then lets a page's own dark theme take
        // precedence over automatic darkening. Errors are logged and not rethrown.
        if (Build.VERSION.SDK_INT < 33) {
            if (mWebView != null && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                try {
                    // 检查当前是否是暗色主题
                    int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    switch (nightModeFlags) {
                        case Configuration.UI_MODE_NIGHT_YES:
                            WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                            break;
                        case Configuration.UI_MODE_NIGHT_NO:
                        case Configuration.UI_MODE_NIGHT_UNDEFINED:
                            WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                            break;
                    }

                    // 如果支持，设置暗色模式策略
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                        WebSettingsCompat.setForceDarkStrategy(mWebView.getSettings(), WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "set dark mode error", e);
                }
            }
        } else {
            // Android 13+ 使用算法化调暗
            if (mWebView != null && androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.ALGORITHMIC_DARKENING)) {
                try {
                    androidx.webkit.WebSettingsCompat.setAlgorithmicDarkeningAllowed(mWebView.getSettings(), true);
                } catch (Exception e) {
                    LogUtil.e(TAG, "setAlgorithmicDarkeningAllowed error", e);
                }
            }
        }
    }

    // The mask covers only the home-as-up and show-title bits, so only those two options are
    // changed, and both are switched on.
    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
            actionBar.setHomeAsUpIndicator(com.meizu.common.R.drawable.mz_titlebar_ic_back_dark_normal);
        }
    }

    // show=true resets the progress to 0 and makes the bar visible; false sets it to 100 and
    // removes it with GONE.
    public void setLoadingViewVisibility(boolean show) {
        if (mLoadingView != null) {
            int progress = show ? 0 : 100;
            mLoadingView.setProgress(progress);
            mLoadingView.setVisibility(!show ? View.GONE : View.VISIBLE);
        }
    }

    // Null or empty titles are ignored, so an existing title is never blanked.
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title) && mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    // Sends page console output to logcat. Returning true marks each message as handled, so the
    // WebView does not log it again.
    private static class LoggingWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.i(TAG, "" + consoleMessage.message());
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.i(TAG, "onReceivedTitle: " + title);
        }
    }

    // Non-static so the page callbacks can reach this activity's setLoadingViewVisibility.
    private class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading : " + url);
            return launchIntentForUrl(view, url);
        }

        protected boolean launchIntentForUrl(WebView view, String url) {
            if (ACCEPTED_URI_SCHEMA.matcher(url).matches()) {
                Log.d(TAG, "accepted uri schema matched");
                return false;
            }

            Intent intent;

            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                Log.w(TAG, "Bad URI " + url + ": " + ex.getMessage());
                return true;
            }

            // The BROWSABLE category plus a cleared component mean only activities that accept
            // browsable links can receive the intent, not a component named in the URL. The
            // selector gets the same treatment because it is resolved in place of the main intent.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);

            Intent selector = intent.getSelector();

            if (selector != null) {
                selector.addCategory(Intent.CATEGORY_BROWSABLE);
                selector.setComponent(null);
            }

            // Tells the receiving app which package opened the link.
            intent.putExtra("com.android.browser.application_id",
                    view.getContext().getPackageName());

            try {
                Context context = view.getContext();

                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.w(TAG, "No application can handle " + url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setLoadingViewVisibility(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setLoadingViewVisibility(true);
        }
    }

    // Downloads are only logged; nothing is fetched.
    private static class DownloadLogger implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Log.d(TAG, "onDownloadStart : " + url + ", " + mimetype);
        }
    }
}
