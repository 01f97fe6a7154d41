// Stand-in for the Flyme action bar (flyme.support.v7.app.ActionBar), a vendor library that no registry
// serves. It is an androidx ActionBar with the two Flyme additions the code calls, setOverlayMode and
// getToolBar; Wrapper forwards every call to the bar that androidx installed for the activity.
package flyme.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SpinnerAdapter;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ActionBarOverlayLayout;

public abstract class ActionBar extends androidx.appcompat.app.ActionBar {

    /** Lays the bar over the content (true) or the content below the bar (false). */
    public abstract void setOverlayMode(boolean overlay);

    /** The view that draws the bar, or null when it cannot be found. */
    public abstract View getToolBar();

    static final class Wrapper extends ActionBar {
        final androidx.appcompat.app.ActionBar mBar;
        private final Activity mActivity;

        Wrapper(Activity activity, androidx.appcompat.app.ActionBar bar) {
            mActivity = activity;
            mBar = bar;
        }

        private boolean mOverlay;
        private boolean mPadsContent;

        @Override
        public void setOverlayMode(boolean overlay) {
            mOverlay = overlay;
            View v = mActivity.findViewById(androidx.appcompat.R.id.decor_content_parent);
            if (v instanceof ActionBarOverlayLayout) {
                ((ActionBarOverlayLayout) v).setOverlayMode(overlay);
                v.requestLayout();
            }
            // The app lays its windows out stable and full screen, so the androidx layout leaves the
            // content under the bar: without overlay the content is padded below the shown bar.
            View bar = getToolBar();
            View content = mActivity.findViewById(android.R.id.content);
            if (bar != null && content != null && !mPadsContent) {
                mPadsContent = true;
                bar.addOnLayoutChangeListener((b, l, t, r, bottom, ol, ot, or, ob) -> padContent(b, content));
            }
            if (bar != null && content != null) {
                padContent(bar, content);
            }
        }

        private void padContent(View bar, View content) {
            int top = mOverlay || bar.getVisibility() != View.VISIBLE ? 0 : bar.getBottom();
            if (content.getPaddingTop() != top) {
                content.setPadding(content.getPaddingLeft(), top, content.getPaddingRight(), content.getPaddingBottom());
            }
        }

        @Override
        public View getToolBar() {
            View v = mActivity.findViewById(androidx.appcompat.R.id.action_bar_container);
            if (v == null) {
                v = mActivity.findViewById(androidx.appcompat.R.id.action_bar);
            }
            return v;
        }

