/*
 * Preference that shows a toggleable red dot inside the widget layout set in init, as
 * RedPointPreference does but with a different layout resource. The visibility flag lives in a
 * field and is pushed to the dot image at each bind and on each change, so setRedPoint may be
 * called before the row exists.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.meizu.smarthome.R;

public class RedPointWithArrowPreference extends SmPreference {
    private boolean mRedPointOn;
    private ImageView mRedPointView;

    public RedPointWithArrowPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public RedPointWithArrowPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RedPointWithArrowPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWidgetLayoutResource(R.layout.layout_red_point_with_arrow);
    }

    /**
     * Does nothing before the first bind, since the image is only looked up in onBindView;
     * INVISIBLE keeps the dot's space, so the widget area does not shift when it toggles.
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
