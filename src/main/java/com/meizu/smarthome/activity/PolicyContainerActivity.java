/*
 * Shows a web page in a WebView, taking the title and URL from the intent, and holds the load back
 * while offline. onCreate calls initAndLoad, which reads the extras and calls loadWebViewContent.
 * A network listener registered afterwards calls loadWebViewContent again whenever connectivity is
 * available, and mLoaded keeps that to one real load. Inside the page, mailto links open a mail
 * chooser and xhsdiscover links go to a VIEW intent. Other links clicked while offline are kept in
 * mUrl so the next reconnect loads them, and Back walks the WebView history before leaving.
 */
package com.meizu.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meizu.smarthome.R;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolicyContainerActivity extends BaseWebViewActivity {

    private static final String TAG = "SM_PolicyContainerActivity";

    private static final String KEY_TITLE = "key_title";
    private static final String KEY_URL = "key_url";
    /**
     * URLs starting with this prefix are treated as local files and load without any network
     * check.
     */
    private static final String LOCAL_FILE_PREFIX = "file:////";
    // 小红书发射的 scheme
    private static final String XIAOHONGSHU_SCHEMA = "xhsdiscover://";

    /**
     * Page to load: it starts as the intent's URL and is replaced by a link that was blocked while
     * offline.
     */
    private String mUrl;
    /**
     * True once a load has started with the network up or from a local file; loadWebViewContent
     * returns early while it is set.
     */
    private boolean mLoaded;

    private void initAndLoad() {
        initWebView();
        initWebViewSetting(true);

        Intent intent = getIntent();
        setActionBarTitle(intent.getStringExtra(KEY_TITLE));
        mUrl = intent.getStringExtra(KEY_URL);

        loadWebViewContent();
    }

    /**
     * The title is only shown until the page finishes, because onPageFinished replaces it with the
     * page's own title.
     */
    public static Intent makeIntent(Context context, String title, String url) {
        return new Intent(context, PolicyContainerActivity.class)
                .putExtra(KEY_TITLE, title)
                .putExtra(KEY_URL, url);
    }

    /**
     * Returns true only for a mailto link whose address matches the pattern, after opening a mail
     * chooser for it. Any other link, including a mailto with query parts such as ?subject=,
     * returns false so the caller's other checks run.
     */
    private boolean tryToInterceptEmail(String url) {
        if (!url.startsWith(WebView.SCHEME_MAILTO)) {
            return false;
        }

        // Strips the scheme: mailto:a.b@x-y.com becomes a.b@x-y.com, which the pattern accepts.
        String mailAccount = url.replace(WebView.SCHEME_MAILTO, "");
        Pattern pattern = Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
        Matcher matcher = pattern.matcher(mailAccount);
        boolean isEmail = matcher.matches();

        if (isEmail) {
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse(WebView.SCHEME_MAILTO));
            data.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAccount});//这里可以填写邮件地址
            data.putExtra(Intent.EXTRA_SUBJECT, "");//邮件标题
            data.putExtra(Intent.EXTRA_TEXT, "");//邮件内容
            data.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(data, getString(R.string.txt_mailto_title)));
        }
        return isEmail;
    }

    @Override
    public void loadWebViewContent() {
        if (mLoaded || mWebView == null) {
            return;
        }

        if (TextUtils.isEmpty(mUrl)) {
            return;
        }

        // 本地文件直接加载，不判断网络是否连通
        if (mUrl != null && mUrl.startsWith(LOCAL_FILE_PREFIX) ||
                NetWorkUtil.isNetworkAvailable(this)) {
            mWebView.setVisibility(View.VISIBLE);
            mTipView.setVisibility(View.GONE);
            // Set only where the page can load (before it has actually loaded), so after an offline
            // start the network listener still loads it once connected. shouldOverrideUrlLoading
            // clears it again when a link is blocked while offline.
            mLoaded = true;
        } else {
            mWebView.setVisibility(View.GONE);
            mTipView.setVisibility(View.VISIBLE);
        }
        // This setup also runs offline: the client is installed and loadUrl is called with the
        // WebView hidden and mLoaded still false, so a later network change repeats the whole
        // step.
        mWebView.setBackgroundColor(Color.WHITE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                setActionBarTitle(view.getTitle());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                final String scheme = url.getUrl().toString();
                LogUtil.i(TAG, "shouldOverrideUrlLoading: " + scheme);

                // Mailto and xhsdiscover links are handed to other apps before the offline check,
                // so they work without a network.
                if (tryToInterceptEmail(scheme)) {
                    return true;
                }

                // 小红书链接交给对应的应用打开
                if (scheme.startsWith(XIAOHONGSHU_SCHEMA)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(scheme));
                    ActivityJumpUtils.startActivitySafely(PolicyContainerActivity.this, intent);
                    return true;
                }

                // Offline, the click is cancelled, the tip view is shown, and the link is kept in
                // mUrl with mLoaded cleared, so the network listener loads it on reconnect.
                if (!NetWorkUtil.isNetworkAvailable(PolicyContainerActivity.this)) {
                    mWebView.setVisibility(View.GONE);
                    mTipView.setVisibility(View.VISIBLE);
                    mUrl = scheme;
                    mLoaded = false;
                    return true;
                }

                // Returning the default result lets the WebView load the link itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the base title view; the action bar title set through setActionBarTitle is used
        // instead.
        mTitleView.setVisibility(View.GONE);
        initAndLoad();

        // Runs on every change that leaves the network available and loads mUrl if not loaded yet.
        mOnNetworkChangedListener = () -> {
            if (NetWorkUtil.isNetworkAvailable(getApplicationContext())) {
                loadWebViewContent();
            }
        };
        NetWorkUtil.registerNetworkChanges(getApplication(), mOnNetworkChangedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOnNetworkChangedListener != null) {
            // Unregisters the same listener instance from the application context it was
            // registered on, so it stops calling loadWebViewContent on this destroyed activity.
            NetWorkUtil.unRegisterNetworkChanges(getApplication(), mOnNetworkChangedListener);
        }
    }
}
