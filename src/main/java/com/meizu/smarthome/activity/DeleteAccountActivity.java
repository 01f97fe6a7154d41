/*
 * Shows a remote account-deletion page in the web view inherited from BaseWebViewActivity, and
 * shows the tip view instead while offline. onCreate tries once, then registers a network listener
 * that loads the page the first time the network comes up. mLoaded keeps later network changes
 * from reloading it, and onDestroy unregisters the listener.
 */
package com.meizu.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meizu.smarthome.util.NetWorkUtil;

public class DeleteAccountActivity extends BaseWebViewActivity {

    private boolean mLoaded;

    public static Intent makeIntent(Context context) {
        return new Intent(context, DeleteAccountActivity.class);
    }

    @Override
    public void loadWebViewContent() {
        super.loadWebViewContent();
        // When mWebView is null nothing is shown and mLoaded stays false, so a later network
        // change tries again.
        if (mWebView == null) {
            return;
        }

        mLoaded = true;
        mWebView.setVisibility(View.VISIBLE);
        mTipView.setVisibility(View.GONE);
        mWebView.loadUrl("https://service.vendor.example/fac.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("");
        mTitleView.setVisibility(View.GONE);
        initAndLoad();

        mOnNetworkChangedListener = () -> {
            if (!mLoaded && NetWorkUtil.isNetworkAvailable(getApplicationContext())) {
                loadWebViewContent();
            }
        };
        NetWorkUtil.registerNetworkChanges(getApplication(), mOnNetworkChangedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOnNetworkChangedListener != null) {
            NetWorkUtil.unRegisterNetworkChanges(getApplication(), mOnNetworkChangedListener);
        }
    }

    private void initAndLoad() {
        initWebView();
        initWebViewSetting(true);
        // Offline, the tip view replaces the web view until the listener triggers a load.
        if (!NetWorkUtil.isNetworkAvailable(this)) {
            mWebView.setVisibility(View.GONE);
            mTipView.setVisibility(View.VISIBLE);
        } else {
            loadWebViewContent();
        }
    }
}
