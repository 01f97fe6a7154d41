/*
 * Shows an introduction web page, or a tip view when the device is offline. A network-change
 * listener loads the page the first time connectivity returns. mLoaded stops the listener from
 * loading it again once a load has started. The listener is registered on the application in
 * onCreate and removed in onDestroy.
 */
package com.meizu.smarthome.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.util.NetWorkUtil;

public class IntroduceRuRanActivity extends BaseWebViewActivity {

    private static final String TAG = "SM_IntroduceRuRanActivity";

    private static final String INTRO_WELNONEX_HTML_PAGE_ADDRESS = "https://intro-page.example/hilbert/present/index.html";

    private boolean mLoaded;

    private void initAndLoad() {
        initWebView();
        initWebViewSetting(true);
        // When offline, the page is not requested at all; the tip view is shown instead until the
        // network listener triggers a load.
        if (!NetWorkUtil.isNetworkAvailable(this)) {
            mWebView.setVisibility(View.GONE);
            mTipView.setVisibility(View.VISIBLE);
        } else {
            loadWebViewContent();
        }
    }

    @Override
    public void loadWebViewContent() {
        super.loadWebViewContent();
        // If the base class has no web view to load into, nothing is changed and mLoaded stays
        // false, so a later network change will retry.
        if (mWebView == null) {
            return;
        }
        mLoaded = true;
        mWebView.setVisibility(View.VISIBLE);
        mTipView.setVisibility(View.GONE);
        mWebView.loadUrl(INTRO_WELNONEX_HTML_PAGE_ADDRESS);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getResources().getString(R.string.title_about_ligth_of_nature));
        mTitleView.setVisibility(View.GONE);
        initAndLoad();

        mOnNetworkChangedListener = () -> {
            // The check runs on every network change, but after the first successful load mLoaded
            // keeps the page from being reloaded.
            if (!mLoaded && NetWorkUtil.isNetworkAvailable(getApplicationContext())) {
                loadWebViewContent();
            }
        };

        NetWorkUtil.registerNetworkChanges(getApplication(), mOnNetworkChangedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is registered against the application, which outlives this activity, so it
        // is unregistered here to stop it from calling into a destroyed activity.
        if (mOnNetworkChangedListener != null) {
            NetWorkUtil.unRegisterNetworkChanges(getApplication(), mOnNetworkChangedListener);
        }
    }
}
