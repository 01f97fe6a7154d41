/*
 * Preference whose widget area shows a red dot that callers toggle with setRedPoint. The flag is
 * kept in a field and applied to the dot image whenever a row view is bound, so a toggle made
 * before binding shows up at the next bind.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.meizu.smarthome.R;

public class RedPointPreference extends SmPreference {
    private boolean mRedPointOn;
    private ImageView mRedPointView;

    public RedPointPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public RedPointPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RedPointPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWidgetLayoutResource(R.layout.layout_red_point);
    }

    /**
     * The image is null until the first bind, and then only the flag changes; INVISIBLE rather
     * than GONE keeps the dot's space.
     */
    private void updateRedPoint() {
        if (mRedPointView != null) {
            mRedPointView.setVisibility(mRedPointOn ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mRedPointView = (ImageView) view.findViewById(R.id.red_point_view);
        updateRedPoint();
    }

    /**
     * An unchanged value skips the view update.
     */
    public void setRedPoint(boolean shouldShowRedPoint) {
        if (mRedPointOn != shouldShowRedPoint) {
            mRedPointOn = shouldShowRedPoint;
            updateRedPoint();
        }
    }
}
