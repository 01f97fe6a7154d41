/*
 * Shows one of three drawable resources chosen from the view's enabled and selected flags: the
 * disabled image whenever disabled, otherwise the selected or unselected one. setStateListImage
 * stores the three ids and applies the choice at once. setEnabled and setSelected pick again
 * before handing the new flag to the superclass, so the choice is made from the incoming value.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class StateImageView extends AppCompatImageView {

    private int mDisableImgId,mSelectedImgId,mUnselelctedImgId;
    /**
     * -1 means no image has been applied yet, which makes the first setEnabled or setSelected call
     * set one.
     */
    private int mCurImgId = -1;

    public StateImageView(@NonNull Context context) {
        super(context);
    }

    public StateImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StateImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // After the first image, a change is applied only when the flag actually flips and the
        // selected id is non-zero; e.g. setEnabled(false) on an enabled view swaps to the disabled
        // image, while repeating it changes nothing.
        if (mCurImgId == -1 || (enabled != isEnabled() && mSelectedImgId != 0)) {
            int id;
            if (!enabled) {
                id = mDisableImgId;
            } else if (isSelected()) {
                id = mSelectedImgId;
            } else {
                id = mUnselelctedImgId;
            }
            mCurImgId = id;
            setImageResource(id);
        }
        super.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        if (mCurImgId == -1 || (selected != isSelected() && mSelectedImgId != 0)) {
            int id;
            // Combines the current enabled flag with the incoming selected value, since
            // super.setSelected runs only afterwards.
            if (!isEnabled()) {
                id = mDisableImgId;
            } else if (selected) {
                id = mSelectedImgId;
            } else {
                id = mUnselelctedImgId;
            }
            mCurImgId = id;
            setImageResource(id);
        }
        super.setSelected(selected);
    }

    public void setStateListImage(int disableImg,int selectedImg,int unselectedImg) {
        this.mDisableImgId = disableImg;
        this.mSelectedImgId = selectedImg;
        this.mUnselelctedImgId = unselectedImg;
        int id;
        if (!isEnabled()) {
            id = mDisableImgId;
        } else if (isSelected()) {
            id = mSelectedImgId;
        } else {
            id = mUnselelctedImgId;
        }
        mCurImgId = id;
        setImageResource(id);
    }
}
