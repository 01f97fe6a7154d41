package com.meizu.smarthome.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;

import com.meizu.smarthome.R;

/**
 * The action bar shown at the bottom of a list in selection mode. The caller fills a menu
 * resource in {@link MenuCallback#onCreateMenu}; each visible item becomes a button (icon above
 * title) in one row, and taps come back through {@link MenuCallback#onMenuItemClick}.
 */
public class BottomMenuLayout extends LinearLayout {
    private static final long ANIM_DURATION = 250;

    public interface MenuCallback {
        /** Fills the menu; returns whether there is anything to show. */
        boolean onCreateMenu(MenuInflater menuInflater, Menu menu);

        void onMenuItemClick(MenuItem menuItem);
    }

    private final MenuBuilder mMenu;
    private final SparseArray<TextView> mItemViews = new SparseArray<>();
    private MenuCallback mCallback;

    public BottomMenuLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.menu_background));
        // As tall as the tab bar it covers while a selection is open.
        setMinimumHeight((int) (56 * context.getResources().getDisplayMetrics().density));
        // Taps between the buttons must not reach the list below.
        setClickable(true);
        mMenu = new MenuBuilder(context);
    }

    /**
     * Builds the menu and adds this bar to the bottom of container, sliding it up when animate is
     * set. Nothing is shown if the callback reports an empty menu.
     */
    public void show(ViewGroup container, boolean animate, MenuCallback callback) {
        mCallback = callback;
        mMenu.clear();
        if (callback == null || !callback.onCreateMenu(new MenuInflater(getContext()), mMenu)) {
            return;
        }
        buildItems();
        if (getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            container.addView(this, lp);
        }
        if (animate) {
            // The height is not known yet, so the slide starts after the first layout.
            post(() -> {
                setTranslationY(getHeight());
                animate().translationY(0).setDuration(ANIM_DURATION).start();
            });
        } else {
            setTranslationY(0);
        }
    }

    /** Removes the bar from its container, sliding it down first when animate is set. */
    public void hide(boolean animate) {
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        if (animate) {
            animate().translationY(getHeight()).setDuration(ANIM_DURATION)
                    .withEndAction(() -> parent.removeView(this)).start();
        } else {
            parent.removeView(this);
        }
    }

    public void setMenuEnabled(int itemId, boolean enabled) {
        MenuItem item = mMenu.findItem(itemId);
        if (item != null) {
            item.setEnabled(enabled);
        }
        TextView view = mItemViews.get(itemId);
        if (view != null) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.3f);
        }
    }

    public void setMenuVisible(int itemId, boolean visible) {
        MenuItem item = mMenu.findItem(itemId);
        if (item != null && item.isVisible() != visible) {
            item.setVisible(visible);
            buildItems();
        }
    }

    public boolean hasVisibleItems() {
        return mMenu.hasVisibleItems();
    }

    @SuppressLint("RestrictedApi")
    private void buildItems() {
        removeAllViews();
        mItemViews.clear();
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        int iconSize = (int) (24 * density);
        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView view = new TextView(context);
            view.setId(item.getItemId());
            view.setText(item.getTitle());
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            view.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_icon_text_color));
            view.setGravity(Gravity.CENTER);
            view.setPadding(pad, pad, pad, pad);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                icon.setBounds(0, 0, iconSize, iconSize);
                view.setCompoundDrawables(null, icon, null, null);
                view.setCompoundDrawablePadding((int) (2 * density));
            }
            view.setEnabled(item.isEnabled());
            view.setAlpha(item.isEnabled() ? 1f : 0.3f);
            view.setOnClickListener(v -> {
                if (mCallback != null && item.isEnabled()) {
                    mCallback.onMenuItemClick(item);
                }
            });
            addView(view, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            mItemViews.put(item.getItemId(), view);
        }
    }
}
