/*
 * Gives subclasses a transparent action bar, an edge-to-edge status bar and shared error
 * reporting. onCreate shows the action bar outside overlay mode, then sets up the immersive status
 * bar, whose listener stores the latest WindowInsets in mWindowInsets. setTranslucentStatusBar
 * pairs an overlay-mode switch with bottom padding taken from those stored insets, so the padding
 * stays zero until insets have been dispatched. showErrorTip cancels any earlier toast or showing
 * dialog, then picks a network dialog or a toast based on network availability, and onDestroy
 * cleans up whichever remains.
 */
package com.meizu.smarthome.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.ToastUtils;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * 网络连接异常提示窗
     */
    private Dialog mNetworkTipDialog;

    /**
     * The last toast from showErrorTip, kept so a newer tip or onDestroy can cancel it.
     */
    private Toast mErrorToast;

    /**
     * 从{@link #initImmersiveStatusBar()}中捕获获取到的{@link WindowInsets}
     */
    protected WindowInsets mWindowInsets;

    /**
     * Lays content out behind a transparent status bar with dark status icons, and starts
     * capturing insets for later padding calls.
     */
    protected void initImmersiveStatusBar() {
        final Window window = getWindow();
        final View decorView = window.getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // Translucent status has to be cleared and system bar backgrounds drawn by the window,
        // otherwise setStatusBarColor has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        decorView.setSystemUiVisibility(visibility);
        // 设置状态栏颜色为透明
        window.setStatusBarColor(Color.TRANSPARENT);
        // 捕获WindowInsets，保存起来
        decorView.setOnApplyWindowInsetsListener((v, insets) -> {
            // Null insets are ignored so mWindowInsets keeps the last non-null value; the insets
            // are returned unmodified.
            if (insets != null) {
                mWindowInsets = insets;
            }
            return insets;
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every subclass starts with a visible, non-overlay action bar and can change this
        // afterwards, for example through setTranslucentStatusBar.
        setActionBarVisible(true);
        setActionBarOverlayMode(false);

        initImmersiveStatusBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending toast so it does not remain queued after the activity is gone; the
        // network dialog is dismissed only if still showing.
        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }

        if (mNetworkTipDialog != null && mNetworkTipDialog.isShowing()) {
            mNetworkTipDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    public void setActionBar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // The mask equals the flags, so home-as-up and title are both switched on and all other
        // display options keep their current values.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);// 有返回箭头
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setOverlayMode(false);// 不使用actionbar覆盖模式
        actionBar.setTitle(title);
    }

    public void setActionBarOverlayMode(boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setOverlayMode(enable);// 设置actionbar覆盖模式
    }

    public void setActionBarVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // When a toolbar is present it gets a transparent background whether the bar is then shown
        // or hidden.
        if (actionBar.getToolBar() != null) {
            actionBar.getToolBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (visible) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    /**
     * 设置主内容区域padding，防止内容被虚拟按键遮挡
     *
     * @param mainContextView 主内容区域
     * @param insets 获取到的WindowInsets
     * @param isOverlay 状态栏模式，true-透明模式，false-非透明模式
     */
    public void setMainContainerPadding(View mainContextView, @Nullable WindowInsets insets, boolean isOverlay) {
        if (null == mainContextView) {
            return;
        }

        // With null insets the rect stays all zero, so overlay mode then sets a bottom padding of
        // zero.
        Rect padding = new Rect();
        if (insets != null) {
            // On API 30 and above the keyboard height replaces the system-bar bottom when it is
            // larger: a 48 bar with an 800 keyboard gives 800, while a closed keyboard (0) keeps
            // 48.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safeInsets = insets.getInsets(WindowInsets.Type.systemBars());
                padding.set(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom);

                Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
                if (imeInsets.bottom > safeInsets.bottom) {
                    padding.bottom = imeInsets.bottom;
                }
            } else {
                // Older releases fall back to the system window insets, with no separate keyboard
                // comparison.
                padding.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
        }

        // Only padding.bottom is ever applied; the top inset is not, so in overlay mode content
        // sits under the status bar.
        if (isOverlay) {
            // 透明状态栏模式下，只设置底部padding
            mainContextView.setPadding(0, 0, 0, padding.bottom);
        } else {
            // 非透明状态栏模式下不设置padding
            mainContextView.setPadding(0, 0, 0, 0);
        }
    }


    /**
     * Uses the insets stored by the listener; if none have arrived yet, mWindowInsets is null and
     * the overlay padding is zero.
     */
    public void setTranslucentStatusBar(View mainContainer, boolean isOverlay) {
        setActionBarOverlayMode(isOverlay);
        setMainContainerPadding(mainContainer, mWindowInsets, isOverlay);
    }

    /**
     * Replaces any earlier tip: the old toast is cancelled and a showing network dialog dismissed,
     * then the network dialog appears when offline, otherwise a toast with tipResId.
     */
    public void showErrorTip(int tipResId) {
        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }

        if (mNetworkTipDialog != null && mNetworkTipDialog.isShowing()) {
            mNetworkTipDialog.dismiss();
            mNetworkTipDialog = null;
        }

        // The network check uses the application context, while the dialog and the toast are
        // created with this activity.
        if (!NetWorkUtil.isNetworkAvailable(getApplicationContext())) {
            mNetworkTipDialog = NetWorkUtil.showNetworkErrorTip(this);
        } else {
            mErrorToast = ToastUtils.showErrorTip(this, tipResId);
        }
    }

}