        @Override public void setCustomView(View view) { mBar.setCustomView(view); }
        @Override public void setCustomView(View view, LayoutParams layoutParams) { mBar.setCustomView(view, layoutParams); }
        @Override public void setCustomView(int resId) { mBar.setCustomView(resId); }
        @Override public void setIcon(int resId) { mBar.setIcon(resId); }
        @Override public void setIcon(Drawable icon) { mBar.setIcon(icon); }
        @Override public void setLogo(int resId) { mBar.setLogo(resId); }
        @Override public void setLogo(Drawable logo) { mBar.setLogo(logo); }
        @Override public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) { mBar.setListNavigationCallbacks(adapter, callback); }
        @Override public void setSelectedNavigationItem(int position) { mBar.setSelectedNavigationItem(position); }
        @Override public int getSelectedNavigationIndex() { return mBar.getSelectedNavigationIndex(); }
        @Override public int getNavigationItemCount() { return mBar.getNavigationItemCount(); }
        @Override public void setTitle(CharSequence title) { mBar.setTitle(title); }
        @Override public void setTitle(int resId) { mBar.setTitle(resId); }
        @Override public void setSubtitle(CharSequence subtitle) { mBar.setSubtitle(subtitle); }
        @Override public void setSubtitle(int resId) { mBar.setSubtitle(resId); }
        @Override public void setDisplayOptions(int options) { mBar.setDisplayOptions(options); }
        @Override public void setDisplayOptions(int options, int mask) { mBar.setDisplayOptions(options, mask); }
        @Override public void setDisplayUseLogoEnabled(boolean useLogo) { mBar.setDisplayUseLogoEnabled(useLogo); }
        @Override public void setDisplayShowHomeEnabled(boolean showHome) { mBar.setDisplayShowHomeEnabled(showHome); }
        @Override public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) { mBar.setDisplayHomeAsUpEnabled(showHomeAsUp); }
        @Override public void setDisplayShowTitleEnabled(boolean showTitle) { mBar.setDisplayShowTitleEnabled(showTitle); }
        @Override public void setDisplayShowCustomEnabled(boolean showCustom) { mBar.setDisplayShowCustomEnabled(showCustom); }
        @Override public void setBackgroundDrawable(Drawable d) { mBar.setBackgroundDrawable(d); }
        @Override public void setStackedBackgroundDrawable(Drawable d) { mBar.setStackedBackgroundDrawable(d); }
        @Override public void setSplitBackgroundDrawable(Drawable d) { mBar.setSplitBackgroundDrawable(d); }
        @Override public View getCustomView() { return mBar.getCustomView(); }
        @Override public CharSequence getTitle() { return mBar.getTitle(); }
        @Override public CharSequence getSubtitle() { return mBar.getSubtitle(); }
        @Override public int getNavigationMode() { return mBar.getNavigationMode(); }
        @Override public void setNavigationMode(int mode) { mBar.setNavigationMode(mode); }
        @Override public int getDisplayOptions() { return mBar.getDisplayOptions(); }
        @Override public Tab newTab() { return mBar.newTab(); }
        @Override public void addTab(Tab tab) { mBar.addTab(tab); }
        @Override public void addTab(Tab tab, boolean setSelected) { mBar.addTab(tab, setSelected); }
        @Override public void addTab(Tab tab, int position) { mBar.addTab(tab, position); }
        @Override public void addTab(Tab tab, int position, boolean setSelected) { mBar.addTab(tab, position, setSelected); }
        @Override public void removeTab(Tab tab) { mBar.removeTab(tab); }
        @Override public void removeTabAt(int position) { mBar.removeTabAt(position); }
        @Override public void removeAllTabs() { mBar.removeAllTabs(); }
        @Override public void selectTab(Tab tab) { mBar.selectTab(tab); }
        @Override public Tab getSelectedTab() { return mBar.getSelectedTab(); }
        @Override public Tab getTabAt(int index) { return mBar.getTabAt(index); }
        @Override public int getTabCount() { return mBar.getTabCount(); }
        @Override public int getHeight() { return mBar.getHeight(); }
        @Override public void show() { mBar.show(); }
        @Override public void hide() { mBar.hide(); }
        @Override public boolean isShowing() { return mBar.isShowing(); }
        @Override public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) { mBar.addOnMenuVisibilityListener(listener); }
        @Override public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) { mBar.removeOnMenuVisibilityListener(listener); }
        @Override public void setHomeButtonEnabled(boolean enabled) { mBar.setHomeButtonEnabled(enabled); }
        @Override public Context getThemedContext() { return mBar.getThemedContext(); }
        @Override public boolean isTitleTruncated() { return mBar.isTitleTruncated(); }
        @Override public void setHomeAsUpIndicator(Drawable indicator) { mBar.setHomeAsUpIndicator(indicator); }
        @Override public void setHomeAsUpIndicator(int resId) { mBar.setHomeAsUpIndicator(resId); }
        @Override public void setHomeActionContentDescription(CharSequence description) { mBar.setHomeActionContentDescription(description); }
        @Override public void setHomeActionContentDescription(int resId) { mBar.setHomeActionContentDescription(resId); }
        @Override public void setHideOnContentScrollEnabled(boolean hideOnContentScroll) { mBar.setHideOnContentScrollEnabled(hideOnContentScroll); }
        @Override public boolean isHideOnContentScrollEnabled() { return mBar.isHideOnContentScrollEnabled(); }
        @Override public int getHideOffset() { return mBar.getHideOffset(); }
        @Override public void setHideOffset(int offset) { mBar.setHideOffset(offset); }
        @Override public void setElevation(float elevation) { mBar.setElevation(elevation); }
        @Override public float getElevation() { return mBar.getElevation(); }
        @Override public void setDefaultDisplayHomeAsUpEnabled(boolean enabled) { mBar.setDefaultDisplayHomeAsUpEnabled(enabled); }
        @Override public void setShowHideAnimationEnabled(boolean enabled) { mBar.setShowHideAnimationEnabled(enabled); }
        @Override public void onConfigurationChanged(Configuration config) { mBar.onConfigurationChanged(config); }
        @Override public void dispatchMenuVisibilityChanged(boolean visible) { mBar.dispatchMenuVisibilityChanged(visible); }
        @Override public ActionMode startActionMode(ActionMode.Callback callback) { return mBar.startActionMode(callback); }
        @Override public boolean openOptionsMenu() { return mBar.openOptionsMenu(); }
        @Override public boolean closeOptionsMenu() { return mBar.closeOptionsMenu(); }
        @Override public boolean invalidateOptionsMenu() { return mBar.invalidateOptionsMenu(); }
        @Override public boolean onMenuKeyEvent(KeyEvent event) { return mBar.onMenuKeyEvent(event); }
        @Override public boolean onKeyShortcut(int keyCode, KeyEvent ev) { return mBar.onKeyShortcut(keyCode, ev); }
        @Override public boolean collapseActionView() { return mBar.collapseActionView(); }
        @Override public void setWindowTitle(CharSequence title) { mBar.setWindowTitle(title); }
    }
}
