/*
 * Shows one FAQ entry, passed as a parcelable FAQBean, in the web view that BaseWebViewActivity
 * provides. onCreate finishes at once if the bean is missing; otherwise it sets the titles,
 * prepares the web view and pushes it below the title. loadWebViewContent then formats the entry's
 * content into string-resource HTML templates sized to the screen width in dp and loads it.
 */
package com.meizu.smarthome.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.FAQBean;
import com.meizu.smarthome.util.ViewUtil;

@SuppressLint("LogNotTimber")
public class FAQDetailActivity extends BaseWebViewActivity {

    private static final String TAG = "SM_FAQDetailActivity";

    private static final String KEY_FAQ_BEAN = "faq_bean";

    public static Intent makeIntent(Context context, FAQBean bean) {
        return new Intent(context, FAQDetailActivity.class)
                .putExtra(KEY_FAQ_BEAN, bean);
    }

    private FAQBean mFAQBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent in = getIntent();
        if (in == null) {
            in = new Intent();
        }
        mFAQBean = in.getParcelableExtra(KEY_FAQ_BEAN);
        if (mFAQBean == null) {
            Log.e(TAG, "onCreate FAQBean is null!!");
            finish();
            return;
        }

        boolean needCategory = false;
        // The category name becomes the action bar title only for a product-specific entry
        // (prodType > 0) with a non-empty typeName; otherwise the generic title is used.
        if (mFAQBean.prodType > 0) {
            needCategory = mFAQBean.typeName != null && mFAQBean.typeName.length() > 0;
        }

        setActionBarTitle(needCategory ? mFAQBean.typeName : getString(R.string.usually_issues));
        setTitle(mFAQBean.name);

        initWebView();
        initWebViewSetting(false);

        setWebViewParamsForFAQDetail();

        loadWebViewContent();
    }

    private void setWebViewParamsForFAQDetail() {
        if(mTitleView != null && mWebView != null) {
            RelativeLayout.LayoutParams webViewLp = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            // Places the web view 40dp below the title's current height; this is skipped when
            // either view is absent.
            webViewLp.topMargin = mTitleView.getHeight() + ViewUtil.dpToPx(this, 40);
            mWebView.setLayoutParams(webViewLp);
        }

    }

    @Override
    public void loadWebViewContent() {
        super.loadWebViewContent();

        if (mWebView == null) {
            return;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int contentDesignWidth = 972;
        // Converts the width to dp: 1080 px at density 3 gives 360, and the script receives 360 -
        // 36 = 324, the width left after 18 on each side.
        int screenWidth = (int) (dm.widthPixels / dm.density);
        Log.i(TAG, "density=" + dm.density + ", screenWidth=" + dm.widthPixels + ", screenWidthDp=" + screenWidth + ", contentDesignWidth=" + contentDesignWidth);
        String contentWidthJsStr = getString(R.string.faq_web_script, contentDesignWidth, screenWidth - 18 * 2);

        //通过html模板获取最终的html代码
        String html = getString(R.string.faq_web_html, screenWidth, 18, 18, 30, 18, contentWidthJsStr, mFAQBean.content);

        // The start time is recorded just before loading begins.
        startLoadTime.set(SystemClock.elapsedRealtime());

        mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

}
